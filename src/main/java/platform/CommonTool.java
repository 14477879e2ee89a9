/*
 * Resolves resource ids by name and type within the app's own package. getIdentifier gives 0 when
 * no such resource exists.
 */
package platform;

import android.content.Context;

/**
 * Looks up the app's resources by name.
 */
public class CommonTool {
    public static int getID(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(Context context, String name) {
        return Platform.getString(context, name, "string");
    }
}
