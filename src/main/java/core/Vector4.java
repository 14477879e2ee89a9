package core;

/**
 * A 4-float vector (homogeneous coordinates). Operations change this vector and return it.
 */
public final class Vector4 {
	public float x;
	public float y;
	public float z;
	public float w;

	public Vector4 set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	public Vector4 sub(Vector4 v) {
		return set(x - v.x, y - v.y, z - v.z, w - v.w);
	}

	/**
	 * The perspective divide: x, y and z over w, then w = 1.
	 */
	public Vector4 scalar() {
		return set(x / w, y / w, z / w, 1);
	}
}
