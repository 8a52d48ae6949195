/*
 * Tests the main screen: the drawer header and each drawer item, and the offline switch that
 * checks the account with the server. The drawer test seeds a stored photo and answers its fetch
 * with 404, then fires each menu action and checks the intent that was started. The switch test
 * goes through a success that refreshes the stored name, a failed reply, a server error and a
 * "logout" reply, each answered one after another by the queued responses.
 */
package com.bm.printit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends ServerTest {

    @Test
    public void drawerShowsTheUserAndOpensEachItem() throws Exception {
        signIn();
        store("photo", "7.jpg");
        // A 404 answers the profile photo fetch, so the test only checks the path that was
        // requested.
        server.enqueue(new MockResponse().setResponseCode(404));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals("Asha Rao", ((TextView) header.findViewById(R.id.name)).getText().toString());
        assertEquals("9876543210", ((TextView) header.findViewById(R.id.mobile)).getText().toString());
        // The photo path is built from the stored file name "7.jpg".
        assertEquals("/uploads/profiles/7.jpg", server.takeRequest(10, TimeUnit.SECONDS).getPath());

        Menu menu = nav.getMenu();
        menu.performIdentifierAction(R.id.nav_profile, 0);
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_share, 0);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("http://google.com", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu.performIdentifierAction(R.id.nav_rate, 0);
        assertEquals(Uri.parse("market://details?id=com.bm.printit"), shadowOf(main).getNextStartedActivity().getData());
        menu.performIdentifierAction(R.id.nav_logout, 0);
        // Logging out stores "ND" as the id, and the splash screen then leads back to login.
        assertEquals("ND", stored("id"));
        next(next(main, SpllashActivity.class), LoginActivity.class);
    }

    @Test
    public void offlineSwitchChecksTheAccount() throws Exception {
        signIn();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        SwitchCompat offline = main.findViewById(R.id.offlineSwitch);
        // The reply carries the name "Asha R", while the form still posts the stored "Asha Rao",
        // so the later wait shows the reply being stored.
        answer("success", "Valid", USER.replace("Asha Rao", "Asha R"));
        offline.setChecked(true);
        Map<String, String> form = request("/api/v1/check-valid");
        assertEquals("9876543210", form.get("mobile"));
        assertEquals("Asha Rao", form.get("name"));
        assertEquals("pw", form.get("password"));
        waitUntil(() -> stored("name").equals("Asha R"));
        assertEquals("true", stored("offlineMode"));

        answer("failed", "Try again later", null);
        offline.setChecked(false);
        waitForToast("Try again later");
        // When the check fails, the switch goes back on, so offline mode cannot be left without a
        // valid account.
        assertTrue(offline.isChecked());
        server.enqueue(new MockResponse().setResponseCode(500).setBody("Server error"));
        offline.setChecked(false);
        // A non-JSON 500 reply gives a generic apology instead of a server message.
        waitForToast("We apologize for inconvenience...");
        assertTrue(offline.isChecked());

        // A "logout" status signs the user out, just like the drawer item.
        answer("logout", "This account is no longer valid", null);
        offline.setChecked(false);
        waitUntil(started(main));
        assertEquals("ND", stored("id"));
        next(main, SpllashActivity.class);
        // Four requests: one for each of the four switch changes.
        assertEquals(4, server.getRequestCount());
    }
}
