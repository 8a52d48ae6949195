/*
 * Gives callers one static call that looks up the system notification service from the Context
 * they pass and cancels everything the app has posted there.
 */
package com.bm.printit.utility;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils {

    /**
     * Removes every notification that the app shows.
     */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
