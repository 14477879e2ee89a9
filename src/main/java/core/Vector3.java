/*
 * A mutable three-float vector. Arithmetic overwrites this instance, so a caller that needs the
 * old value must copy it first.
 */
package core;

/**
 * A 3-float vector. Operations change this vector and return it for chaining.
 */
public final class Vector3 {
	public float x;
	public float y;
	public float z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3 set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Vector3 set(Vector3 v) {
		return set(v.x, v.y, v.z);
	}

	public Vector3 add(Vector3 v) {
		return set(x + v.x, y + v.y, z + v.z);
	}

	public Vector3 sub(Vector3 v) {
		return set(x - v.x, y - v.y, z - v.z);
	}

	public Vector3 mul(float s) {
		return set(x * s, y * s, z * s);
	}

	/**
	 * This = this x v.
	 */
	public Vector3 cross(Vector3 v) {
		// All three components come from the old values before set writes. (1,0,0) x (0,1,0) gives
		// (0,0,1), and v = this gives zero.
		return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	/**
	 * A zero vector stays zero.
	 */
	public Vector3 normalize() {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		// (0, 3, 4) has length 5 and becomes (0, 0.6, 0.8).
		return len == 0 ? this : mul(1 / len);
	}

	public float dot(Vector3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public float distance(Vector3 v) {
		float dx = x - v.x, dy = y - v.y, dz = z - v.z;
		// Reads both vectors and changes neither.
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + "," + z + ")";
	}
}
