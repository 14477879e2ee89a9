/*
 * Loads the native glkit library when the class initializes; loaded stays false if loading fails,
 * and the native methods then cannot be called.
 */
package adapter;

public class GLKit {
	public static boolean loaded;

	static {
		try{
			System.loadLibrary("glkit");
			loaded = true;
		}
		catch (UnsatisfiedLinkError e) {
			e.printStackTrace(System.err);
		}
	}

	public static final boolean isLoaded(){
		return loaded;
	}

	public static native boolean isSimulator();

	public static native String getExtensions();
}
