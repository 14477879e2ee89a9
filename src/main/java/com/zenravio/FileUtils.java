/*
 * Copies either a packaged asset or a file on disk to a destination path, using one shared stream
 * loop. A single instance, built on the application context, keeps the outcome of its latest asset
 * copy in a field. setFileOperateCallback must therefore follow copyAssetsToSD. A copy made in
 * between changes what the callback hears.
 */
package com.zenravio;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies game files and assets to storage. copyAssetsToSD copies at once; the callback set after
 * it hears how that copy ended.
 */
public class FileUtils {
    /**
     * Created on first use inside the synchronized getInstance.
     */
    private static FileUtils instance;
    private final Context context;
    /** Why the last asset copy failed, null when it succeeded. */
    private String error;

    public interface FileOperateCallback {
        void onSuccess();

        void onFailed(String error);
    }

    private FileUtils(Context context) {
        this.context = context;
    }

    public static synchronized FileUtils getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, not the caller's. The context passed on later calls
            // is ignored.
            instance = new FileUtils(context.getApplicationContext());
        }
        return instance;
    }

    public FileUtils copyAssetsToSD(String assetName, String destPath) {
        try (InputStream in = context.getAssets().open(assetName)) {
            copy(in, destPath);
            // Clearing the field lets a success after an earlier failure report onSuccess.
            error = null;
        } catch (IOException e) {
            // The text is the exception's class and message. The destination may be left partly
            // written.
            error = e.toString();
        }
        return this;
    }

    public void setFileOperateCallback(FileOperateCallback callback) {
        // Runs at once on the caller's thread. With no copy made yet, error is null, so onSuccess
        // fires.
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onFailed(error);
        }
    }

    public static boolean copyFile(String fromPath, String toPath) {
        try (InputStream in = new FileInputStream(fromPath)) {
            copy(in, toPath);
            return true;
        } catch (IOException e) {
            // Any IO failure, such as a missing source, gives false.
            return false;
        }
    }

    private static void copy(InputStream in, String toPath) throws IOException {
        // Truncates an existing destination. Its parent directory must already exist.
        try (OutputStream out = new FileOutputStream(toPath)) {
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at the end of the stream. Fewer than 8192 bytes may arrive, so only
            // len bytes are written.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
    }
}
