package com.bm.printit.controller;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bm.printit.R;
import com.bm.printit.interfaces.IWebService;
import com.bm.printit.utility.SharedPref;
import com.bm.printit.utility.WebService;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's Application: holds the one Volley request queue and the server's address.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();
    // The name of the preferences file that SharedPref uses.
    public static final String PACKAGE_NAME = "com.bm.printit";

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Firebase's settings are the google_app_id, gcm_defaultSenderId, google_api_key and
        // project_id strings.
        FirebaseApp.initializeApp(this);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The server's address, from the base_url setting.
     */
    public static String getBaseUrl() {
        return mInstance.getString(R.string.base_url);
    }

    public static String getApiUrl() {
        return getBaseUrl() + "api/v1/";
    }

    /**
     * Sends the push token with the stored user id, and stores "fcm_sync" as "true" once the server
     * has it, else "false", so that MainActivity sends it again.
     */
    public static void updateFcmIdOnServer(final Context context, String fcmId) {
        Map<String, String> params = new HashMap<>();
        params.put("id", SharedPref.getValueFromSharedPreference(context, "id"));
        params.put("fcmId", fcmId);
        WebService.makeWebServiceCall(new IWebService() {
            @Override
            public void processResponse(String response, int statusCode, String from) {
                boolean synced = false;
                try {
                    synced = new JSONObject(response).getString("status").equals("success");
                } catch (Exception ignored) {
                }
                SharedPref.SetValueInSharedPreference(context, "fcm_sync", synced ? "true" : "false");
            }

            @Override
            public void processErrorResponse(String error, int errorCode) {
                SharedPref.SetValueInSharedPreference(context, "fcm_sync", "false");
            }
        }, getApiUrl() + "update-fcm", new HashMap<String, String>(), params, "update-fcm");
    }
}
