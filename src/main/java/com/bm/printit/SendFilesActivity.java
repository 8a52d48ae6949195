/*
 * Lets the user pick one or more documents with ACTION_GET_CONTENT and copies each into the cache
 * directory so that it has a File. Each copy is listed with the status "Ready to send". The send
 * button uploads every listed file at once through Retrofit, as a multipart request that also
 * carries the stored user id. A ProgressRequestBody reports percentages while the bytes go out,
 * and the Retrofit callback then writes the server's message into the same row. Rows share
 * itemList with the adapter, and setStatus redraws only the row that changed.
 */
package com.bm.printit;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bm.printit.adapter.FileItemChoiceAdapter;
import com.bm.printit.model.FileItemChoice;
import com.bm.printit.utility.ApiConfig;
import com.bm.printit.utility.AppConfig;
import com.bm.printit.utility.Communicate;
import com.bm.printit.utility.ProgressRequestBody;
import com.bm.printit.utility.ServerResponse;
import com.bm.printit.utility.SharedPref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the files picked with the system's picker and uploads each to the print service, showing
 * each file's progress and the server's answer.
 */
public class SendFilesActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult to recognise the picker's result.
     */
    private static final int PICK_FILES = 1;

    ArrayList<FileItemChoice> itemList = new ArrayList<>();
    private FileItemChoiceAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_files);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FileItemChoiceAdapter(this, itemList);
        recyclerView.setAdapter(mAdapter);
    }

    public void chooseFilesAction(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // With EXTRA_ALLOW_MULTIPLE the picker may return several items in ClipData; a picker that
        // ignores it returns a single uri through getData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "Choose files"), PICK_FILES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or the result of some other request, is ignored.
        if (requestCode != PICK_FILES || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // ClipData is checked first, because a multi-select result puts its uris there.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Each uri is copied on its own, so an unreadable one costs only its own row and the
        // others are still listed.
        for (Uri uri : uris) {
            try {
                File file = copyToCache(uri);
                FileItemChoice item = new FileItemChoice(file.getName(), file.length(), "Ready to send");
                item.setFile(file);
                itemList.add(item);
            } catch (IOException e) {
                Communicate.showToast(this, "Could not read " + uri.getLastPathSegment());
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The picker hands content that may not be a file of its own: a copy in the cache is uploaded.
     */
    private File copyToCache(Uri uri) throws IOException {
        // The uri's last path segment is the fallback name when the provider gives no display
        // name.
        String name = uri.getLastPathSegment();
        // Only DISPLAY_NAME is requested, so it is column 0.
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        File file = new File(getCacheDir(), name);
        InputStream in = getContentResolver().openInputStream(uri);
        // A null stream becomes an IOException, so onActivityResult's catch reports it like any
        // other read failure.
        if (in == null) {
            throw new IOException("No content at " + uri);
        }
        // try-with-resources closes both streams even when a read or write fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in chunks of 8192 bytes, writing only as many bytes as each read returned,
            // until read gives -1 at the end of the stream.
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }

    public void sendAction(View view) {
        if (itemList.isEmpty()) {
            Communicate.showToast(this, "Choose the files to send");
            return;
        }
        // Each tap uploads every listed row, whatever its status; the uploads run side by side,
        // each with its own callbacks.
        for (FileItemChoice item : itemList) {
            upload(item);
        }
    }

    private void upload(final FileItemChoice item) {
        // These callbacks cover only the writing of the bytes; the server's answer arrives later
        // in onResponse.
        ProgressRequestBody requestBody = new ProgressRequestBody(item.getFile(), new ProgressRequestBody.UploadCallbacks() {
            @Override
            public void onProgressUpdate(int percentage) {
                setStatus(item, "Sending " + percentage + "%");
            }

            @Override
            public void onError() {
                setStatus(item, "Failed");
            }

            @Override
            public void onFinish() {
                setStatus(item, "Sent, waiting for the server");
            }
        });
        // The part is named "file" and carries the row's name as its file name.
        MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", item.getName(), requestBody);
        HashMap<String, RequestBody> map = new HashMap<>();
        // The user id goes as a plain-text part in the same multipart request.
        map.put("id", RequestBody.create(MediaType.parse("text/plain"), SharedPref.getValueFromSharedPreference(getApplicationContext(), "id")));

        // AppConfig builds a new Retrofit for each upload.
        Call<ServerResponse> call = AppConfig.getRetrofit().create(ApiConfig.class).uploadFile(fileToUpload, map);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                ServerResponse serverResponse = response.body();
                // A response without a readable body, such as an error status, leaves body null
                // and shows "Failed"; otherwise the server's message replaces the status.
                setStatus(item, serverResponse != null ? serverResponse.getMessage() : "Failed");
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                setStatus(item, "Failed");
            }
        });
    }

    private void setStatus(FileItemChoice item, String statusMsg) {
        item.setStatusMsg(statusMsg);
        // Rows are found by identity, since FileItemChoice does not override equals.
        mAdapter.notifyItemChanged(itemList.indexOf(item));
    }
}
