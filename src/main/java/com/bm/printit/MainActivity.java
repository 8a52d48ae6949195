/*
 * Runs the home screen: a navigation drawer whose header shows the stored name, mobile number and
 * profile photo, an offline-mode switch, buttons that open the send and received file screens, and
 * a notification badge in the action bar. Most state lives in SharedPref keys. Each user toggle of
 * the switch writes "offlineMode" and then posts the stored credentials to the "check-valid"
 * endpoint. That reply refreshes the stored profile, logs the user out, or flips the switch back.
 * A local broadcast receiver, registered in onResume and removed in onPause, handles FCM
 * registration and push messages, and push messages refresh the badge from "notificationCount".
 */
package com.bm.printit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.printit.controller.AppController;
import com.bm.printit.interfaces.IWebService;
import com.bm.printit.utility.Communicate;
import com.bm.printit.utility.NotificationUtils;
import com.bm.printit.utility.SharedPref;
import com.bm.printit.utility.WebService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, IWebService {

    /**
     * Offline-mode switch; its checked state is written to the "offlineMode" preference as the
     * text "true" or "false".
     */
    SwitchCompat switchCompat;
    /**
     * False while code itself changes switchCompat, so the listener saves the new state without
     * calling checkValidAction. It is false until onCreate has restored the stored state, and
     * again for the duration of toogleSwitch.
     */
    boolean flag = false;

    private static final int REQUEST_READ_STORAGE = 1;

    /**
     * Built in onCreate and only registered between onResume and onPause, so broadcasts sent while
     * the screen is paused are not handled here.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Kept from onCreateOptionsMenu so updateNotificationCount can reach the badge item; it holds
     * null until the menu has been created.
     */
    private Menu mOptionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        View hView = navigationView.getHeaderView(0);

        final TextView nav_name = hView.findViewById(R.id.name);
        // Header text comes straight from the stored preferences, which processResponse rewrites
        // after a successful check.
        nav_name.setText(SharedPref.getValueFromSharedPreference(getApplicationContext(), "name"));
        final TextView nav_mobile = hView.findViewById(R.id.mobile);
        nav_mobile.setText(SharedPref.getValueFromSharedPreference(getApplicationContext(), "mobile"));

        // The photo is loaded only when the stored file name is non-empty. The URL is the base URL
        // plus "uploads/profiles/" plus that name, and skipMemoryCache makes Picasso bypass its
        // memory cache, so a replaced photo with the same name is fetched again.
        if(!SharedPref.getValueFromSharedPreference(this, "photo").equals("")){
            Picasso.with(this)
                    .load(AppController.getBaseUrl()+"uploads/profiles/"+SharedPref.getValueFromSharedPreference(this, "photo"))
                    .skipMemoryCache()
                    .placeholder(R.drawable.ic_logo_large)
                    .error(R.drawable.ic_logo_large)
                    .into(((ImageView) hView.findViewById(R.id.imageView)));
        }

        switchCompat=findViewById(R.id.offlineSwitch);

        // Every change, from the user or from code, stores the new state. Only changes made while
        // flag is true also ask the server to validate the account.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                if(bChecked){
                    SharedPref.SetValueInSharedPreference(MainActivity.this,"offlineMode","true");
                }else{
                    SharedPref.SetValueInSharedPreference(MainActivity.this,"offlineMode","false");
                }
                if(flag){
                    checkValidAction();
                }
            }
        });

        // Restoring the saved state fires the listener, which stores "true" again; flag is still
        // false here, so no request is sent.
        if(SharedPref.getValueFromSharedPreference(MainActivity.this,"offlineMode").equals("true")){
            switchCompat.setChecked(true);
        }

        // From here on, only user toggles reach checkValidAction, because toogleSwitch clears flag
        // around its own change.
        flag = true;

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "registrationComplete" subscribes to the "global" topic and logs the token.
                // "pushNotification" shows the message and refreshes the badge count.
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    displayFirebaseRegId();
                } else if (intent.getAction().equals("pushNotification")) {
                    String message = intent.getStringExtra("message");
                    Communicate.showToast(getApplicationContext(), "Push notification: " + message);
                    Log.i("CAREERSARTHI", message);
                    // Depends on mOptionsMenu having been set by onCreateOptionsMenu.
                    updateNotificationCount();
                }
            }
        };

        // Logs the current token state at start-up. checkFcmRegistration then sends the stored id
        // to the server if it is not yet synced.
        displayFirebaseRegId();

        checkFcmRegistration();

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The home item does nothing beyond closing the drawer below.
        if (id == R.id.nav_home) {

        } else if (id == R.id.nav_profile) {
            startActivity(new Intent(this,ProfileActivity.class));
        } else if (id == R.id.nav_change_password) {
            startActivity(new Intent(this,ChangePasswordActivity.class));
        } else if (id == R.id.nav_logout) {
            // Logout removes only the "id" key; the other stored profile keys are left as they
            // are.
            SharedPref.removeValueFromSharedPreference(getApplicationContext(),"id");
            startActivity(new Intent(this, SpllashActivity.class));
        } else if (id == R.id.nav_share) {
            Communicate.shareLink(this, "http://google.com");
        } else if (id == R.id.nav_rate) {
            Communicate.rateApp(this);
        }

        // Every item, including those that start another screen, closes the drawer and returns
        // true, so the item is shown as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Sends the stored FCM id to the server when "fcm_sync" is "ND" or "false" and "regId" is
     * anything other than "ND". For example, fcm_sync "true" skips the call whatever regId holds.
     */
    private void checkFcmRegistration() {
        //Checking if FCM id is available locally and not synced on server.
        if(SharedPref.getValueFromSharedPreference(getApplicationContext(), "fcm_sync").equals("ND") || SharedPref.getValueFromSharedPreference(getApplicationContext(), "fcm_sync").equals("false")){
            //Checking if FCM id is not null.
            if(!SharedPref.getValueFromSharedPreference(getApplicationContext(), "regId").equals("ND")){
                AppController.updateFcmIdOnServer(getApplicationContext(), SharedPref.getValueFromSharedPreference(getApplicationContext(), "regId"));
            }
        }
    }

    /**
     * Only logs the stored token, or a note that none has arrived when regId is "ND".
     */
    private void displayFirebaseRegId() {
        String regId = SharedPref.getValueFromSharedPreference(getApplicationContext(), "regId");
        if (!regId.equals("ND"))
            Log.i("CAREERSARTHI", "Firebase Reg Id: " + regId);
        else
            Log.i("CAREERSARTHI", "Firebase Reg Id is not received yet!");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same receiver is registered for both actions; the single unregister call in onPause
        // removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        // Clears the shown system notifications each time the screen comes back to the front.
        NotificationUtils.clearNotifications(getApplicationContext());

        // Rebuilds the menu so onCreateOptionsMenu reads the latest count, for example after
        // NotificationActivity has reset it to "0".
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Instead of finishing, back sends the user to the home screen and leaves this
            // activity in its task.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * On API 23 and later the storage permission is checked at run time. If it is missing, the
     * result arrives in onRequestPermissionsResult under REQUEST_READ_STORAGE, and a grant there
     * opens SendFilesActivity. Earlier versions open the screen at once, since permissions are
     * granted at install time.
     */
    public void sendFilesAction(View view){
        if (Build.VERSION.SDK_INT >= 23) {
            int request = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (request == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, SendFilesActivity.class));
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_READ_STORAGE);
            }
        }else{
            startActivity(new Intent(this, SendFilesActivity.class));
        }

    }

    public void receivedFilesAction(View view){
        startActivity(new Intent(this, ReceivedFilesActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (REQUEST_READ_STORAGE == requestCode) {
            // An empty grantResults array, which the platform returns when the request is
            // interrupted, counts as a denial and shows the dialog.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, SendFilesActivity.class));
            } else {
                new AlertDialog.Builder(this)
                        .setMessage("To send media, allow Application to access to your devices photos, media and files")
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // shouldShowRequestPermissionRationale is false once the user has
                                // chosen not to be asked again. In that case a new request would
                                // be refused without a dialog, so the app's system settings page
                                // is opened instead.
                                if (ActivityCompat.shouldShowRequestPermissionRationale
                                        (MainActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                            REQUEST_READ_STORAGE);
                                } else {
                                    //Directly open the setting
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mOptionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Creates the badge with 0 first; updateNotificationCount then replaces it with the stored
        // value.
        ActionItemBadge.update(this, menu.findItem(R.id.action_notification),
                getResources().getDrawable(R.mipmap.ic_notification),
                ActionItemBadge.BadgeStyles.RED,0);

        updateNotificationCount();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()){
            case R.id.action_notification:
                startActivity(new Intent(this,NotificationActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the stored mobile, name, password and FCM id to "check-valid" behind a progress
     * dialog. The reply arrives in processResponse or processErrorResponse, and each of them hides
     * the dialog.
     */
    public void checkValidAction() {
        AppController.hideKeyboard(this);
        Map<String, String> params = new HashMap();
        params.put("mobile", SharedPref.getValueFromSharedPreference(getApplicationContext(), "mobile"));
        params.put("name", SharedPref.getValueFromSharedPreference(getApplicationContext(), "name"));
        params.put("password", SharedPref.getValueFromSharedPreference(getApplicationContext(), "password"));
        params.put("fcmId", SharedPref.getValueFromSharedPreference(getApplicationContext(), "regId"));

        HashMap<String, String> headers = new HashMap();
        Communicate.progressDialog(this, "show");
        WebService.makeWebServiceCall(this, AppController.getApiUrl() + "check-valid",headers, params, "check-valid");
    }

    /**
     * Handles only the check-valid reply, since that is the one request this screen makes;
     * requestFor is not examined.
     */
    @Override
    public void processResponse(String response, int mStatusCode, String requestFor) {
        Communicate.progressDialog(this,"hide");
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.getString("status").equals("success")) {
                JSONObject data = obj.getJSONObject("data");
                // The numeric id is stored as decimal text, so 42 becomes "42".
                SharedPref.SetValueInSharedPreference(this,"id",data.getInt("id")+"");
                SharedPref.SetValueInSharedPreference(this,"photo",data.getString("photo"));
                SharedPref.SetValueInSharedPreference(this,"name",data.getString("name"));
                SharedPref.SetValueInSharedPreference(this,"mobile",data.getString("mobile"));
                SharedPref.SetValueInSharedPreference(this,"password",data.getString("password"));
                // JSON nulls are stored as empty strings, because org.json's getString would
                // otherwise return the text "null".
                SharedPref.SetValueInSharedPreference(this,"email",data.isNull("email")?"":data.getString("email"));
                SharedPref.SetValueInSharedPreference(this,"dob",data.isNull("dob")?"":data.getString("dob"));
                SharedPref.SetValueInSharedPreference(this,"gender",data.isNull("gender")?"":data.getString("gender"));
                SharedPref.SetValueInSharedPreference(this,"address",data.isNull("address")?"":data.getString("address"));
                SharedPref.SetValueInSharedPreference(this,"pincode",data.isNull("pincode")?"":data.getString("pincode"));
                SharedPref.SetValueInSharedPreference(this,"userType",data.isNull("userType")?"":data.getString("userType"));
                SharedPref.SetValueInSharedPreference(this,"userTypeExtra",data.isNull("userTypeExtra")?"":data.getString("userTypeExtra"));
            }else if(obj.getString("status").equals("logout")){
                SharedPref.removeValueFromSharedPreference(getApplicationContext(),"id");
                Communicate.showToast(this,obj.getString("msg"));
                startActivity(new Intent(this,SpllashActivity.class));
            }else{
                // Any other status means the server refused the change, so the switch goes back to
                // its state before the toggle.
                toogleSwitch();
                Communicate.showToast(this,obj.getString("msg"));
            }
        } catch (Exception e) {
            // Parse errors or missing keys also revert the switch. A missing key in the success
            // branch stops the copy partway, and the keys written before it stay saved.
            e.printStackTrace();
            toogleSwitch();
            Communicate.showToast(this,"Network error...");
        }
    }

    /**
     * A transport-level failure shows the error text and reverts the switch, the same as a
     * refusal.
     */
    @Override
    public void processErrorResponse(String response, int mStatusCode) {
        Communicate.progressDialog(this,"hide");
        Communicate.showToast(this, response);
        toogleSwitch();
    }

    /**
     * Flips the switch with flag cleared, so the listener stores the reverted value without
     * starting another check-valid request. For example, a checked switch becomes unchecked and
     * "false" is stored.
     */
    private void toogleSwitch() {
        flag = false;
        if(switchCompat.isChecked()){
            switchCompat.setChecked(false);
        }else{
            switchCompat.setChecked(true);
        }
        flag = true;
    }

    /**
     * A stored "ND" counts as zero; any other value is parsed as an int, so "3" shows a badge of
     * 3.
     */
    public void updateNotificationCount(){
        String stored = SharedPref.getValueFromSharedPreference(getApplicationContext(),"notificationCount");
        int count = stored.equals("ND") ? 0 : Integer.parseInt(stored);
        ActionItemBadge.update(mOptionsMenu.findItem(R.id.action_notification), count);
    }
}
