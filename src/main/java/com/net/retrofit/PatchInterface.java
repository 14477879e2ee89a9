package com.net.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit service for patch files; the url is resolved against the DownLoadPatch base URL.
 */
public interface PatchInterface {
    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url);
}
