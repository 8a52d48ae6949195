/*
 * AsyncTask that downloads the URL passed as the first execute argument into the public Downloads
 * folder and shows percentage progress in a notification. onPreExecute creates the notification
 * and raises the static flag. doInBackground streams the bytes and publishes percent strings.
 * onProgressUpdate redraws the notification. onPostExecute posts the final text, clears the flag
 * and hands isSuccess to the callback. The instance fields carry state from one stage to the next,
 * and an AsyncTask instance can be executed only once.
 */
package com.bm.printit.utility;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bm.printit.R;
import com.bm.printit.controller.AppController;
import com.bm.printit.interfaces.DownloadCallBack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.regex.Pattern;

public class FileDownloader extends AsyncTask<String, String, String> {

    int id = 0;
    NotificationManager notificationManager;
    NotificationCompat.Builder mBuilder;
    Context context;
    String fileName;
    DownloadCallBack callBack;
    boolean isSuccess = true;
    /**
     * Static, so every instance shares it. Any finishing task sets it false even if another task
     * is still running.
     */
    public static boolean ISDOWNLOADING = false;

    public FileDownloader(Context context,DownloadCallBack callBack){
        this.context = context;
        this.callBack = callBack;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ISDOWNLOADING = true;
        // The id is 20..80.
        id = new Random().nextInt(61) + 20;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle("Downloading")
                .setSmallIcon(R.drawable.ic_logo_large);

        mBuilder.setProgress(100, 0, false);
        notificationManager.notify(id, mBuilder.build());

        // Set after the first notify, so it takes effect on the next notify from onProgressUpdate.
        mBuilder.setOngoing(true);
    }


    @Override
    protected String doInBackground(String... strings) {
        HttpURLConnection server = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL(strings[0]);
            // This connection supplies only the content length and the final disconnect. The bytes
            // themselves are read from url.openStream().
            server = (HttpURLConnection) url.openConnection();
            server.setDoInput(true);

            inputStream = new BufferedInputStream(url.openStream(), 8192);
            // Keeps the leading slash, e.g. "/report.pdf". new File(dir, "/report.pdf") still
            // resolves inside the Downloads folder.
            fileName = url.toString().substring(url.toString().lastIndexOf("/"));

            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
            Log.e(AppController.TAG, "doInBackground: file path="+file.getAbsolutePath());
            // A failed createNewFile only shows a message. The FileOutputStream below still tries
            // to open the file and throws if it cannot.
            if (!file.exists()) {
                boolean result = file.createNewFile();
                if(!result){
                    Communicate.showToast(context,"Insufficent storage");
                }
            }
            outputStream = new FileOutputStream(file);
            // Returns -1 when the server sends no length. A length of 0 makes the division below
            // throw ArithmeticException, which neither catch handles.
            int filesize = server.getContentLength();

            int downloadSize = 0;
            byte data[] = new byte[1024];

            int buffer;
            // read returns -1 at end of stream. A 0-byte read does not end the loop.
            while ((buffer = inputStream.read(data)) > -1) {

                outputStream.write(data, 0, buffer);
                downloadSize += buffer;
                // Multiplying by 100L in long avoids int overflow past about 21 MB. Example: 51200
                // of 204800 bytes gives 5120000 / 204800 = "25".
                publishProgress("" + (downloadSize * 100L) / filesize);

            }


        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Failures are only flagged here. onPostExecute reports them through the callback.
            isSuccess = false;
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            // Closes the file, the stream and the connection, also after a failure.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                isSuccess = false;
            }
            if (server != null) {
                server.disconnect();
            }
        }

        // The result value is unused. The outcome travels through isSuccess.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // Guards parseInt. Negative percentages, such as those produced when the length is -1,
        // fail the pattern and are skipped.
        if (Pattern.matches("[0-9]+", values[0])) {

            mBuilder.setProgress(100, Integer.parseInt(values[0]), false);
            mBuilder.setContentText(values[0] + "% completed");
            notificationManager.notify(id, mBuilder.build());

        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (isSuccess) {
            mBuilder.setContentText("Download complete")
                    .setOngoing(false).setProgress(0, 0, false);
            notificationManager.notify(id, mBuilder.build());
        } else {

            mBuilder.setContentText("Download fail")
                    .setOngoing(false).setProgress(0, 0, false);
            notificationManager.notify(id, mBuilder.build());
        }
        ISDOWNLOADING = false;
        // Runs on the main thread, after the final notification is posted.
        callBack.downloadComplited(isSuccess);
        isSuccess = true;
    }
    public boolean isInProgress() {
        return ISDOWNLOADING;
    }
}
