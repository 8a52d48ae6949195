package com.bm.printit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bm.printit.utility.SharedPref;

import java.net.InetAddress;
import java.time.Duration;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app against a local server on the port of the app's base_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    static final String USER = "{\"id\":7,\"photo\":\"\",\"name\":\"Asha Rao\",\"mobile\":\"9876543210\","
            + "\"password\":\"pw\",\"email\":null,\"dob\":null,\"gender\":\"Female\",\"address\":null,\"pincode\":null,"
            + "\"userType\":null,\"userTypeExtra\":null,\"isVerified\":1}";

    MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        Uri base = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url));
        server.start(InetAddress.getByName(base.getHost()), base.getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    void answer(String status, String msg, String data) {
        server.enqueue(new MockResponse().setBody("{\"status\":\"" + status + "\",\"msg\":\"" + msg + "\""
                + (data == null ? "" : ",\"data\":" + data) + "}"));
    }

    /** The next request's path and its form fields. */
    Map<String, String> request(String path) throws Exception {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no request for " + path, request);
        assertEquals(path, request.getPath());
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out; the last toast: " + ShadowToast.getTextOfLatestToast());
    }

    static void waitForToast(String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Callable<Boolean> started(Activity activity) {
        return () -> shadowOf(activity).peekNextStartedActivity() != null;
    }

    /** Opens the activity that the given one started last, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    /** A user as a login stores it. */
    static void signIn() {
        store("id", "7");
        store("photo", "");
        store("name", "Asha Rao");
        store("mobile", "9876543210");
        store("password", "pw");
    }

    static void store(String key, String value) {
        SharedPref.SetValueInSharedPreference(RuntimeEnvironment.getApplication(), key, value);
    }

    static String stored(String key) {
        return SharedPref.getValueFromSharedPreference(RuntimeEnvironment.getApplication(), key);
    }
}
