package core;

/**
 * A mutable int used as a hash key: equal to another NumObj of the same value, hashed by value.
 */
public final class NumObj {
	public int value;

	public NumObj(int value) {
		this.value = value;
	}

	public NumObj setValue(int value) {
		this.value = value;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NumObj && ((NumObj) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}
}
