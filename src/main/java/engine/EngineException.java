package engine;

/**
 * An error of the engine or of a script.
 */
public class EngineException extends RuntimeException {
	public EngineException(String message) {
		super(message);
	}
}
