package math;

import core.Matrix4;
import core.Vector3;

/**
 * The six planes (left, right, bottom, top, near, far) of a projection times view matrix, each as
 * a, b, c, d with a point inside when a*x + b*y + c*z + d >= 0.
 */
public final class Frustum {
	public float[] planes = new float[24];

	public void extractPlanes(Matrix4 m) {
		for (int i = 0; i < 6; i++) {
			// Plane i is row 3 plus or minus row i/2.
			float s = (i & 1) == 0 ? 1 : -1;
			float a, b, c, d;
			if (i < 2) {
				a = m.m30 + s * m.m00;
				b = m.m31 + s * m.m01;
				c = m.m32 + s * m.m02;
				d = m.m33 + s * m.m03;
			} else if (i < 4) {
				a = m.m30 + s * m.m10;
				b = m.m31 + s * m.m11;
				c = m.m32 + s * m.m12;
				d = m.m33 + s * m.m13;
			} else {
				a = m.m30 + s * m.m20;
				b = m.m31 + s * m.m21;
				c = m.m32 + s * m.m22;
				d = m.m33 + s * m.m23;
			}
			float len = (float) Math.sqrt(a * a + b * b + c * c);
			planes[i * 4] = a / len;
			planes[i * 4 + 1] = b / len;
			planes[i * 4 + 2] = c / len;
			planes[i * 4 + 3] = d / len;
		}
	}

	/**
	 * True unless the box lies wholly outside one plane.
	 */
	public boolean intersects(Vector3 min, Vector3 max) {
		for (int i = 0; i < 24; i += 4) {
			float[] p = planes;
			// The box corner furthest along the plane normal.
			float x = p[i] > 0 ? max.x : min.x;
			float y = p[i + 1] > 0 ? max.y : min.y;
			float z = p[i + 2] > 0 ? max.z : min.z;
			if (p[i] * x + p[i + 1] * y + p[i + 2] * z + p[i + 3] < 0) {
				return false;
			}
		}
		return true;
	}

	public boolean intersects(Vector3 center, float radius) {
		for (int i = 0; i < 24; i += 4) {
			float[] p = planes;
			if (p[i] * center.x + p[i + 1] * center.y + p[i + 2] * center.z + p[i + 3] < -radius) {
				return false;
			}
		}
		return true;
	}
}
