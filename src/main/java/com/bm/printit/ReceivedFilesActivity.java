/*
 * Fetches the user's received files from the "received-files" endpoint and fills itemList, which
 * the adapter draws. Files download through a first-in, first-out queue. One GestureDetector, fed
 * by an item touch listener, handles taps and long presses: a tap in choice mode toggles a row,
 * otherwise it queues that row, and the download button queues every selected row. downloadNext
 * starts the head of the queue only when DownloadServices is idle, and each completion callback
 * calls it again. Files therefore download in the order queued, each row showing its own status.
 */
package com.bm.printit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bm.printit.adapter.FileItemChoiceAdapter;
import com.bm.printit.controller.AppController;
import com.bm.printit.interfaces.DownloadCallBack;
import com.bm.printit.interfaces.IWebService;
import com.bm.printit.model.FileItemChoice;
import com.bm.printit.service.DownloadServices;
import com.bm.printit.utility.Communicate;
import com.bm.printit.utility.SharedPref;
import com.bm.printit.utility.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the files that the print service holds for the user and downloads the chosen ones, one
 * after another, through DownloadServices. A long press starts choosing; a tap outside choice mode
 * downloads that file.
 */
public class ReceivedFilesActivity extends AppCompatActivity implements IWebService {

    /**
     * Passed to the adapter by reference, so processResponse appends here and then only has to
     * notify the adapter.
     */
    ArrayList<FileItemChoice> itemList = new ArrayList<>();
    private FileItemChoiceAdapter mAdapter;
    /**
     * Files waiting to download; downloadNext always takes the front one.
     */
    private List<FileItemChoice> downloadQueue = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_files);
        // Its onStartCommand initialises the download library.
        startService(new Intent(this, DownloadServices.class));

        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FileItemChoiceAdapter(this, itemList);
        recyclerView.setAdapter(mAdapter);

        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = positionAt(recyclerView, e);
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                // In choice mode a tap toggles that row's selection, and notifyDataSetChanged
                // redraws all rows so the new state shows.
                if (mAdapter.getIsInChoiceMode()) {
                    mAdapter.switchSelectedState(position);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Outside choice mode the tapped file joins the queue; if a download is
                    // running, it waits for that download's callback.
                    downloadQueue.add(itemList.get(position));
                    downloadNext();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = positionAt(recyclerView, e);
                // A long press enters choice mode and selects its row only once; while in choice
                // mode, further long presses are ignored and taps toggle rows.
                if (position != RecyclerView.NO_POSITION && !mAdapter.getIsInChoiceMode()) {
                    mAdapter.setIsInChoiceMode(true);
                    mAdapter.switchSelectedState(position);
                }
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                // The detector sees every event, but returning false never claims the gesture, so
                // the list still scrolls and its rows still get touches.
                return false;
            }
        });

        Map<String, String> params = new HashMap<>();
        // The stored user id says whose files to list; the progress dialog stays up until one of
        // the two callbacks hides it.
        params.put("id", SharedPref.getValueFromSharedPreference(getApplicationContext(), "id"));
        Communicate.progressDialog(this, "show");
        WebService.makeWebServiceCall(this, AppController.getApiUrl() + "received-files", new HashMap<String, String>(), params, "received-files");
    }

    private int positionAt(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // A touch that lands on no row gives NO_POSITION, which both gesture handlers ignore.
        return child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
    }

    public void downloadAction(View view) {
        if (mAdapter.getSelectedItemCount() == 0) {
            Communicate.showToast(this, "Long press a file to choose it");
            return;
        }
        // Selected items are queued and the choice state is cleared before the first download
        // starts.
        downloadQueue.addAll(mAdapter.getSelectedItems());
        mAdapter.clearSelectedState();
        mAdapter.setIsInChoiceMode(false);
        mAdapter.notifyDataSetChanged();
        downloadNext();
    }

    /**
     * DownloadServices tracks one download at a time: the next file starts from the last one's
     * callback.
     */
    private void downloadNext() {
        // Does nothing when the queue is empty or a download is running; the running download's
        // callback calls back in here.
        if (downloadQueue.isEmpty() || DownloadServices.isInProgress()) {
            return;
        }
        final FileItemChoice item = downloadQueue.remove(0);
        setStatus(item, "Downloading...");
        DownloadServices.download(new DownloadCallBack() {
            @Override
            public void downloadComplited(boolean isSuccess) {
                // The status is set before the next call, so a failed file does not stop the rest
                // of the queue.
                setStatus(item, isSuccess ? "Downloaded" : "Download failed");
                downloadNext();
            }
        }, this, item.getUrl());
    }

    private void setStatus(FileItemChoice item, String statusMsg) {
        item.setStatusMsg(statusMsg);
        // Only this item's row is redrawn; FileItemChoice does not override equals, so indexOf
        // finds the row by identity.
        mAdapter.notifyItemChanged(itemList.indexOf(item));
    }

    @Override
    public void processResponse(String response, int statusCode, String from) {
        Communicate.progressDialog(this, "hide");
        try {
            JSONObject obj = new JSONObject(response);
            // Any status other than "success" shows the server's msg, and no rows are added.
            if (!obj.getString("status").equals("success")) {
                Communicate.showToast(this, obj.getString("msg"));
                return;
            }
            JSONArray array = obj.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject file = array.getJSONObject(i);
                // Received rows start with an empty status; the url kept on the item is what
                // downloadNext downloads.
                FileItemChoice item = new FileItemChoice(file.getString("name"), file.getLong("size"), "");
                item.setUrl(file.getString("url"));
                itemList.add(item);
            }
            mAdapter.notifyDataSetChanged();
            // Runs only after a successful reply, so an empty data array gets its own message.
            if (itemList.isEmpty()) {
                Communicate.showToast(this, "No files received yet");
            }
        } catch (Exception e) {
            // A reply that is not JSON or lacks a field ends up here; any rows added before the
            // failure stay in the list.
            Communicate.showToast(this, "Network error...");
        }
    }

    @Override
    public void processErrorResponse(String error, int errorCode) {
        Communicate.progressDialog(this, "hide");
        Communicate.showToast(this, error);
    }
}
