package math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.Matrix4;
import core.Vector3;

import org.junit.Test;

public class RayTest {
	private static final float E = 1e-4f;

	// A screen point through an orthographic camera becomes a ray into the scene, which then hits
	// or misses triangles, boxes and spheres.
	@Test
	public void screenPointPicksShapes() {
		Matrix4 projection = new Matrix4();
		projection.fromFrustum(-400, 400, -300, 300, 1, 101, true);
		Matrix4 view = new Matrix4();
		view.lookAt(0, 0, 50, 0, 0, 0, 0, 1, 0);
		Ray ray = new Ray();
		// Pixel (600, 200) of an 800x600 viewport lies right of and above the centre.
		ray.setFromViewport(projection, view, new int[] {0, 0, 800, 600}, 600, 200);
		assertEquals(200, ray.origin.x, E);
		assertEquals(100, ray.origin.y, E);
		assertEquals(-1, ray.direction.z, E);

		Vector3 hit = new Vector3();
		Vector3 a = new Vector3(150, 50, -10), b = new Vector3(250, 50, -10), c = new Vector3(200, 150, -10);
		assertTrue(ray.intersectsTriangle(a, b, c, hit));
		assertEquals(-10, hit.z, E);
		// Either winding is hit; a triangle beside the ray is not.
		assertTrue(ray.intersectsTriangle(a, c, b, null));
		assertFalse(ray.intersectsTriangle(new Vector3(0, 0, -10), new Vector3(50, 0, -10), new Vector3(0, 50, -10), null));

		assertEquals(2, ray.intersectsBox(new Vector3(200, 100, -20), 5, 5, 5, hit));
		assertEquals(-15, hit.z, E);
		assertEquals(0, ray.intersectsBox(new Vector3(0, 0, -20), 5, 5, 5, hit));
		assertEquals(2, ray.intersectsSphere(new Vector3(200, 100, -30), 4, hit));
		assertEquals(-26, hit.z, E);
		assertEquals(0, ray.intersectsSphere(new Vector3(200, 100, 80), 4, hit));
	}
}
