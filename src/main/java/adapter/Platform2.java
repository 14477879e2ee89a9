/*
 * Static hooks that do nothing: register ignores its arguments, lookup returns null, and enabled
 * is a plain flag.
 */
package adapter;

public class Platform2 {
	public static interface Callback2 {
	}

    public static boolean enabled;
  

	public static void register(Callback2 cb, String scriptName, String funcName, int pc, int command) {

	}

	public static String lookup(String scriptName, String funcName, int pc) {
        return null;
	}
}
