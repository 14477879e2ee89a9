/*
 * Checks Vector2, Vector3 and Vector4 arithmetic on small hand-worked values, including that
 * normalising a zero vector gives zeros.
 */
package core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VectorTest {
	private static final float E = 1e-6f;

	@Test
	public void crossNormalizeAndDistance() {
		Vector3 x = new Vector3(2, 0, 0);
		// (2, 0, 0) cross (0, 3, 0) is (0, 0, 6), which normalises to the unit z axis.
		Vector3 z = new Vector3().set(x).cross(new Vector3(0, 3, 0)).normalize();
		assertEquals(0, z.x, E);
		assertEquals(0, z.y, E);
		assertEquals(1, z.z, E);
		assertEquals(0, new Vector3().normalize().x, E);
		assertEquals(5, new Vector3(0, 0, 0).distance(new Vector3(3, 4, 0)), E);
		assertEquals(-6, new Vector3(1, 2, 3).sub(new Vector3(2, 4, 6)).mul(2).z, E);
		assertEquals(1, new Vector2(3, 4).normalize().distance(new Vector2()), E);
		assertEquals(11, new Vector2(1, 2).dot(new Vector2(3, 4)), E);
	}

	@Test
	public void perspectiveDivide() {
		// scalar divides by w: (2, 4, 6, 2) becomes (1, 2, 3, 1).
		Vector4 v = new Vector4().set(2, 4, 6, 2).scalar();
		assertEquals(1, v.x, E);
		assertEquals(3, v.z, E);
		assertEquals(1, v.w, E);
	}
}
