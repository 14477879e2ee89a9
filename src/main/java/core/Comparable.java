package core;

/**
 * The order of a sort: compare(a, b) is true when a goes after b.
 */
public interface Comparable {
	public boolean compare(Object a, Object b);
}
