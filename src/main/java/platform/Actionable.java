package platform;

/**
 * Takes an action to run on the game's update thread.
 */
public interface Actionable {
	public void putAction(Object[] action);
}
