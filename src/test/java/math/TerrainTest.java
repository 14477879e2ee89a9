package math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adapter.AdaIO;

import common.ScriptObj;

import core.Vector3;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * An L-shaped walkable area of three 100-unit squares (x 0..100 and 100..200 along z 0..100, then
 * x 100..200 along z 100..200), two triangles each.
 */
public class TerrainTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	private static final float[][] P = {{0, 0}, {100, 0}, {200, 0}, {0, 100}, {100, 100}, {200, 100}, {100, 200}, {200, 200}};
	// Vertices, then per edge (vertex i to i + 1) the neighbour and its edge number, or the edge
	// itself on the border.
	private static final int[][] T = {
		{0, 1, 4, -1, 0, 3, 2, 1, 0}, {0, 4, 3, 0, 2, -1, 1, -1, 2}, {1, 2, 5, -1, 0, -1, 1, 3, 0},
		{1, 5, 4, 2, 2, 4, 0, 0, 1}, {4, 5, 7, 3, 1, -1, 1, 5, 0}, {4, 7, 6, 4, 2, -1, 1, -1, 2}};

	private Terrain terrain;

	@Before
	public void load() throws Exception {
		AdaIO.baseDirectory = dir.getRoot().getAbsolutePath() + "/";
		AdaIO.usePatch(true);
		// One octree node and one quadtree leaf, both holding all six triangles.
		write("land.ee", new short[][] {{-1}, {6, 0, 1, 2, 3, 4, 5}, {-1, -1, -1, -1}, {6, 0, 1, 2, 3, 4, 5}});
		Terrain.freeBuffers();
		terrain = Terrain.load("land.ee");
	}

	// The triangles and height blocks, with the octree nodes, octree leaves, quadtree links and
	// quadtree leaves given.
	private void write(String name, short[][] tables) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(6);
		out.writeShort(T.length);
		for (int[] t : T) {
			for (int i = 0; i < 3; i++) {
				out.writeFloat(P[t[i]][0]);
				out.writeFloat(0);
				out.writeFloat(P[t[i]][1]);
				out.writeFloat(50);
				out.writeShort(t[3 + i * 2]);
				out.writeByte(t[4 + i * 2]);
			}
			out.writeFloat((P[t[0]][0] + P[t[1]][0] + P[t[2]][0]) / 3);
			out.writeFloat(0);
			out.writeFloat((P[t[0]][1] + P[t[1]][1] + P[t[2]][1]) / 3);
		}
		for (short[] table : tables) {
			out.writeShort(table.length);
			for (short s : table) {
				out.writeShort(s);
			}
		}
		for (float f : new float[] {0, 0, 0, 200, 10, 200}) {
			out.writeFloat(f);
		}
		// Height blocks: block 0 is flat at 5, block 1 counts its 8 x 8 cells; the cell at x 64..128
		// of the first row of 64-unit cells uses block 1.
		out.writeInt(128);
		for (int i = 0; i < 128; i++) {
			out.writeShort(i < 64 ? 5 : i - 64);
		}
		out.writeInt(16);
		for (int i = 0; i < 16; i++) {
			out.writeShort(i == 1 ? 1 : 0);
		}
		out.writeShort(4);
		out.writeShort(4);
		out.writeShort(0);
		out.writeShort(0);
		new File(dir.getRoot(), "patch").mkdirs();
		Files.write(new File(dir.getRoot(), "patch/" + name).toPath(), bytes.toByteArray());
	}

	private static float[] points(int count) {
		ScriptObj obj = new ScriptObj();
		assertEquals(count * 2, Terrain.exportPoints(obj));
		float[] values = new float[count * 2];
		for (int i = 0; i < values.length; i++) {
			values[i] = obj.getAVal(i).getDec();
		}
		return values;
	}

	@Test
	public void heightAndInside() {
		assertEquals(5, terrain.getHeight(10, 10), 0);
		// Cell x 70 (sub-cell 0), z 20 (sub-cell 2) of block 1.
		assertEquals(16, terrain.getHeight(70, 20), 0);
		assertEquals(0, terrain.getHeight(-70, 20), 0);
		assertTrue(terrain.isInside(150, 150));
		assertFalse(terrain.isInside(50, 150));
	}

	// The path around the inner corner keeps the corner as its only turning point.
	@Test
	public void pathBendsAtTheCorner() {
		terrain.probeHeight(20, 80, 180, 170, false);
		float[] p = points(3);
		assertEquals(20, p[0], 0);
		assertEquals(80, p[1], 0);
		assertEquals(100, p[2], 0);
		assertEquals(100, p[3], 0);
		assertEquals(180, p[4], 0);
		assertEquals(170, p[5], 0);
	}

	// A ray down finds its triangle in a leaf two levels deep: the root's first child is node 1,
	// whose first child, node 1 + 8, holds triangles 0 and 1.
	@Test
	public void rayFindsTheTriangleInANestedNode() throws Exception {
		write("deep.ee", new short[][] {{1, 8, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0}, {2, 0, 1}, {-1, -1, -1, -1}, {6, 0, 1, 2, 3, 4, 5}});
		Ray ray = new Ray();
		ray.origin.set(30, 100, 20);
		ray.direction.set(0, -1, 0);
		Vector3 hit = new Vector3();
		assertEquals(0, Terrain.load("deep.ee").intersectTriangle(ray, hit));
		assertEquals(30, hit.x, 1e-3f);
		assertEquals(20, hit.z, 1e-3f);
	}

	// A step inside is taken whole; a step over the border stops just inside it.
	@Test
	public void slideStopsAtTheBorder() {
		terrain.slide(50, 50, 0, 30);
		float[] p = points(1);
		assertEquals(50, p[0], 1e-3f);
		assertEquals(80, p[1], 1e-3f);
		terrain.slide(150, 50, 180, 80);
		p = points(1);
		assertEquals(150, p[0], 1e-3f);
		assertEquals(2, p[1], 1e-3f);
	}
}
