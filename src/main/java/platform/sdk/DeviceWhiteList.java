/*
 * Decides whether the running device needs low-end optimisation by looking Build.MODEL up in a
 * list of model names, one per line. A downloaded list at <storage>/update/lowdev takes precedence
 * over the lowdev file bundled in the app's assets. The result is kept in the static isLowDev.
 */
package platform.sdk;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import platform.Platform;

/**
 * 判断需要低端机优化的机型。
 */
public class DeviceWhiteList {
    /**
     * initDeviceList only ever sets this to true, so once a model has matched it stays true for
     * later calls.
     */
    public static boolean isLowDev = false;

    public static boolean initDeviceList(Activity activity){
        String path;
        // The base directory comes from Platform.activity, not from the activity argument, so
        // Platform.activity must be set first. Apps targeting below API 23 use the shared external
        // storage root; others use their app-specific external files directory.
        if(Platform.activity.getApplicationInfo().targetSdkVersion < 23){
            path=Environment.getExternalStorageDirectory().getPath();
        }else{
            path=Platform.activity.getExternalFilesDir(null).getPath();
        }
        path = path + "/update";
        File file = new File(path+"/"+"lowdev");
        Set set;
        if(file.exists()){
            set = readUpdateList(file);
        }else {
            set = readAssetsList(activity);
        }
        // Matching is exact and case-sensitive against each trimmed line; a read error leaves a
        // partial or empty set and therefore a false result.
        if(set.contains(Build.MODEL)){
            isLowDev = true;
        }
        return isLowDev;
    }
    /**
     * A missing asset or a read failure is only printed, and whatever lines were read before it
     * are returned.
     */
    private static Set<String> readAssetsList(Activity activity){
        Set<String> set = new HashSet<>();
        try {
            InputStream inputStream = activity.getAssets().open("lowdev");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null){
                set.add(line.trim());
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return set;
    }

    private static Set<String> readUpdateList(File file){
        Set<String> set = new HashSet<>();
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null){
                set.add(line.trim());
            }
            bufferedReader.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return set;
    }
}
