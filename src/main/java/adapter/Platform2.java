package adapter;

public class Platform2 {
	public static interface Callback2 {
	}

    public static boolean enabled;
  

	public static void register(Callback2 cb, String key, String ss1, int ss2, int s3) {

	}

	public static String lookup(String s, String s1, int s2) {
        return null;
	}
}
