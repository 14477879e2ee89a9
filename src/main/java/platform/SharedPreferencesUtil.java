/*
 * Saves and reads single string values in app-private SharedPreferences files chosen by name. A
 * value written by save is found again only when find uses the same fileName and key.
 */
package platform;

import android.content.Context;
import android.content.SharedPreferences;

import platform.datatracking.LogUtil;

public class SharedPreferencesUtil {

    public static void save(Context mInstance, String fileName, String key, String value) {

        SharedPreferences preferences = mInstance.getSharedPreferences(
                fileName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns whether the write succeeded.
        editor.commit();
        LogUtil.info("SdkInvoker", "save:" + editor.commit());

    }

    public static String find(Context mInstance, String fileName, String key) {

        SharedPreferences preferences = mInstance.getSharedPreferences(
                fileName, Context.MODE_PRIVATE);

        // Returns null when the key has never been saved in that file.
        return preferences.getString(key, null);
    }

}
