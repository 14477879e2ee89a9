/*
 * A mutable two-float vector. Arithmetic overwrites this instance, so keep a copy when the old
 * value is needed.
 */
package core;

/**
 * A 2-float vector. Operations change this vector and return it for chaining.
 */
public final class Vector2 {
	public float x;
	public float y;

	public Vector2() {
	}

	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vector2 set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Vector2 set(Vector2 v) {
		return set(v.x, v.y);
	}

	public Vector2 add(Vector2 v) {
		// Both sums are computed before set writes, so v may be this: add(this) doubles the
		// vector.
		return set(x + v.x, y + v.y);
	}

	public Vector2 sub(Vector2 v) {
		return set(x - v.x, y - v.y);
	}

	public Vector2 mul(float s) {
		return set(x * s, y * s);
	}

	/**
	 * A zero vector stays zero.
	 */
	public Vector2 normalize() {
		float len = (float) Math.sqrt(x * x + y * y);
		// (3, 4) has length 5 and becomes (0.6, 0.8).
		return len == 0 ? this : mul(1 / len);
	}

	public float dot(Vector2 v) {
		return x * v.x + y * v.y;
	}

	public float distance(Vector2 v) {
		float dx = x - v.x, dy = y - v.y;
		// Reads both vectors and changes neither.
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
