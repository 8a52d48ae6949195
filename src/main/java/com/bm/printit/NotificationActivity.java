/*
 * Shows the user's notifications as a paged list and offers a clear action in the menu. Each page
 * is requested with the stored "id" and "userType" under the tag "notification". The reply is
 * parsed on a worker thread, and the items are appended to itemList on the UI thread, which also
 * picks the list, empty or no-internet panel. The clear action posts to "clear-notification" and
 * empties the list on success. Opening the screen resets the stored "notificationCount" to "0",
 * the value MainActivity shows on its badge.
 */
package com.bm.printit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bm.printit.adapter.NotificationItemAdapter;
import com.bm.printit.controller.AppController;
import com.bm.printit.interfaces.IWebService;
import com.bm.printit.model.NotificationItem;
import com.bm.printit.utility.Communicate;
import com.bm.printit.utility.EndlessRecyclerOnScrollListener;
import com.bm.printit.utility.SharedPref;
import com.bm.printit.utility.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity implements IWebService {

    ProgressBar progressBar;
    /**
     * myContainer wraps the list. noInternet and noContents are tap-to-retry panels, and
     * progressBar is the full-screen spinner.
     */
    LinearLayout myContainer,noInternet,noContents;

    private RecyclerView recyclerView;
    private NotificationItemAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * The list handed to the adapter. Pages are appended to it, and it is emptied on retry or
     * after a successful clear.
     */
    ArrayList<NotificationItem> itemList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new NotificationItemAdapter(this, itemList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // The scroll listener reports page numbers to loadMoreData as the user scrolls.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                loadMoreData(current_page);
            }
        });

        initiateLoadingAndNoInternet();

        // The first page is requested as soon as the views are ready.
        getItems(1);

        // Resets the stored count so MainActivity's badge shows zero after its next onResume.
        SharedPref.SetValueInSharedPreference(this,"notificationCount","0");
    }

    private void initiateLoadingAndNoInternet() {

        myContainer = findViewById(R.id.my_container);

        progressBar = findViewById(R.id.progress_spinner_fullscreen);

        noInternet = findViewById(R.id.no_internet);
        noInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry shows only the spinner, drops any loaded items and reloads page 1; the
                // noContents panel below behaves the same way.
                myContainer.setVisibility(View.GONE);
                noInternet.setVisibility(View.GONE);
                noContents.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                itemList.clear();
                getItems(1);
            }
        });

        // noContents is assigned after the noInternet listener refers to it, which works because
        // clicks only run after this method has returned.
        noContents = findViewById(R.id.no_contents);
        noContents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myContainer.setVisibility(View.GONE);
                noInternet.setVisibility(View.GONE);
                noContents.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                itemList.clear();
                getItems(1);
            }
        });
    }

    private void loadMoreData(int current_page) {
        // When nothing has loaded yet, page 1 is fetched whatever page the scroll listener
        // reports; otherwise the reported page is fetched.
        if (itemList.isEmpty()) {
            getItems(1);
        } else {
            getItems(current_page);
        }
    }

    private void getItems(final int page){
        // Builds and sends the request on a new thread, with the page in the query string; page 2
        // requests "notification?page=2". The reply comes back through processResponse or
        // processErrorResponse.
        Runnable runnable = new Runnable() {
            public void run() {
                Map<String, String> params = new HashMap();
                params.put("id", SharedPref.getValueFromSharedPreference(getApplicationContext(),"id"));
                params.put("userType", SharedPref.getValueFromSharedPreference(getApplicationContext(),"userType"));

                HashMap<String, String> headers = new HashMap();
                WebService.makeWebServiceCall(NotificationActivity.this, AppController.getApiUrl() + "notification?page=" + page, headers, params, "notification");
            }
        };
        new Thread(runnable).start();
    }

    @Override
    public void processResponse(final String response, int mStatusCode, String requestFor) {
        if(requestFor.equals("notification")){
            // The spinner is hidden at once only when items are already shown, as on a later page;
            // for the first page it is hidden after parsing.
            if(itemList.size()>0){
                progressBar.setVisibility(View.GONE);
            }

            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        final JSONObject obj = new JSONObject(response);
                        if (obj.getString("status").equals("success")) {
                            // Items come from the nested data.data array, and each entry needs
                            // message, notificationType and datedOn. A missing key jumps to the
                            // catch, which drops the whole page and shows the no-internet panel.
                            JSONArray array = obj.getJSONObject("data").getJSONArray("data");
                            // Parsed here, but added to the shown list on the UI thread.
                            final ArrayList<NotificationItem> items = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject file = array.getJSONObject(i);
                                NotificationItem item = new NotificationItem();
                                item.setMessage(file.getString("message"));
                                item.setType(file.getString("notificationType"));
                                item.setDatedOn(file.getString("datedOn"));
                                items.add(item);
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    itemList.addAll(items);
                                    // An empty first page shows noContents. An empty later page
                                    // leaves the size above zero, so the existing list stays
                                    // visible.
                                    if(itemList.size()>0) {
                                        mAdapter.notifyDataSetChanged();
                                        myContainer.setVisibility(View.VISIBLE);
                                        noInternet.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                    }else{
                                        noContents.setVisibility(View.VISIBLE);
                                        myContainer.setVisibility(View.GONE);
                                        noInternet.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }else if (obj.getString("status").equals("blocked")) {
                            // A "blocked" status clears "id", shows the server message on the UI
                            // thread and opens the splash screen.
                            SharedPref.removeValueFromSharedPreference(getApplicationContext(), "id");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Communicate.showToast(getApplicationContext(), obj.getString("msg"));
                                    } catch (Exception ignored) {

                                    }
                                }
                            });
                            startActivity(new Intent(NotificationActivity.this, SpllashActivity.class));
                        } else{
                            // Any other status shows the server message and the no-internet panel.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(NotificationActivity.this, obj.getString("msg"), Toast.LENGTH_LONG).show();
                                        myContainer.setVisibility(View.GONE);
                                        noInternet.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                    } catch (Exception ignored) {

                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(NotificationActivity.this, "Network error...", Toast.LENGTH_LONG).show();
                                myContainer.setVisibility(View.GONE);
                                noInternet.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                }
            };

            new Thread(runnable).start();
        }else{
            // Any other tag comes from clearNotifications and is handled directly, without a
            // worker thread.
            try {
                Communicate.progressDialog(this,"hide");
                JSONObject obj = new JSONObject(response);
                if (obj.getString("status").equals("success")) {
                    Communicate.showToast(getApplicationContext(),obj.getString("msg"));
                    // On success the local list is emptied, so the cleared state shows without
                    // another fetch.
                    itemList.clear();
                    mAdapter.notifyDataSetChanged();
                }else if (obj.getString("status").equals("blocked")) {
                    SharedPref.removeValueFromSharedPreference(getApplicationContext(),"id");
                    Communicate.showToast(getApplicationContext(),obj.getString("msg"));
                    startActivity(new Intent(this,SpllashActivity.class));
                }
            } catch (Exception e) {
                Toast.makeText(NotificationActivity.this, "Network error...", Toast.LENGTH_LONG).show();
                myContainer.setVisibility(View.GONE);
                noInternet.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void processErrorResponse(String response, int mStatusCode) {
        // The no-internet panel appears only when nothing has loaded; when items are already
        // loaded, the error text is shown as a toast instead.
        Communicate.progressDialog(this,"hide");
        myContainer.setVisibility(View.GONE);
        if(itemList.size()==0){
            noInternet.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        if(itemList.size()>0) {
            Toast.makeText(this, response, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()){
            case R.id.action_clear:
                clearNotifications();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the user id to "clear-notification" behind a progress dialog; the reply is handled by
     * the non-"notification" branch of processResponse.
     */
    private void clearNotifications() {
        Map<String, String> params = new HashMap();
        params.put("id", SharedPref.getValueFromSharedPreference(getApplicationContext(),"id"));

        HashMap<String, String> headers = new HashMap();
        Communicate.progressDialog(this,"show");
        WebService.makeWebServiceCall(NotificationActivity.this, AppController.getApiUrl() + "clear-notification", headers, params, "clear-notification");
    }
}
