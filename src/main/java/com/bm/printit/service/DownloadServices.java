/*
 * Android Service whose start command only initialises the AndroidNetworking library. The static
 * download method relies on that setup. It saves a URL into the public Downloads folder under the
 * URL's last path segment and mirrors byte progress in a notification. The notification manager,
 * builder and id are static fields overwritten by each call, so overlapping downloads all update
 * the most recent notification. ISDOWNLOADING is raised when a download starts and lowered on
 * completion or error, and the callback then receives true or false.
 */
package com.bm.printit.service;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.bm.printit.R;
import com.bm.printit.interfaces.DownloadCallBack;

import java.util.Random;

public class DownloadServices extends Service {
    /**
     * Notification id for the current download, redrawn from 20..80 on each call.
     */
    static int id = 0;
    static NotificationManager notificationManager;
    static NotificationCompat.Builder mBuilder;
    static boolean isSuccess = true;
    /**
     * Read through isInProgress. It reflects only the latest download's completion or error.
     */
    public static boolean ISDOWNLOADING=false;

    public DownloadServices() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AndroidNetworking.initialize(getApplicationContext());
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    public static void download(final DownloadCallBack callBack, final Context context, String fileUrl) {
        // nextInt(61) gives 0..60, so the id is 20..80. Two calls drawing the same id share one
        // notification.
        id = new Random().nextInt(61) + 20;

        final String fileName = fileUrl.substring(fileUrl
                .lastIndexOf("/"));
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);


        mBuilder.setContentTitle("Downloading")
                .setSmallIcon(R.drawable.ic_download);

        // A placeholder bar out of 100 until the first progress callback replaces it with byte
        // counts.
        mBuilder.setProgress(100, 0, false);
        mBuilder.setContentText(fileName);
        mBuilder.setOngoing(true);
        notificationManager.notify(id, mBuilder.build());
        ISDOWNLOADING = true;
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        AndroidNetworking.download(fileUrl,dirPath, fileName)
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        // Byte counts are used directly as max and progress. Sizes beyond
                        // Integer.MAX_VALUE wrap in the int cast.
                        mBuilder.setProgress((int) totalBytes, (int) bytesDownloaded, false);
                        notificationManager.notify(id, mBuilder.build());

                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        ISDOWNLOADING = false;
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                        // Tapping the finished notification opens the system downloads list.
                        PendingIntent intent = PendingIntent.getActivity(context, 0,
                                notificationIntent, 0);


                        // The leading slash is stripped for display. setProgress(0, 0, false)
                        // removes the bar, and setOngoing(false) lets the user dismiss it.
                        mBuilder.setContentText("Download complete "+fileName.replace("/",""))
                                .setOngoing(false).setProgress(0, 0, false).setContentIntent(intent);
                        notificationManager.notify(id, mBuilder.build());
                        callBack.downloadComplited(true);
                    }

                    @Override
                    public void onError(ANError anError) {
                        ISDOWNLOADING = false;
                        // On error the callback runs before the notification update, whereas on
                        // success it runs after.
                        callBack.downloadComplited(false);
                        mBuilder.setContentText("Download fail")
                                .setOngoing(false).setProgress(0, 0, false);
                        notificationManager.notify(id, mBuilder.build());
                    }
                });

    }


    public static boolean isInProgress() {
        return ISDOWNLOADING;
    }
}
