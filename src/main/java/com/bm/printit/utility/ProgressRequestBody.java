/*
 * Uploads a file through OkHttp as an octet-stream body and reports progress to a listener on the
 * main thread. writeTo copies the file to the sink in 2048-byte chunks and posts the running
 * percentage after each chunk, then posts either an error or a finish. contentLength and writeTo
 * each read the file's length on their own, so both assume the file does not change while it is
 * being sent.
 */
package com.bm.printit.utility;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Streams a file as a request body and reports the share sent, in percent, on the main thread.
 */
public class ProgressRequestBody extends RequestBody {

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    private final File mFile;
    private final UploadCallbacks mListener;
    /**
     * The callbacks are posted to this handler, not called directly, so the listener runs on the
     * main thread after the upload thread has moved on, and a slow listener never holds up the
     * upload.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);

        void onError();

        void onFinish();
    }

    public ProgressRequestBody(File file, UploadCallbacks listener) {
        mFile = file;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long fileLength = mFile.length();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long uploaded = 0;
        try (FileInputStream in = new FileInputStream(mFile)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                uploaded += read;
                // The multiplication comes before the division so the integer result does not drop
                // to 0. For a 5000-byte file the chunks give 40, 81, then 100. An empty file never
                // enters the loop, so a zero length is never divided by.
                final int percentage = (int) (100 * uploaded / fileLength);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onProgressUpdate(percentage);
                    }
                });
            }
        } catch (IOException e) {
            // The error is reported and the exception rethrown so OkHttp still fails the call, and
            // onFinish is skipped.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onError();
                }
            });
            throw e;
        }
        // Reached only when every chunk has been written without an IOException.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onFinish();
            }
        });
    }
}
