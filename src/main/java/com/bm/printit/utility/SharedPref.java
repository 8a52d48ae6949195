/*
 * Static helpers that store, read and delete string values in one private SharedPreferences file
 * named by AppController.PACKAGE_NAME. Writes use commit, so they finish synchronously before
 * returning. A missing key reads back as "ND", never null.
 */
package com.bm.printit.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.bm.printit.controller.AppController;

public class SharedPref {
    public static void SetValueInSharedPreference(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(AppController.PACKAGE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit blocks until the write is stored. Its boolean result is ignored.
        editor.commit();
    }

    public static String getValueFromSharedPreference(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(AppController.PACKAGE_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, "ND");
    }

    public static void removeValueFromSharedPreference(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(AppController.PACKAGE_NAME, Context.MODE_PRIVATE);
        sp.edit().remove(key).commit();
    }

}
