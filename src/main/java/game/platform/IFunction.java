package game.platform;

/**
 * An SDK plug-in that answers the script's action natives in place of ActionManager.
 */
public interface IFunction {
	int getState();

	Object[] getResult();

	void doAction(String action, Object[] args);

	Object doActionSync(String action, Object[] args);
}
