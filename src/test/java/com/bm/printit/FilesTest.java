/*
 * Tests sending files, downloading received files and the standalone downloader against a mock
 * server, on Robolectric's simulated storage and notification manager. Helpers build file paths in
 * the public Downloads folder, serve a fixed list of three files, simulate a press of a given
 * length on a list row, read a file as UTF-8 and search posted notifications by their text. The
 * send test goes through the storage permission and the file chooser and then fakes upload
 * replies. The receive test starts the download service by hand, selects rows by touch and checks
 * the downloaded content and notifications.
 */
package com.bm.printit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.bm.printit.service.DownloadServices;
import com.bm.printit.utility.FileDownloader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class FilesTest extends ServerTest {

    /**
     * Names a file in the public Downloads directory, where the downloads under test are expected
     * to land.
     */
    static File downloaded(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** Serves the received-files list and each file, and no file named "gone". */
    void serveFiles() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/api/v1/received-files")) {
                    // The list is built as a comma-joined JSON array: each entry gets a 2048 size
                    // and an absolute URL on this server, so the app fetches the file from the
                    // same dispatcher.
                    StringBuilder files = new StringBuilder();
                    for (String name : new String[]{"a.pdf", "b.pdf", "gone.pdf"}) {
                        files.append(files.length() == 0 ? "" : ",").append("{\"name\":\"").append(name)
                                .append("\",\"size\":2048,\"url\":\"").append(server.url("/files/" + name)).append("\"}");
                    }
                    return new MockResponse().setBody("{\"status\":\"success\",\"msg\":\"ok\",\"data\":[" + files + "]}");
                }
                // "gone.pdf" is listed but answers 404, which gives a failing download. Every
                // other path answers with "content of " plus the path, so a test can tell which
                // file it received.
                return path.contains("gone") ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody("content of " + path);
            }
        });
    }

    /**
     * The main looper is idled for the hold time between down and up, so a 1000 ms hold counts as
     * a long press and 10 ms counts as a tap.
     */
    static void press(RecyclerView list, int row, long millis) {
        View child = list.getChildAt(row);
        float x = child.getX() + child.getWidth() / 2f;
        float y = child.getY() + child.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + millis, MotionEvent.ACTION_UP, x, y, 0));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static boolean notified(String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a notification without text into "null", so the comparison
            // never meets a null value.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sendFilesBehindTheStoragePermission() throws Exception {
        signIn();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        click(main, "Send files");
        // The first tap only requests the permission, with request code 1.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        // A denial is delivered by hand, and the app answers with an explanatory dialog.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog dialog = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialog.getMessage().toString().startsWith("To send media"));

        // Once the permission is granted, the same tap opens SendFilesActivity directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(main, "Send files");
        SendFilesActivity send = next(main, SendFilesActivity.class);
        click(send, "Choose files");
        Intent chooser = shadowOf(send).getNextStartedActivityForResult().intent;
        File a = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.pdf");
        File b = new File(RuntimeEnvironment.getApplication().getFilesDir(), "b.txt");
        Files.write(a.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(b.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        // Two URIs in the ClipData act as a multiple selection from the chooser, and both become
        // list rows.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(a));
        picked.addItem(new ClipData.Item(Uri.fromFile(b)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(send).receiveResult(chooser, Activity.RESULT_OK, result);
        assertEquals(2, ((RecyclerView) send.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // Two replies are queued, one for each file upload.
        answer("success", "Came in for printing", null);
        answer("success", "Came in for printing", null);
        click(send, "Send");
        // Only the first request is read, and either file may arrive first, so either filename
        // together with its content is accepted.
        String body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body.contains("name=\"id\"") && (body.contains("filename=\"a.pdf\"") && body.contains("first")
                || body.contains("filename=\"b.txt\"") && body.contains("second")));
        waitUntil(() -> send.itemList.get(0).getStatusMsg().equals("Came in for printing")
                && send.itemList.get(1).getStatusMsg().equals("Came in for printing"));

        // Two server errors, one per file, turn both rows to "Failed".
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        click(send, "Send");
        waitUntil(() -> send.itemList.get(0).getStatusMsg().equals("Failed") && send.itemList.get(1).getStatusMsg().equals("Failed"));
    }

    @Test
    public void receivedFilesAreChosenAndDownloadedOneAfterAnother() throws Exception {
        signIn();
        serveFiles();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        click(main, "Received files");
        ReceivedFilesActivity received = next(main, ReceivedFilesActivity.class);
        // Robolectric records started services but does not run them, so the test builds and
        // starts DownloadServices itself with the recorded intent.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadServices.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DownloadServices.class, service).create().startCommand(0, 1);

        RecyclerView list = received.findViewById(R.id.recycler_view);
        // Three rendered children show that the list from serveFiles arrived.
        waitUntil(() -> list.getChildCount() == 3);
        // The long press on row 0 starts selection, the taps add row 1, and two taps on row 2
        // select and then unselect it.
        press(list, 0, 1000);
        press(list, 1, 10);
        press(list, 2, 10);
        press(list, 2, 10);
        assertTrue(received.itemList.get(0).isSelected() && received.itemList.get(1).isSelected()
                && !received.itemList.get(2).isSelected());
        click(received, "Download");
        // The wait is on the second file, and the first is then already done, which matches the
        // files being downloaded one after another.
        waitUntil(() -> received.itemList.get(1).getStatusMsg().equals("Downloaded"));
        assertEquals("Downloaded", received.itemList.get(0).getStatusMsg());
        assertEquals("content of /files/a.pdf", read(downloaded("a.pdf")));
        assertEquals("content of /files/b.pdf", read(downloaded("b.pdf")));
        assertTrue(notified("Download complete b.pdf"));

        // After the download, a single tap on row 2 starts fetching gone.pdf, and the 404 from
        // serveFiles turns the row to "Download failed".
        press(list, 2, 10);
        waitUntil(() -> received.itemList.get(2).getStatusMsg().equals("Download failed"));
    }

    @Test
    public void fileDownloaderSavesIntoDownloads() throws Exception {
        serveFiles();
        // The Downloads folder is created first, since the simulated storage may not have it.
        downloaded("").mkdirs();
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The callback stores a Boolean result, and the wait polls until it is no longer null.
        new FileDownloader(RuntimeEnvironment.getApplication(), result::set).execute(server.url("/files/report.pdf").toString());
        waitUntil(() -> result.get() != null);
        assertTrue(result.get());
        assertEquals("content of /files/report.pdf", read(downloaded("report.pdf")));
        assertTrue(notified("Download complete"));

        // The result is reset so the next wait sees only the second download's result.
        result.set(null);
        new FileDownloader(RuntimeEnvironment.getApplication(), result::set).execute(server.url("/files/gone.pdf").toString());
        waitUntil(() -> result.get() != null);
        assertEquals(false, result.get());
    }
}
