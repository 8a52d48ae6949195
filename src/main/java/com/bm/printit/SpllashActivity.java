package com.bm.printit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bm.printit.utility.SharedPref;

/**
 * The launcher: opens the login screen when no user id is stored, else the main screen.
 */
public class SpllashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spllash);

        if (SharedPref.getValueFromSharedPreference(this, "id").equals("ND")) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
