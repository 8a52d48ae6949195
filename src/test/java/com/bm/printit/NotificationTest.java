/*
 * Tests the notification list: paging from the main screen, clearing, and the empty, error and
 * blocked states. page builds a reply with the given number of messages, and page(0) is an empty
 * data array. shown polls a view's visibility for waitUntil. Replies are queued in the order the
 * screen asks for them, so one for page 1 and one for page 2 are queued before the activity
 * starts.
 */
package com.bm.printit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTest extends ServerTest {

    static String page(int count) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < count; i++) {
            items.append(i == 0 ? "" : ",").append("{\"message\":\"Message ").append(i)
                    .append("\",\"notificationType\":\"upload\",\"datedOn\":\"2026-12-16 10:00\"}");
        }
        return "{\"data\":[" + items + "]}";
    }

    static Callable<Boolean> shown(View view) {
        return () -> view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsPagesFromTheMainScreenThenClears() throws Exception {
        signIn();
        // A stored count of 3 lets the test check that opening the list resets it to "0".
        store("notificationCount", "3");
        answer("success", "Notifications", page(10));
        answer("success", "Notifications", page(0));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_notification);
        NotificationActivity notifications = next(main, NotificationActivity.class);
        assertEquals("0", stored("notificationCount"));

        // The first page is requested with page=1 and the user id.
        assertEquals("7", request("/api/v1/notification?page=1").get("id"));
        final RecyclerView list = notifications.findViewById(R.id.recycler_view);
        waitUntil(shown(notifications.findViewById(R.id.my_container)));
        assertEquals(10, list.getAdapter().getItemCount());
        // Scrolling to the last of the 10 rows makes the list ask for page 2, answered by the
        // empty page queued earlier.
        list.scrollToPosition(9);
        waitUntil(() -> server.getRequestCount() == 2);
        request("/api/v1/notification?page=2");

        answer("success", "Notifications cleared", null);
        shadowOf(notifications).clickMenuItem(R.id.action_clear);
        assertEquals("7", request("/api/v1/clear-notification").get("id"));
        waitForToast("Notifications cleared");
        // Clearing also empties the adapter, so no reload is needed.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void emptyErrorAndBlockedAnswers() throws Exception {
        signIn();
        answer("success", "Notifications", page(0));
        NotificationActivity notifications = Robolectric.setupActivity(NotificationActivity.class);
        View noContents = notifications.findViewById(R.id.no_contents);
        View noInternet = notifications.findViewById(R.id.no_internet);
        // An empty page shows the no-contents view instead of the list.
        waitUntil(shown(noContents));

        server.enqueue(new MockResponse().setResponseCode(500));
        // Tapping the no-contents view retries, and the 500 reply switches the screen to the
        // no-internet view.
        noContents.performClick();
        waitUntil(shown(noInternet));

        answer("failed", "Could not load", null);
        noInternet.performClick();
        // A failed reply shows only its message as a toast.
        waitForToast("Could not load");

        answer("success", "Notifications", page(1));
        noInternet.performClick();
        waitUntil(shown(notifications.findViewById(R.id.my_container)));
        // A successful retry with one message hides the no-internet view again.
        assertEquals(View.GONE, noInternet.getVisibility());

        // A "blocked" reply to the clear action signs the user out and restarts at the splash
        // screen.
        answer("blocked", "This account is blocked", null);
        shadowOf(notifications).clickMenuItem(R.id.action_clear);
        waitUntil(started(notifications));
        assertEquals("ND", stored("id"));
        next(notifications, SpllashActivity.class);
    }
}
