/*
 * Stand-in for Fast Android Networking, which no registry here serves: only the members that
 * DownloadServices calls, downloading for real through okhttp3.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static OkHttpClient client;

    public static void initialize(Context context) {
        if (client == null) {
            client = new OkHttpClient();
        }
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        if (client == null) {
            throw new IllegalStateException("AndroidNetworking.initialize was not called");
        }
        return new ANRequest.DownloadBuilder(client, url, dirPath, fileName);
    }
}
