/*
 * Declares queries for run info, screen size and named config values, plus a reset.
 */
package adapter;

public interface AdaEnvironment {
	public int[] getRunInfo();
	public int[] getScreenSize();

	public Object getConfig(String name);
	public boolean hasConfig(String name);

	public void reset();
}
