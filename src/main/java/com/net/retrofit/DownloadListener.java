package com.net.retrofit;

/**
 * Progress of one DownLoadPatch download.
 */
public interface DownloadListener {
    void onStart();

    void onProgress(long currentLength, long totalLength);

    void onFinish(String path);

    void onFailure();
}
