package common;

import engine.GsVM;

/**
 * A game's own natives, asked after the engine's: invokeFunction is true when it took the call.
 */
public interface Extend {
	public boolean invokeFunction(GsVM vm, String name, Object args, Object ret);

	public void restart();

	public void destroy();
}
