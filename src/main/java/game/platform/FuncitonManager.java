package game.platform;

/**
 * Holds the optional SDK plug-in; with none registered, get() is null and ActionManager answers.
 */
public class FuncitonManager {
	private static IFunction function;

	public static void register(IFunction f) {
		function = f;
	}

	public static IFunction get() {
		return function;
	}
}
