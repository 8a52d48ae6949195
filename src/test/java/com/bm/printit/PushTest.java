package com.bm.printit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends ServerTest {

    @Test
    public void newTokenIsStoredSentAndHeardByTheMainScreen() throws Exception {
        signIn();
        Robolectric.setupActivity(MainActivity.class);
        answer("success", "Push id updated", null);
        Robolectric.buildService(PushService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", stored("regId"));
        Map<String, String> form = request("/api/v1/update-fcm");
        assertEquals("7", form.get("id"));
        assertEquals("token-1", form.get("fcmId"));
        waitUntil(() -> stored("fcm_sync").equals("true"));
    }

    @Test
    public void unsyncedTokenIsSentAgainWhenTheMainScreenOpens() throws Exception {
        signIn();
        store("regId", "token-1");
        answer("failed", "Unknown user", null);
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("token-1", request("/api/v1/update-fcm").get("fcmId"));
        waitUntil(() -> stored("fcm_sync").equals("false"));
    }

    @Test
    public void messageIsCountedShownAndBadgedOnTheMainScreen() throws Exception {
        signIn();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@gcm.googleapis.com").addData("message", "Your print is ready").build());
        assertEquals("1", stored("notificationCount"));
        assertTrue(FilesTest.notified("Your print is ready"));
        waitForToast("Push notification: Your print is ready");
        assertNotNull(find(main.findViewById(R.id.toolbar), "1"));
    }
}
