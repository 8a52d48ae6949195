/*
 * Retrofit definition of two multipart POST endpoints relative to the base URL: a file upload with
 * extra named parts, and a profile update. Both replies are parsed into ServerResponse.
 */
package com.bm.printit.utility;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Streaming;

public interface ApiConfig {
    @Multipart
    @Streaming
    @POST("api/v1/upload")
    Call<ServerResponse> uploadFile(
            @Part MultipartBody.Part file,
            @PartMap Map<String, RequestBody> map
    );

    @Multipart
    @POST("api/v1/update-profile")
    Call<ServerResponse> uploadProfile(
            @Part MultipartBody.Part file, @Part("file") RequestBody requestBody,
            @PartMap Map<String, RequestBody> map
    );

}
