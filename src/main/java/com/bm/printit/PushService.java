/*
 * Handles the two push events. A new token is stored under "regId", sent to the server and
 * announced locally as "registrationComplete". A data message raises the stored
 * "notificationCount" and is posted as a system notification that opens NotificationActivity. It
 * is then broadcast locally as "pushNotification", so any screen listening can refresh.
 */
package com.bm.printit;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.bm.printit.controller.AppController;
import com.bm.printit.utility.SharedPref;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the push token and messages: stores the token as "regId" and sends it to the server,
 * counts each message in "notificationCount", shows it and tells the open screens.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        SharedPref.SetValueInSharedPreference(getApplicationContext(), "regId", token);
        // The server call's outcome is recorded later in "fcm_sync"; this method does not wait for
        // it.
        AppController.updateFcmIdOnServer(getApplicationContext(), token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete").putExtra("token", token));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message = remoteMessage.getData().get("message");
        String count = SharedPref.getValueFromSharedPreference(getApplicationContext(), "notificationCount");
        // A missing count reads as "ND" and counts as zero, so the first message stores "1", and a
        // stored "4" becomes "5".
        SharedPref.SetValueInSharedPreference(getApplicationContext(), "notificationCount",
                "" + ((count.equals("ND") ? 0 : Integer.parseInt(count)) + 1));

        // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same pending intent
        // to NotificationActivity.
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                new Intent(this, NotificationActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(intent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The current time, cut to an int, is the notification id, so each message normally gets
        // its own entry instead of replacing the last one.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());

        // Only receivers registered through LocalBroadcastManager in this process get the text;
        // with none registered, the broadcast goes nowhere.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("pushNotification").putExtra("message", message));
    }
}
