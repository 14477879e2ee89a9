/*
 * Checks Matrix4, Vector4 and Quaternion maths against hand-worked points. A composed transform
 * followed by its inverse must return the starting point. lookAt and the two fromFrustum modes
 * must map known points into view or device space. Quaternion rotations must match the axis-angle
 * matrix rotation, and nlerp towards q or -q must land on the same halfway rotation.
 */
package core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatrixTest {
	/**
	 * The 1e-4 tolerance allows for float rounding in the trigonometry.
	 */
	private static final float E = 1e-4f;

	private static void assertPoint(float x, float y, float z, float px, float py, float pz) {
		assertEquals(x, px, E);
		assertEquals(y, py, E);
		assertEquals(z, pz, E);
	}

	@Test
	public void inverseViewAndProjectionsMapPointsToDeviceSpace() {
		Matrix4 m = new Matrix4();
		m.translate(3, -2, 5);
		m.rotate(30, 0, 1, 0);
		m.scale(2, 2, 2);
		// transform writes into the given vector; invert fills the new matrix it is given, and its
		// one-argument transform changes p in place.
		Vector3 p = m.transform(new Vector3(1, 2, 3), new Vector3());
		m.invert(new Matrix4()).transform(p);
		assertPoint(1, 2, 3, p.x, p.y, p.z);

		Matrix4 view = new Matrix4();
		// The eye is at x 5 looking at the origin with y up, so world (0, 0, 1) lands 5 units
		// ahead on negative z and one unit to the left at x -1.
		view.lookAt(5, 0, 0, 0, 0, 0, 0, 1, 0);
		p = view.transform(new Vector3(0, 0, 1));
		assertPoint(-1, 0, -5, p.x, p.y, p.z);

		// The 2D pass: screen pixels with y down to device space.
		Matrix4 ortho = new Matrix4();
		// Pixel x 800 is the right edge and y 0 the top, so the top-right corner (800, 0) maps to
		// device (1, 1).
		ortho.fromFrustum(0, 800, 600, 0, 1, -1, true);
		Vector4 c = ortho.mul(new Vector4().set(800, 0, 0, 1));
		assertPoint(1, 1, 0, c.x, c.y, c.z);

		Matrix4 perspective = new Matrix4();
		perspective.fromFrustum(-2, 2, -1, 1, 1, 10, false);
		// The point (2, 1, -1) is the top-right corner of the near plane, so after the divide by w
		// it lands at (1, 1, -1); a point at z -10 on the far plane gets depth 1.
		c = perspective.mul(new Vector4().set(2, 1, -1, 1)).scalar();
		assertPoint(1, 1, -1, c.x, c.y, c.z);
		c = perspective.mul(new Vector4().set(0, 0, -10, 1)).scalar();
		assertEquals(1, c.z, E);
	}

	@Test
	public void quaternionsRotateLikeAxisAnglesAndBlendTheShortWay() {
		// The quaternion takes radians and rotate takes degrees; both turn the x axis onto y.
		Quaternion q = new Quaternion().fromAngleNormalAxis((float) Math.PI / 2, 0, 0, 1);
		Matrix4 a = new Matrix4();
		a.rotate(q);
		Matrix4 b = new Matrix4();
		b.rotate(90, 0, 0, 1);
		Vector3 p = a.transform(new Vector3(1, 0, 0));
		assertPoint(0, 1, 0, p.x, p.y, p.z);
		p = b.transform(new Vector3(1, 0, 0));
		assertPoint(0, 1, 0, p.x, p.y, p.z);

		// A quarter turn of yaw about y takes the x axis to negative z.
		Quaternion yaw = new Quaternion().fromAngles(0, (float) Math.PI / 2, 0);
		p = yaw.toRotationMatrix(new Matrix4()).transform(new Vector3(1, 0, 0));
		assertPoint(0, 0, -1, p.x, p.y, p.z);

		// Halfway to 90 degrees is 45, also when blending towards -q, the same rotation.
		float h = (float) Math.sqrt(0.5);
		Quaternion half = new Quaternion();
		half.nlerp(q, 0.5f);
		p = half.toRotationMatrix(new Matrix4()).transform(new Vector3(1, 0, 0));
		assertPoint(h, h, 0, p.x, p.y, p.z);
		half = new Quaternion();
		// -q is the same rotation as q; the blend still gives 45 degrees, cos and sin both h, so
		// nlerp takes the shorter way.
		half.nlerp(new Quaternion().set(-q.x, -q.y, -q.z, -q.w), 0.5f);
		p = half.toRotationMatrix(new Matrix4()).transform(new Vector3(1, 0, 0));
		assertPoint(h, h, 0, p.x, p.y, p.z);
	}
}
