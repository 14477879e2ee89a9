package com.net.retrofit;

import java.io.File;

/**
 * File helpers for downloads and logs.
 */
public class FileUtil {
    /**
     * True when dirPath is a directory afterwards, creating it and its parents when missing.
     */
    public static boolean createOrExistsDir(String dirPath) {
        File dir = new File(dirPath);
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }
}
