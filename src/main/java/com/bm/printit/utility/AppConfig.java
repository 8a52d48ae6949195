package com.bm.printit.utility;

import com.bm.printit.controller.AppController;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the server at AppController.getBaseUrl(); ApiConfig's paths carry the api prefix.
 */
public class AppConfig {

    public static Retrofit getRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(AppController.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
