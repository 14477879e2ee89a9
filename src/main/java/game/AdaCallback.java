package game;

/**
 * A named callback with the priority QuickSorter orders by.
 */
public class AdaCallback {
	public String name;
	public int priority;

	public AdaCallback(String name, int priority) {
		this.name = name;
		this.priority = priority;
	}
}
