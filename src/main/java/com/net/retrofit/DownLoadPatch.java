/*
 * Downloads one file over HTTP with Retrofit and OkHttp and streams it into a directory. The
 * constructor builds the client from the static timeouts, then the Retrofit instance, then the
 * PatchInterface service. downloadFile works out the target file, queues the request, and hands a
 * non-null body to writeFileToDisk on a new thread. The DownloadListener gets onFailure for
 * directory, HTTP or network failures, and gets onStart, onProgress and onFinish from the writing
 * thread.
 */
package com.net.retrofit;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import platform.Platform;
import platform.datatracking.LogUtil;
import platform.sdk.FileManager4;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DownLoadPatch {
    private Retrofit mRetrofit;
    private PatchInterface patchApi;
    private Call<ResponseBody> mCall;
    private OkHttpClient mHttpClient;
    /**
     * Timeouts in seconds, read only when an instance is built, so changing them affects only
     * clients built afterwards.
     */
    public static int ConnectTimeout = 30;
    public static int ReadTimeout = 30;
    public static int WriteTimeout = 30;
    private static String TAG = "SdkInvoker";


    public DownLoadPatch(String url) {
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(ConnectTimeout, TimeUnit.SECONDS)
                .readTimeout(ReadTimeout, TimeUnit.SECONDS)
                .writeTimeout(WriteTimeout, TimeUnit.SECONDS)
                .build();
        // Order matters: buildRetrofit needs mHttpClient already set, and createService needs
        // mRetrofit.
        buildRetrofit(url);
        patchApi = createService(PatchInterface.class);
    }


    public Retrofit buildRetrofit(String baseUrl) {
        mRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(mHttpClient)
                .build();
        return mRetrofit;
    }

    public <T> T createService(final Class<T> service) {
        return mRetrofit.create(service);
    }

    public void downloadFile(String url, String dir, final DownloadListener listener) {
        if (!FileUtil.createOrExistsDir(dir)) {
            LogUtil.info(TAG, url+dir + "  文件路径创建失败");
            listener.onFailure();
            return;
        }
        String fileName;
        int pos = url.lastIndexOf("/");
        if (pos != -1) {
            fileName = url.substring(pos);
        } else {
            fileName = "/" + url;
        }
        String destFileDir = dir + fileName;
        final File file = new File(destFileDir);
        // Any existing file at the target path is passed to FileManager4.deleteDirs before the
        // download starts.
        if (file.exists()) {
            LogUtil.info(TAG, fileName + " 已经存在");
            FileManager4.deleteDirs(destFileDir);
        }
        LogUtil.info(TAG, "URL:" + url);
        // The service is rebuilt from the current mRetrofit, and mCall holds only the latest
        // queued request.
        patchApi = createService(PatchInterface.class);
        mCall = patchApi.downloadFile(url);
        mCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                LogUtil.info(TAG, "code:" + response.code() + " msg:" + response.message());
                // Retrofit gives a null body for unsuccessful HTTP codes, so those responses end
                // in onFailure and nothing is written.
                if (response.body() == null) {
                    Log.e(TAG, "response.body() == null");
                    listener.onFailure();
                    return;
                }
                // Writing runs on a new thread so disk I/O stays off the callback thread, which on
                // Android is the main thread by default.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        writeFileToDisk(response, file, listener);
                    }
                }).start();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onFailure();
            }
        });
    }

    /**
     * Copies the body in chunks of at most 4096 bytes and reports the running count after each
     * one; e.g. a 10000-byte body read in full chunks reports 4096, 8192, then 10000. total comes
     * from contentLength and is -1 when the length is unknown.
     */
    private void writeFileToDisk(Response<ResponseBody> response, File file, DownloadListener listener) {
        listener.onStart();
        InputStream is = response.body().byteStream();
        long total = response.body().contentLength();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            long sum = 0;
            byte[] buf = new byte[4096];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                listener.onProgress(sum, total);
            }
            listener.onFinish(file.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Platform._this.setStateFail();
        } catch (IOException e) {
            e.printStackTrace();
            Platform._this.setStateFail();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
