package common;

/**
 * An entry of a memory cache (MemoryBuffer). Entries are found by key through equals and hashCode.
 */
public interface MemoryC {
	public int getMemory();

	public boolean isDiscardable();

	public void dispose();
}
