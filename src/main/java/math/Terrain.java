/*
 * Loads a triangle navigation mesh, two spatial indexes and a coarse height grid from a binary
 * resource, caches each instance in a shared memory buffer, and answers movement, picking and path
 * queries against it. Every query clears the static resultPoints list, resets poolIndex and fills
 * the list with Vector2s from a 256-slot pool, so a result is valid only until the next query;
 * exportPoints then copies it to a script object. findTriangle descends a four-way tree to a leaf
 * list, while intersectTriangle walks an eight-way tree along a ray. Paths run A* over triangle
 * adjacency in searchPath, are backtracked into pathNodes, and are straightened into corner points
 * by funnel. The static scratch vectors, hitPoint, ray and pool are shared by every instance and
 * every query.
 */
package math;

import adapter.AdaIO;

import common.MemoryBuffer;
import common.MemoryC;
import common.ScriptObj;

import core.Matrix4;
import core.NumVector;
import core.ObjVector;
import core.Vector2;
import core.Vector3;

import engine.EngineException;
import engine.GsMMC;
import engine.GsManager;
import engine.RenderState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public final class Terrain implements MemoryC {
	// buffer
	public static MemoryBuffer buffer;
	/**
	 * (dx, dz) pairs: (0,0), (0,-2), (0,2), (-2,0), (2,0). buildPath adds them as they are,
	 * probing 2 units around a point; slide starts at the second pair and scales them by stepLen.
	 */
	public static float[] neighborOffsets;
	/**
	 * Shared output point for the plane, triangle and edge tests; probeHeight seeds its x and z
	 * before use.
	 */
	public static Vector3 hitPoint;
	public static Vector3 scratchA;
	public static Vector3 scratchB;
	/**
	 * Reusable result vectors; a query may take at most 256 of them between resets of poolIndex,
	 * counting temporaries as well as result points.
	 */
	public static Vector2[] vector2Pool;
	public static int poolIndex;
	public static ObjVector resultPoints;
	public static Ray ray;
	static {
		GsMMC.appendBuffer((buffer = new MemoryBuffer("terrain",
				2 * 1024 * 1024, 4 * 1024 * 1024)));
		neighborOffsets = new float[] { 0.0f, 0.0f, 0.0f, -2.0f, 0.0f, 2.0f,
				-2.0f, 0.0f, 2.0f, 0.0f };
		hitPoint = new Vector3();
		scratchA = new Vector3();
		scratchB = new Vector3();
		vector2Pool = new Vector2[256];
		for (int i = 0; i < Terrain.vector2Pool.length; ++i) {
			Terrain.vector2Pool[i] = new Vector2();
		}
		poolIndex = 0;
		resultPoints = new ObjVector();
		ray = new Ray();
	}

	// node
	public ObjVector pathNodes = new ObjVector();
	public ObjVector openList = new ObjVector();
	/**
	 * Triangle indices gathered by collectLeaves for one ray test.
	 */
	public NumVector tmpIndices = new NumVector();
	/**
	 * Search generation: searchPath increments it, so any triangle whose stamp differs counts as
	 * unvisited without resetting every triangle.
	 */
	public int stamp = 0;

	// data
	public Triangle[] triangles;
	/**
	 * Eight-way tree nodes: 0 is empty, a negative value k points to a leaf run at
	 * leafIndices[-k-1], and a positive value is the offset from this node to its eight
	 * consecutive children.
	 */
	public short[] nodeKinds;
	/**
	 * Leaf runs: a count, then that many triangle indices.
	 */
	public short[] leafIndices;
	/**
	 * Four-way tree, four entries per node indexed by quadrant: negative v leads to leaf -v-1 in
	 * leafCounts, positive v is the child node's first entry, and 0 is an empty cell.
	 */
	public short[] childLinks;
	/**
	 * Leaf lists: the entry at a leaf index holds a count and the triangle indices follow; with
	 * leafCounts[5] = 3 the triangles are leafCounts[6], [7] and [8].
	 */
	public short[] leafCounts;

	// bounds
	public float minX;
	public float minY;
	public float minZ;
	public float maxX;
	public float maxY;
	public float maxZ;

	// info
	public Terrain.HeightMap heightMap;

	// other
	public int memorySize;
	/**
	 * Identity of the terrain: equals, hashCode and the buffer lookup in load all compare it.
	 */
	public String resourcePath;

	public Terrain(String resourcePath) {
		DataInputStream in = null;
		try {
			// Swaps the last three characters for ".ee", so "map/a.nv" becomes "map/a.ee".
			String filepath = resourcePath.substring(0, resourcePath.length() - 3)
					+ ".ee";
			in = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(filepath)));

			// The header short must be 6; the thrown exception is caught below and replaced.
			if (in.readShort() != 6)
				throw new EngineException("format error");
			
			// Counts are signed shorts, so each array holds at most 32767 entries; a negative
			// count fails the allocation and lands in the catch.
			int size = in.readShort();
			triangles = new Triangle[size];
			for (int i = 0; i < size; ++i)
				triangles[i] = new Triangle(in);
			// Counted as 128 bytes per triangle.
			this.memorySize += size * 2 * 64;

			size = in.readShort();
			this.nodeKinds = new short[size];
			for (int i = 0; i < size; ++i)
				this.nodeKinds[i] = in.readShort();
			this.memorySize += size * 2;

			size = in.readShort();
			this.leafIndices = new short[size];
			for (int i = 0; i < size; ++i)
				this.leafIndices[i] = in.readShort();
			this.memorySize += size * 2;

			size = in.readShort();
			this.childLinks = new short[size];
			for (int i = 0; i < size; ++i)
				this.childLinks[i] = in.readShort();
			this.memorySize += size * 2;

			size = in.readShort();
			this.leafCounts = new short[size];
			for (int i = 0; i < size; ++i)
				this.leafCounts[i] = in.readShort();
			this.memorySize += size * 2;

			// Whole-mesh bounds: the x and z pair is the root square for findLeafNode, and all six
			// form the root box for collectLeaves.
			this.minX = in.readFloat();
			this.minY = in.readFloat();
			this.minZ = in.readFloat();
			this.maxX = in.readFloat();
			this.maxY = in.readFloat();
			this.maxZ = in.readFloat();

			this.heightMap = new HeightMap(in);
			this.memorySize += HeightMap.getDataSize(this.heightMap);
			
			in.close();

			this.resourcePath = resourcePath;
			// Memory is reported to GsMMC only after the whole stream parsed; dispose frees the
			// same amount.
			GsMMC.applyMemory(this.memorySize);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
			// Any failure (I/O, format, allocation) surfaces as one EngineException naming the
			// path, after the stream is closed.
			throw new EngineException("Don't load terrain " + resourcePath);
		}
	}

	public static Vector3 getScratchA() {
		return scratchA;
	}

	public static Vector3 getScratchB() {
		return scratchB;
	}

	public static void freeBuffers() {
		buffer.freeAll();
	}

	/**
	 * Hands out the next pooled vector without clearing it; callers overwrite it with set.
	 */
	public static Vector2 nextVector2() {
		return vector2Pool[poolIndex++];
	}

	@Override
	public void dispose() {
		// Drops the mesh and returns its memory; query methods need a terrain that has not been
		// disposed.
		this.triangles = null;
		this.nodeKinds = null;
		this.leafIndices = null;
		this.childLinks = null;
		this.leafCounts = null;
		this.heightMap = null;
		GsMMC.freeMemory(this.memorySize);
		this.memorySize = 0;
	}

	@Override
	public boolean equals(Object obj) {
		String path = null;
		if (obj instanceof Terrain) {
			path = ((Terrain) obj).resourcePath;
		} else {
			path = (String) obj;
		}
		// Matches another Terrain or a path String when the paths are equal. Any other
		// argument type throws ClassCastException.
		return this.resourcePath.equals(path);
	}

	@Override
	public int getMemory() {
		return this.memorySize;
	}

	@Override
	public boolean isDiscardable() {
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same path that equals compares, so two terrains with one path hash alike.
		return this.resourcePath.hashCode();
	}

	/**
	 * Cache lookup by path; on a miss the terrain is built and stored, and a failed build throws
	 * before put.
	 */
	public static Terrain load(String name) {
		Terrain t = (Terrain) buffer.get(name);
		if (t == null) {
			t = new Terrain(name);
			buffer.put(t);
		}
		return t;
	}

	/**
	 * Moves stepLen from (x, z) along a heading in degrees, where 0 moves toward +z and 90 toward
	 * +x: with x = z = 0, direction 90 and stepLen 10 the target is about (10, 0). Leaves exactly
	 * one point in resultPoints: the target if it is on the mesh, a point slid along a border
	 * edge, or the start.
	 */
	public void slide(float x, float z, float direction, float stepLen) {
		float dx = (float) (x + stepLen * Math.sin(Math.toRadians(direction)));
		float dz = (float) (z + stepLen
				* Math.cos(Math.toRadians(direction)));
		resultPoints.clear();
		poolIndex = 0;
		
		int v_idx = -1;
		int t_idx = -1;
		boolean flag = false;

		// A target inside any triangle is taken directly.
		t_idx = this.findTriangle(dx, dz);
		if (t_idx >= 0) {
			resultPoints.append(nextVector2().set(dx, dz));
			return;
		}

		// A start off the mesh stays where it is.
		t_idx = this.findTriangle(x, z);
		if (t_idx < 0) {
			resultPoints.append(nextVector2().set(x, z));
			return;
		}
		
		Triangle t = this.triangles[t_idx];
		// Finds which edge the segment from the start triangle's anchor to the target crosses,
		// leaving a point just inside that edge in hitPoint.
		v_idx = t.crossEdge(dx, dz, hitPoint);
		if (v_idx < 0) {
			resultPoints.append(nextVector2().set(x, z));
			return;
		}
		
		// the crossed edge is shared: look for a nearby triangle whose crossed edge is a border
		if (t.neighbors[v_idx] >= 0) {
			// Probes four points 2·stepLen around the target, for example (dx, dz-20) and (dx+20,
			// dz) when stepLen is 10.
			for (int i = 2; i < neighborOffsets.length; i += 2) {
				int n_idx = this.findTriangle(dx + stepLen * neighborOffsets[i],
						dz + stepLen * neighborOffsets[1 + i]);
				if (n_idx >= 0 && n_idx != t_idx) {
					t = this.triangles[n_idx];
					v_idx = t.crossEdge(dx, dz, hitPoint);
					// Only a triangle whose crossed edge has no neighbour, a border, is accepted.
					if (v_idx >= 0 && t.neighbors[v_idx] < 0) {
						flag = true;
						break;
					}
				}
			}
			
			if (!flag) {
				resultPoints.append(nextVector2().set(x, z));
				return;
			}
		}
		
		// project the target onto the border edge and step back towards the triangle's anchor
		Vector3 v0 = t.vertices3[(v_idx + 1) % 3];
		Vector3 v1 = t.vertices3[v_idx];
		float x0 = dx;
		float z0 = dz;
		float x1 = v0.x;
		float z1 = v0.z;
		float x2 = v1.x;
		float z2 = v1.z;
		float dz_ = z2 - z1;
		float dx_ = x2 - x1;
		// Foot of the perpendicular from the target to the edge line with slope m, then 10 units
		// back toward the anchor. Edge through (0,0) with m = 1 and target (4,0): x_ = 4 / 2 = 2,
		// z_ = 2, so the foot is (2,2).
		if (dz_ != 0.0F && dx_ != 0.0F) {
			float m = dz_ / dx_;
			float x_ = (m * m * x1 + (z0 - z1) * m + x0) / (m * m + 1.0F);
			float z_ = m * (x_ - x1) + z1;
			Vector2 v = nextVector2().set(x_, z_);
			v.sub(t.anchor2);
			v.normalize();
			dx = x_ - 10.0F * v.x;
			dz = z_ - 10.0F * v.y;
		} else if (dz_ == 0.0F) {
			dz = hitPoint.z;
		} else {
			dx = hitPoint.x;
		}

		// The slid point is kept only if it lies on the mesh; otherwise the start is returned.
		t_idx = this.findTriangle(dx, dz);
		if (t_idx >= 0) {
			x = dx;
			z = dz;
		}

		resultPoints.append(nextVector2().set(x, z));
	}

	public boolean isInside(float x, float z) {
		return this.findTriangle(x, z) >= 0;
	}

	/**
	 * Descends the four-way tree to a leaf and tests its triangles in list order, returning the
	 * first that contains the point, or -1.
	 */
	public int findTriangle(float x, float z) {
		int node = this.findLeafNode(0, x, z, this.minX, this.minZ, this.maxX, this.maxZ);
		if (node < 0) {
			return -1;
		}
		
		int start = node + 1;
		int end = start + this.leafCounts[node];
		for (int i = start; i < end; ++i) {
			if (this.triangles[this.leafCounts[i]].containsPoint(x, z)) {
				return this.leafCounts[i];
			}
		}
		return -1;
	}

	/**
	 * Casts a ray through viewport point (x, z) and intersects it with the plane y = height;
	 * resultPoints stays empty when the plane is parallel or behind the camera.
	 */
	public static void pickTerrain(float x, float z, float height) {
		Matrix4 projection = RenderState.currentProjection();
		Matrix4 view = RenderState.currentView();
		int[] info = GsManager.getScreenInfo();
		ray.setFromViewport(projection, view, info, x, z);
		resultPoints.clear();
		poolIndex = 0;
		if (intersectPlane(ray, height, hitPoint))
			resultPoints.append(nextVector2().set(hitPoint.x, hitPoint.z));
	}

	// writes the result points into the script object as x, y pairs
	public static int exportPoints(ScriptObj obj) {
		// Writes two values per point and returns their count: two points fill indices 0 to 3 and
		// return 4.
		int size = resultPoints.size();
		int index = 0;
		for (int i = 0; i < size; ++i) {
			Vector2 point = (Vector2) resultPoints.get(i);
			obj.getAVal(index++).setDec(point.x);
			obj.getAVal(index++).setDec(point.y);
		}
		return size * 2;
	}

	/**
	 * Builds a path from (x, z) to (nx, nz). With rayTest, a downward ray from y = 99999 picks the
	 * target triangle and may move the target; without it, buildPath finds the target triangle by
	 * point lookup.
	 */
	public void probeHeight(float x, float z, float nx, float nz, boolean rayTest) {
		resultPoints.clear();
		poolIndex = 0;
		hitPoint.x = nx;
		hitPoint.z = nz;
		int tri = -1;
		if (rayTest) {
			ray.origin.set(nx, 99999.0F, nz);
			ray.direction.set(0.0F, -1.0F, 0.0F);
			tri = this.intersectTriangle(ray, hitPoint);
		}
		this.buildPath(-1, x, z, tri, hitPoint.x, hitPoint.z,
				resultPoints);
	}

	public void traceRay(float x, float z, float nx, float nz) {
		Matrix4 projection = RenderState.currentProjection();
		Matrix4 view = RenderState.currentView();
		int[] info = GsManager.getScreenInfo();
		ray.setFromViewport(projection, view, info, nx, nz);
		resultPoints.clear();
		poolIndex = 0;

		// When no triangle is hit and the fallback also fails, resultPoints stays empty.
		int tri = this.intersectTriangle(ray, hitPoint);
		if (tri < 0) {
			return;
		}

		this.buildPath(-1, x, z, tri, hitPoint.x, hitPoint.z, resultPoints);
	}
	
	public void pickAt(float x, float z) {
		Matrix4 projection = RenderState.currentProjection();
		Matrix4 view = RenderState.currentView();
		int[] info = GsManager.getScreenInfo();
		ray.setFromViewport(projection, view, info, x, z);
		resultPoints.clear();
		poolIndex = 0;
		if (this.intersectTriangle(ray, hitPoint) < 0) {
			return;
		}
		resultPoints.append(nextVector2().set(hitPoint.x, hitPoint.z));
	}

	/**
	 * A negative from or to is resolved by point lookup; the start tries its own position, then
	 * the four points 2 units away, so a start just off the border still finds a triangle, while
	 * the path still begins at (fx, fz). Returns without adding anything if either end is off the
	 * mesh.
	 */
	public void buildPath(int from, float fx, float fz, int to, float tx,
			float tz, ObjVector buffer) {
		if (from < 0) {
			for (int i = 0; i < neighborOffsets.length; i += 2) {
				if ((from = this.findTriangle(fx + neighborOffsets[i], fz
						+ neighborOffsets[1 + i])) >= 0) {
					break;
				}
			}
		}
		if (from < 0) {
			return;
		}

		if (to < 0) {
			to = this.findTriangle(tx, tz);
		}
		if (to < 0) {
			return;
		}
		this.searchPath(this.triangles[from], nextVector2().set(fx, fz), this.triangles[to],
				nextVector2().set(tx, tz), buffer);
	}

	/**
	 * Root box of the eight-way tree: centre is min plus half extent. The first candidate the ray
	 * hits, in collection order, is returned; no distance comparison is made among candidates.
	 */
	public int intersectTriangle(Ray r, Vector3 out) {
		float size_x = (this.maxX - this.minX) / 2.0F;
		float size_y = (this.maxY - this.minY) / 2.0F;
		float size_z = (this.maxZ - this.minZ) / 2.0F;
		this.tmpIndices.clear();
		this.collectLeaves(this.tmpIndices, r, 0, this.minX + size_x, this.minY
				+ size_y, this.minZ + size_z, size_x, size_y, size_z);
		if (this.tmpIndices.size() > 0) {
			for (int i = 0; i < this.tmpIndices.size(); ++i) {
				Vector3 vv0 = this.triangles[this.tmpIndices.get(i)].vertices3[0];
				Vector3 vv1 = this.triangles[this.tmpIndices.get(i)].vertices3[1];
				Vector3 vv2 = this.triangles[this.tmpIndices.get(i)].vertices3[2];
				if (r.intersectsTriangle(vv0, vv1, vv2, out)) {
					return this.tmpIndices.get(i);
				}
			}
		}
		// no direct hit: fall back to the triangle whose anchor is closest to the ray
		float dist = 3.4028235E38F;
		int v_idx = -1;
		for (int i = 0; i < this.triangles.length; ++i) {
			float t = this.triangles[i].distanceTo(r);
			if (t < dist) {
				dist = t;
				v_idx = i;
			}
		}
		Triangle closest = this.triangles[v_idx];
		if (intersectPlane(r, closest.anchor3.y, out)) {
			int temp = closest.crossEdge(out.x, out.z, out);
			if (temp < 0) {
				out.set(closest.anchor3);
			}
			return v_idx;
		}
		return -1;
	}

	public float getHeight(float x, float z) {
		return this.heightMap.sample(x, z);
	}

	/**
	 * Plane y = const with normal (0,1,0), so denom is the ray's y direction; below
	 * single-precision epsilon the ray counts as parallel. Origin y 100, direction (0,-1,0), plane
	 * y 0: dist = (0 - 100) / -1 = 100. Overwrites scratchA and scratchB.
	 */
	public static boolean intersectPlane(Ray r, float y, Vector3 tmp) {
		float denom = getScratchA().set(0.0F, 1.0F, 0.0F)
				.dot(r.direction);
		if (Math.abs(denom) < 1.1920929E-7F) {
			return false;
		} else {
			float dist = (getScratchA().dot(getScratchB().set(0.0F, y, 0.0F)) - getScratchA()
					.dot(r.origin))
					/ denom;
			// A negative distance means the plane is behind the origin.
			if (dist < 0.0F) {
				return false;
			} else {
				tmp.set(r.direction).mul(dist).add(r.origin);
				return true;
			}
		}
	}

	/**
	 * The root is never box-tested; every other node is pruned when intersectsBox returns less
	 * than 1, with hitPoint passed as that call's output argument.
	 */
	public final void collectLeaves(NumVector buffer, Ray r, int node, float cx,
			float cy, float cz, float hx, float hy, float hz) {		
		switch (this.nodeKinds[node]) {
		case 0: return;
		default:
			if (node > 0 && 1 > r.intersectsBox(getScratchA().set(cx, cy, cz), hx, hy, hz, hitPoint)) {
				return;
			}
			if (this.nodeKinds[node] < 0) {
				// Kind -4 gives i = 3; with leafIndices[3] = 2 the loop appends leafIndices[4] and
				// [5].
				int i = -this.nodeKinds[node] - 1;
				int to = i + this.leafIndices[i] + 1;
				
				for (++i; i <= to - 1; ++i) {
					buffer.append(this.leafIndices[i]);
				}
				
				return;
			} else {
				// Child centres sit a quarter of the parent box from its centre, in the order
				// low/high x, high/low y, low/high z seen in the calls below.
				float hx2 = hx * 0.5F;
				float hy2 = hy * 0.5F;
				float hz2 = hz * 0.5F;
				float lcx = cx - hx2;
				float hcx = cx + hx2;
				float hcy = cy + hy2;
				float lcy = cy - hy2;
				float hcz = cz + hz2;
				float lcz = cz - hz2;
				this.collectLeaves(buffer, r, node + this.nodeKinds[node], lcx, hcy,
						lcz, hx2, hy2, hz2);
				this.collectLeaves(buffer, r, node + 1 + this.nodeKinds[node],
						lcx, lcy, lcz, hx2, hy2, hz2);
				this.collectLeaves(buffer, r, node + 2 + this.nodeKinds[node],
						hcx, hcy, lcz, hx2, hy2, hz2);
				this.collectLeaves(buffer, r, node + 3 + this.nodeKinds[node],
						hcx, lcy, lcz, hx2, hy2, hz2);
				this.collectLeaves(buffer, r, node + 4 + this.nodeKinds[node],
						lcx, hcy, hcz, hx2, hy2, hz2);
				this.collectLeaves(buffer, r, node + 5 + this.nodeKinds[node],
						lcx, lcy, hcz, hx2, hy2, hz2);
				this.collectLeaves(buffer, r, node + 6 + this.nodeKinds[node],
						hcx, hcy, hcz, hx2, hy2, hz2);
				this.collectLeaves(buffer, r, node + 7 + this.nodeKinds[node],
						hcx, lcy, hcz, hx2, hy2, hz2);
				return;
			}
		}
	}

	/**
	 * Quadrant q sets bit 0 when x passes the middle and bit 1 when z does; on a 0..100 square,
	 * (70, 20) gives q = 1 and recurses into x 50..100, z 0..50. Points on a midline go to the
	 * lower side, and points outside the bounds land in a border cell where findTriangle's
	 * containment test rejects them.
	 */
	public final int findLeafNode(int node, float x, float z, float minX, float minZ,
			float maxX, float maxZ) {
		float mx = minX + (maxX - minX) * 0.5F;
		float mz = minZ + (maxZ - minZ) * 0.5F;
		int q = (x > mx ? 1 : 0) + (z > mz ? 2 : 0);
		if (this.childLinks[node + q] < 0) {
			return (-this.childLinks[node + q] - 1);
		} else if (this.childLinks[node + q] > 0) {
			return q == 0 ? findLeafNode(this.childLinks[node + q], x, z, minX, minZ, mx, mz)
					: (q == 1 ? findLeafNode(this.childLinks[node + q], x, z, mx, minZ, maxX, mz)
							: (q == 2 ? findLeafNode(this.childLinks[node + q],
									x, z, minX, mz, mx, maxZ)
									: (q == 3 ? findLeafNode(
											this.childLinks[node + q], x, z, mx, mz,
											maxX, maxZ) : -1)));
		} else {
			return -1;
		}
	}

	/**
	 * One triangle means a straight two-point path. Otherwise A* runs with g as accumulated edge
	 * cost and h as the straight distance from a triangle's anchor to the end point, and stops as
	 * soon as the end triangle appears as a neighbour, not when it is popped.
	 */
	public void searchPath(Triangle start, Vector2 endPoint1, Triangle end,
			Vector2 endPoint2, ObjVector buffer) {
		if (start == end) {
			buffer.append(nextVector2().set(endPoint1));
			buffer.append(nextVector2().set(endPoint2));
			return;
		} else {
			this.openList.clear();
			// A new stamp makes every triangle from earlier searches count as unvisited.
			start.stamp = ++this.stamp;
			start.parent = null;
			start.entryEdge = -1;
			start.inOpenList = true;
			start.fScore = 0.0F;
			start.gScore = 0.0F;
			this.openList.append(start);

			boolean found = false;
			Triangle t = null;

			while (this.openList.size() > 0 && !found) {
				// pop min
				t = this.popMin(this.openList);
				t.inOpenList = false;

				for (int i = 0; i < t.neighbors.length; ++i) {
					if (t.neighbors[i] >= 0) {
						Triangle neighbor = this.triangles[t.neighbors[i]];
						if (neighbor == end) {
							neighbor.parent = t;
							// The stored flag is later used by funnel as an edge index into this
							// neighbour's own vertices.
							neighbor.entryEdge = t.edgeFlags[i];
							t = neighbor;
							found = true;
							break;
						}

						// A triangle with the current stamp that has left the open list is closed
						// and skipped.
						if (neighbor.stamp != this.stamp || neighbor.inOpenList) {
							float edgeCost = t.getEdgeCost(i);

							if (neighbor.stamp != this.stamp) {
								neighbor.stamp = this.stamp;
								neighbor.parent = t;
								neighbor.entryEdge = t.edgeFlags[i];
								neighbor.inOpenList = true;
								neighbor.hScore = neighbor.anchor2.distance(endPoint2);
								neighbor.fScore = neighbor.hScore + edgeCost;
								neighbor.gScore = edgeCost;
								this.openList.append(neighbor);
							} else if (neighbor.inOpenList && neighbor.gScore > edgeCost) {
								neighbor.parent = t;
								neighbor.entryEdge = t.edgeFlags[i];
								neighbor.fScore = neighbor.hScore + edgeCost;
								neighbor.gScore = edgeCost;
							}
						}
					}
				}
			}

			// Keeps at most two entries; with the caller-cleared resultPoints this leaves no path.
			if (!found) {
				while (buffer.size() > 2) {
					buffer.removeLast();
				}
			} else {
				this.backtrack(t, true);
				this.funnel(endPoint1, endPoint2, buffer);
			}
		}
	}

	/**
	 * Linear scan for the lowest fScore, first one on ties, then swap-remove with the last entry;
	 * the list must be non-empty.
	 */
	public final Triangle popMin(ObjVector buffer) {
		int size = buffer.size();
		float score = 3.4028235E38F;
		int ci = -1;

		for (int i = 0; i < size; ++i) {
			if (((Triangle) buffer.get(i)).fScore < score) {
				score = ((Triangle) buffer.get(i)).fScore;
				ci = i;
			}
		}

		Triangle t = (Triangle) buffer.get(ci);
		--size;
		if (ci < size) {
			buffer.set(ci, buffer.getLast());
		}
		buffer.removeLast();
		return t;
	}

	/**
	 * With ends set the goal is stored twice, so for start S, middle M, goal G pathNodes is [G, G,
	 * M, S]: funnel then handles M's entry portal, G's entry portal and finally the end point.
	 */
	public final void backtrack(Triangle t, boolean ends) {
		this.pathNodes.clear();
		if (ends) {
			this.pathNodes.append(t);
		}

		this.pathNodes.append(t);

		for (Triangle parent = t.parent; parent != null; parent = parent.parent) {
			this.pathNodes.append(parent);
		}
	}

	/**
	 * Straightens the corridor: apex starts at v0, each portal is next and cur from a triangle's
	 * entry edge, and the funnel narrows while portals stay inside it. When a portal crosses one
	 * side, that side's vertex becomes the new apex and the scan restarts after that side's index.
	 */
	public final void funnel(Vector2 v0, Vector2 v1, ObjVector buffer) {
		Vector2 apex = nextVector2().set(v0);
		boolean newEdge = true;
		int leftIndex = 0;
		int rightIndex = 0;

		Vector2 left = null;
		Vector2 right = null;
		
		for (int i = this.pathNodes.size() - 2; i >= 0; --i) {
			Triangle t = (Triangle) this.pathNodes.get(i);
			Vector2 next = null;
			Vector2 cur = null;
			
			// Index 0 is a degenerate portal at the end point, closing the funnel on v1.
			if (i > 0) {
				Vector2[] temp = t.vertices2;
				int edge = t.entryEdge;
				next = temp[edge];
				cur = temp[(edge + 1) % 3];
			} else {
				next = v1;
				cur = v1;
			}
			
			if (!newEdge) {
				if (this.cross(apex, left, cur) < 0.0F) {
					apex.set(left);
					newEdge = true;
					i = leftIndex;
				} else if (this.cross(apex, right, next) > 0.0F) {
					apex.set(right);
					newEdge = true;
					i = rightIndex;
				} else {
					if (left.x != next.x || left.y != next.y) {
						if (this.cross(apex, left, next) >= 0.0F) {
							left = next;
							leftIndex = i;
						}
					}
					if (right.x != cur.x || right.y != cur.y) {
						if (this.cross(apex, right, cur) <= 0.0F) {
							right = cur;
							rightIndex = i;
						}
					}
				}
			} else {
				// Portals touching the apex give no new corner; otherwise the apex is copied into
				// the path, so later apex moves do not change earlier corners.
				if ((apex.x == next.x && apex.y == next.y) || (apex.x == cur.x && apex.y == cur.y))
					continue;
				buffer.append(nextVector2().set(apex));
				newEdge = false;
				rightIndex = i;
				left = next;
				leftIndex = i;
				right = cur;
			}
		}
		
		buffer.append(nextVector2().set(v1));
	}

	// signed area of the triangle (b, a, p); tells on which side of b->a the point p lies
	public final float cross(Vector2 p, Vector2 a, Vector2 b) {
		// p = (0,1), a = (1,0), b = (0,0) gives 0·0 - 1·1 = -1.
		return (p.x - b.x) * (a.y - b.y) - (p.y - b.y) * (a.x - b.x);
	}
	
	/**
	 * Two-level height grid: world x and z plus the offsets give 64-unit cells, each cell maps
	 * through indices to a block of 64 heights, one per 8-unit sub-cell.
	 */
	public static class HeightMap {
		public short[] heightCache;
		public short[] indices;
		public int width;
		public int height;
		/**
		 * Offsets added to world coordinates before indexing.
		 */
		public int x;
		public int z;
		public int dataSize = 0;

		public HeightMap(DataInputStream data) {
			try {
				// Array lengths here are ints, unlike the short counts in the terrain header.
				int size = data.readInt();

				this.heightCache = new short[size];
				for (int i = 0; i < size; ++i) {
					this.heightCache[i] = data.readShort();
				}
				this.dataSize += this.heightCache.length * 2;

				size = data.readInt();
				this.indices = new short[size];
				for (int i = 0; i < size; ++i) {
					this.indices[i] = data.readShort();
				}
				this.dataSize += this.indices.length * 2;

				this.width = data.readShort();
				this.height = data.readShort();
				this.x = data.readShort();
				this.z = data.readShort();
			} catch (Throwable e) {
				// Lets the checked I/O error leave the constructor unchecked, so Terrain's catch
				// receives it.
				throw rethrow(e);
			}
		}

		public static int getDataSize(
				HeightMap h) {
			return h.dataSize;
		}

		/**
		 * Returns a stored height without interpolation, or 0 outside the grid. With offsets 0, x
		 * = 100, z = 30: mx = 1, mz = 0, subX = 36 >> 3 = 4, subZ = 3, so the block offset is 24 +
		 * 4 = 28. The int cast truncates toward zero, so values between -1 and 0 land in the first
		 * cell.
		 */
		public float sample(float x, float z) {
			int lx = (int) (x + this.x);
			int lz = (int) (z + this.z);
			int mx = lx >> 6;
			if (mx < 0 || mx >= this.width) {
				return 0.0F;
			}

			int mz = lz >> 6;
			if (mz < 0 || mz >= this.height) {
				return 0.0F;
			}

			int idx = this.indices[mz * this.width + mx] << 6;
			
			int subX = (lx & 63) >> 3;
			int subZ = (lz & 63) >> 3;
			idx = idx + (subZ << 3) + subX;
			return this.heightCache[idx];
		}

		// rethrows checked exceptions without declaring them
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	public static class Triangle {
		/**
		 * Maps entry + exit edge to an edge cost: entry 0 and exit 1 use edgeCosts[0], entry 0 and
		 * exit 2 edgeCosts[2], entry 1 and exit 2 edgeCosts[1].
		 */
		public static final int[] vertexOrder = new int[] { 0, 0, 2, 1 };
		/**
		 * Scratch vectors for containsPoint, shared by every triangle.
		 */
		public static Vector2[] tmpVertices2;
		
		public Vector3[] vertices3;
		public Vector2[] vertices2;
		public float[] edgeCosts;
		/**
		 * Per edge i, from vertex i to vertex i + 1: adjacent triangle index, negative at a mesh
		 * border.
		 */
		public short[] neighbors;
		/**
		 * crossEdge skips edges whose flag is negative; searchPath copies the value into a
		 * neighbour's entryEdge.
		 */
		public byte[] edgeFlags;
		/**
		 * Reference point read from the file; it is the start of crossEdge's segment and the
		 * origin of the A* heuristic.
		 */
		public Vector3 anchor3;
		public Vector2 anchor2;
		/**
		 * Per-search A* state, meaningful only while stamp equals the terrain's current stamp.
		 */
		public Triangle parent;
		public boolean inOpenList;
		public int stamp;
		public byte entryEdge;
		public float fScore;
		public float gScore;
		public float hScore;

		static {
			tmpVertices2 = new Vector2[3];
			for (int i = 0; i < Triangle.tmpVertices2.length; ++i) {
				Triangle.tmpVertices2[i] = new Vector2();
			}
		}

		/**
		 * Each vertex record holds three floats, an edge cost float, a neighbour short and a flag
		 * byte, 19 bytes; with the anchor's three floats a triangle takes 69 bytes.
		 */
		public Triangle(DataInputStream data) {
			try {
				this.vertices3 = new Vector3[3];
				this.vertices2 = new Vector2[3];
				this.edgeCosts = new float[3];
				this.neighbors = new short[3];
				this.edgeFlags = new byte[3];

				for (int i = 0; i < 3; ++i) {
					this.vertices3[i] = new Vector3(data.readFloat(), 
							data.readFloat(), data.readFloat());
					this.vertices2[i] = new Vector2(this.vertices3[i].x,
							this.vertices3[i].z);
					this.edgeCosts[i] = data.readFloat();
					this.neighbors[i] = data.readShort();
					this.edgeFlags[i] = data.readByte();
				}

				this.anchor3 = new Vector3(data.readFloat(), data.readFloat(),
						data.readFloat());
				this.anchor2 = new Vector2(this.anchor3.x, this.anchor3.z);
			} catch (Throwable e) {
				throw rethrow(e);
			}
		}

		public float getEdgeCost(int edge) {
			// The start triangle has entryEdge -1, so it uses the next edge as entry: exit 0 looks
			// up vertexOrder[1]. The result adds the parent's gScore, accumulating cost along the
			// path.
			int temp = this.entryEdge >= 0 ? this.entryEdge : (edge + 1) % 3;
			return this.gScore + this.edgeCosts[vertexOrder[temp + edge]];
		}

		/**
		 * Solves anchor + s·(p - anchor) = start + t·(end - start) with a 2×2 determinant; both
		 * parameters in [0, 1] means the segments cross. Returns the first crossing edge by index,
		 * or -1 when none crosses or the lines are parallel.
		 */
		public int crossEdge(float x, float z, Vector3 tmp) {
			Vector2 origin = this.anchor2;
			for (int i = 0; i < 3; ++i) {
				if (this.edgeFlags[i] >= 0) {
					Vector3 v0 = this.vertices3[(i + 1) % 3]; // end point
					Vector3 v1 = this.vertices3[i]; // start point
					float x0 = v0.x;
					float z0 = v0.z;
					float x1 = v1.x;
					float z1 = v1.z;
					// intersect the segment from the anchor to (x, z) with the edge
					float m00 = x - origin.x;
					float m10 = z1 - z0;
					float m01 = x1 - x0;
					float m11 = z - origin.y;
					float det = m00 * m10 - m01 * m11;
					if (det != 0.0F) {
						det = 1.0F / det;
						float ox = x1 - origin.x;
						float oz = z1 - origin.y;
						float s = (m10 * ox - m01 * oz) * det;
						if (!(s < 0.0F) && !(s > 1.0F)) {
							float t = (oz * m00 - ox * m11) * det;
							if (!(t < 0.0F) && !(t > 1.0F)) {
								float vx = origin.x + (x - origin.x) * s;
								float vz = z1 + (z0 - z1) * t;
								// Nudges the crossing 2 units toward the anchor on each axis, so
								// crossing (10, 5) with anchor (0, 0) gives (8, 3).
								float n = vx < origin.x ? 2 : -2;
								vx += n;
								n = vz < origin.y ? 2 : -2;
								vz += n;
								tmp.x = vx;
								tmp.y = 0;
								tmp.z = vz;
								return i;
							}
						}
					}
				}
			}
			return -1;
		}

		/**
		 * Barycentric test with edges counted as inside. Triangle (0,0), (1,0), (0,1) and point
		 * (0.25, 0.25): a = b = 0.25 and a + b = 0.5 ≤ 1, so the point is inside.
		 */
		public boolean containsPoint(float x, float z) {
			Vector2 vec1 = tmpVertices2[0].set(this.vertices2[2]).sub(
					this.vertices2[0]);
			Vector2 vec2 = tmpVertices2[1].set(this.vertices2[1]).sub(
					this.vertices2[0]);
			Vector2 u = tmpVertices2[2].set(x, z).sub(this.vertices2[0]);
			float v1v1 = vec1.dot(vec1);
			float v1v2 = vec1.dot(vec2);
			float v1u = vec1.dot(u);
			float v2v2 = vec2.dot(vec2);
			float v2u = vec2.dot(u);
			float denom = 1.0F / (v1v1 * v2v2 - v1v2 * v1v2);
			float a = (v2v2 * v1u - v1v2 * v2u) * denom;
			if (!(a < 0.0F) && !(a > 1.0F)) {
				float b = (v1v1 * v2u - v1v2 * v1u) * denom;
				if (!(b < 0.0F) && !(b > 1.0F)) {
					return a + b <= 1.0F;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		public float distanceTo(Ray ray) {
			// Projects the anchor onto the ray's line via the dot product and returns the squared
			// distance, which is enough for comparison; a negative projection still counts, so
			// points behind the origin are measured too.
			getScratchA().set(this.anchor3).sub(ray.origin);
			float t = ray.direction.dot(getScratchA());
			getScratchB().set(ray.direction).mul(t).add(ray.origin);
			getScratchB().sub(this.anchor3);
			return getScratchB().x * getScratchB().x + getScratchB().y * getScratchB().y
					+ getScratchB().z * getScratchB().z;
		}

		// rethrows checked exceptions without declaring them
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
