/*
 * Loads a mesh resource in two stages. The constructor reads bounds, per-batch tables, index data
 * and buffer sizes, and records where the vertex section starts; loadBuffers later reopens the
 * file, skips to that offset and uploads each vertex stream to a GPU buffer. get caches meshes in
 * VideoMemory by path, because equals and hashCode compare resourcePath, while preload parses a
 * mesh and queues it until flushPending registers it, with the queue guarded by its own lock.
 * drawBatches picks batches by material and visibility and passes each one to
 * RenderState.drawTexturedMesh. When the regular resource is absent, an outline variant holding
 * only indices is loaded and flagged loaded, which makes render, dispose and drawBatches return
 * early.
 */
package common;

import adapter.AdaIO;

import adapter.GlRenderer;

import core.Matrix4;
import core.NumVector;
import core.ObjQueue;
import core.Vector3;

import engine.EngineException;
import engine.GsMMC;
import engine.GsManager;
import engine.RenderState;
import engine.ShaderManager;
import engine.VideoMemory;

import math.LightSource;

import shader.ShaderDrawer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class MeshData implements MemoryG, RenderCallback {
	public Vector3 center;
	public float radius;
	/**
	 * Four ints per batch: the material index, two offsets that are scaled by 6 and by 3 where
	 * they are used, and a joint index passed to the visibility test.
	 */
	public int[] boneIndices;
	/**
	 * For each batch, a list of matrix slots; in writeBatch each byte selects a 12-float block of
	 * the matrix array.
	 */
	public byte[][] batches;
	public short[] indices;
	/**
	 * Optional (key, material) pairs that drawBatches searches by frame id.
	 */
	public short[] skinIndices;
	public int vertexBuffer;
	public int normalBuffer;
	public int uvBuffer;
	public int colorBuffer;
	public int weightBuffer;
	public int extraBuffer;
	public int indexBuffer;
	public int vao;
	public int stride;
	public String resourcePath;
	public boolean loaded;
	/**
	 * Byte size of the vertex data that is uploaded later, counted as four bytes per float.
	 */
	public int memory;
	/**
	 * Charged to GsMMC when the mesh is registered and released in dispose; while it is 0, render
	 * draws nothing.
	 */
	public int memoryBytes;
	public boolean hasSkin;
	public int lastUsedTick;
	/**
	 * Number of bytes read before the vertex section, so that loadBuffers can skip straight to it.
	 */
	public int dataOffset;
	/**
	 * Number of batches packed by the last writeBatch call; it is static and shared, so
	 * drawBatches reads it immediately after that call.
	 */
	public static int faceCount;
	public static ObjQueue pendingQueue;
	/**
	 * Scratch vectors reused by isVisible and shared by all instances.
	 */
	public static Vector3 tmpPosition;
	public static Vector3 tmpScale;

	public MeshData(String path) {
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(path)))) {
			Toolkit.logResource(path);
			int available = dis.available();
			short version = dis.readShort();

			if (version == 6) {
				throw new EngineException("format error");
			}

			this.center = new Vector3(dis.readFloat(), dis.readFloat(), dis.readFloat());
			this.radius = dis.readFloat();
			int boneCount = dis.readInt();
			// Each of the boneCount entries stores four ints followed by a length-prefixed byte
			// list.
			this.boneIndices = new int[boneCount * 4];
			this.batches = new byte[boneCount][];
			for (int n = 0; n < boneCount; n++) {
				int boneBase = n * 4;
				this.boneIndices[boneBase] = dis.readInt();
				this.boneIndices[boneBase + 1] = dis.readInt();
				this.boneIndices[boneBase + 2] = dis.readInt();
				this.boneIndices[boneBase + 3] = dis.readInt();
				short count = dis.readShort();
				byte[] bs = new byte[count];
				for (int n2 = 0; n2 < count; n2++) {
					bs[n2] = dis.readByte();
				}
				this.batches[n] = bs;
				// The byte lists count one unit per entry towards memoryBytes, and the int table
				// counts two units per int.
				this.memoryBytes += count;
			}
			this.memoryBytes += this.boneIndices.length * 2;
			int flags = dis.readInt();
			// The low 16 bits give the index count, and bit 24 (16777216) says that a skin table
			// follows; for example, flags 0x01000010 means 16 indices plus a skin table.
			int count = 65535 & flags;
			this.indices = new short[count];
			for (int n = 0; n < count; n++) {
				this.indices[n] = dis.readShort();
			}
			this.memoryBytes += count * 2;
			if ((flags & 16777216) > 0) {
				int skinCount = dis.readInt();
				this.skinIndices = new short[skinCount];
				for (int n = 0; n < skinCount; n++) {
					this.skinIndices[n] = dis.readShort();
				}
				this.memoryBytes += skinCount * 2;
			}
			// The header length is measured as the drop in available bytes; for example, 1000
			// bytes at the start and 640 left at this point make dataOffset 360.
			this.dataOffset = available - dis.available();
			// Size of the vertex data that loadBuffers uploads later
			int floatCount = 0;
			floatCount += dis.readInt() * 3;
			int uvCount = dis.readInt();
			this.stride = dis.readInt();
			// The second count is multiplied by stride*2, which matches the layout that
			// loadBuffers reads for its second stream.
			floatCount += uvCount * this.stride * 2;
			floatCount += dis.readInt() * 3;
			floatCount += dis.readInt() * 4;
			floatCount += dis.readInt() * 4;
			int extraCount = dis.readInt();
			floatCount += extraCount * 4;
			// A mesh has skin data exactly when the stream that loadBuffers scales by hundredths
			// is non-empty.
			this.hasSkin = extraCount > 0;
			floatCount += dis.readInt() * 3;
			this.memory = floatCount * 4;
			dis.close();
			this.resourcePath = path;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new EngineException("Don't load mesh " + path);
		}
	}

	/**
	 * Reads the outline variant. Per-batch records are skipped (16 bytes plus a length-prefixed
	 * byte list), only the indices are kept, and both memory sizes come straight from the file.
	 * loaded=true makes this mesh skip GPU upload and drawing.
	 */
	public MeshData(String path, boolean outline) {
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(path)))) {
			if (dis.readShort() == 6) {
				throw new EngineException("format error");
			}
			this.center = new Vector3(dis.readFloat(), dis.readFloat(), dis.readFloat());
			this.radius = dis.readFloat();
			int vertexCount = dis.readInt();
			for (int n = 0; n < vertexCount; n++) {
				dis.skipBytes(16);
				int length = dis.readShort();
				dis.skipBytes(length);
			}
			this.indices = new short[dis.readShort()];
			for (int n = 0; n < this.indices.length; n++) {
				this.indices[n] = dis.readShort();
			}
			dis.readBoolean();
			this.memoryBytes = dis.readInt();
			this.memory = dis.readInt();
			this.loaded = true;
			dis.close();
			Toolkit.loadResource(path);
			this.resourcePath = path;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new EngineException("Don't load mesh outline " + path);
		}
	}

	/**
	 * Looks up the cache first. On a miss it loads the full format when AdaIO reports the resource
	 * exists and the outline format otherwise, then registers the mesh and charges memoryBytes.
	 * Every call stamps the current frame tick, so isDiscardable keeps the mesh for the current
	 * frame.
	 */
	public static MeshData get(String path) {
		MeshData ms = (MeshData) VideoMemory.touch(path);
		if (ms == null) {
			if (AdaIO.resourceIsExist(path, false)) {
				ms = new MeshData(path);
			} else {
				ms = new MeshData(path, true);
			}

			VideoMemory.track(ms);
			GsMMC.applyMemory(ms.memoryBytes);
		}

		ms.lastUsedTick = GsManager.getFrameTick();
		return ms;
	}

	/**
	 * Parses the file immediately but defers registration; the mesh stays out of VideoMemory until
	 * flushPending runs.
	 */
	public static void preload(String path) {
		MeshData ms = new MeshData(path);
		synchronized (pendingQueue) {
			pendingQueue.appendLast(ms);
		}
	}

	public static void flushPending() {
		synchronized (pendingQueue) {
			while (pendingQueue.size() > 0) {
				MeshData ms = (MeshData) pendingQueue.removeFirst();
				// Anything VideoMemory holds under the same path is evicted first, so the newly
				// parsed mesh takes its place.
				VideoMemory.evictObject(ms.resourcePath);
				VideoMemory.track(ms);
				GsMMC.applyMemory(ms.memoryBytes);
				ms.lastUsedTick = GsManager.getFrameTick();
			}
		}
	}

	public static void clearPending() {
		synchronized (pendingQueue) {
			pendingQueue.clear();
		}
	}

	@Override
	public int getMemory() {
		return this.memory;
	}

	@Override
	public boolean equals(Object obj) {
		// Matches a path string or another mesh by path.
		if (obj instanceof String) {
			String path = (String) obj;
			return this.resourcePath.equals(path);
		}
		if (obj instanceof MeshData) {
			String path = ((MeshData) obj).resourcePath;
			return this.resourcePath.equals(path);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashing the path keeps this consistent with equals; both rely on resourcePath, which
		// each constructor sets only after reading succeeds.
		return this.resourcePath.hashCode();
	}

	public NumVector getJointPose(int idx) {
		// The index data must hold enough 8-short blocks for idx; for example, idx 3 needs at
		// least 24 shorts.
		if (this.indices.length < idx * 8) {
			return Actor.emptyVector;
		}
		return Actor.findShortBlock(this.indices, idx, 7);
	}

	@Override
	public void dispose() {
		// Only the memory accounting is released here; GPU objects are freed by
		// dispose(GlRenderer).
		GsMMC.freeMemory(this.memoryBytes);
		this.memoryBytes = (this.memory = 0);
	}

	@Override
	public void dispose(GlRenderer d) {
		if (this.loaded) {
			return;
		}
		// The array holds seven buffer names followed by the vao at position 7: the vertex-array
		// call starts at that offset, and the buffer call takes the first seven entries.
		int[] ids = { this.vertexBuffer, this.uvBuffer, this.colorBuffer, this.normalBuffer, this.extraBuffer,
				this.indexBuffer, this.weightBuffer, this.vao };
		d.deleteVertexArrays(1, ids, 7);
		d.deleteBuffers(7, ids, 0);
		this.weightBuffer = 0;
		this.vao = 0;
		this.indexBuffer = 0;
		this.extraBuffer = 0;
		this.normalBuffer = 0;
		this.colorBuffer = 0;
		this.uvBuffer = 0;
		this.vertexBuffer = 0;
		// The batch tables are dropped as well, so drawBatches and writeBatch must not run on this
		// mesh afterwards.
		this.boneIndices = null;
		this.batches = null;
	}

	public final int uploadBuffer(GlRenderer d) {
		// 34962 is GL_ARRAY_BUFFER. The data comes from the shared VideoMemory.buffer, which each
		// stream fills and flips before calling this method.
		return Toolkit.buildBuffer(d, 34962, VideoMemory.buffer);
	}

	/**
	 * Reopens the resource, skips the header measured by the constructor, and decodes each stream
	 * into the shared VideoMemory.buffer, creating one GPU buffer for each non-empty stream. Each
	 * stream is cleared, filled and flipped in file order, so the reads must stay in this
	 * sequence.
	 */
	public final void loadBuffers(GlRenderer d) {
		RenderState.markResourceUploaded();
		try (DataInputStream dis = new DataInputStream(
				new BufferedInputStream(AdaIO.getResourceContent(this.resourcePath)))) {
			dis.skipBytes(this.dataOffset);
			ByteBuffer bb = VideoMemory.buffer;
			int vertexCount = dis.readInt();
			int normalCount = dis.readInt();
			int normalElem = dis.readInt();
			int uvCount = dis.readInt();
			int colorCount = dis.readInt();
			int weightCount = dis.readInt();
			int extraCount = dis.readInt();
			int indexCount = dis.readInt();
			float[] baseCoord = new float[3];
			float[] mulCoord = new float[3];
			for (int n = 0; n < 3; n++) {
				baseCoord[n] = dis.readFloat();
				mulCoord[n] = dis.readFloat();
			}
			((Buffer) bb).clear();
			for (int n = 0; n < vertexCount; n++) {
				for (int j = 0; j < 3; j++) {
					// Positions are quantized: each short is multiplied by mulCoord and offset by
					// baseCoord on its axis; for example, base 1.0, scale 0.5 and a short of 4
					// give 3.0.
					bb.putFloat(baseCoord[j] + mulCoord[j] * dis.readShort());
				}
			}
			((Buffer) bb).flip();
			if (vertexCount > 0) {
				this.vertexBuffer = this.uploadBuffer(d);
			}
			float[] uvBase = new float[2];
			float[] uvMul = new float[2];
			for (int n = 0; n < 2; n++) {
				uvBase[n] = dis.readFloat();
				uvMul[n] = dis.readFloat();
			}
			((Buffer) bb).clear();
			// This stream uses the second base and scale pair and holds normalElem pairs per
			// entry.
			for (int n = 0; n < normalCount; n++) {
				for (int j = 0; j < normalElem; j++) {
					for (int k = 0; k < 2; k++) {
						bb.putFloat(uvBase[k] + uvMul[k] * dis.readShort());
					}
				}
			}
			((Buffer) bb).flip();
			if (normalCount > 0) {
				this.normalBuffer = this.uploadBuffer(d);
			}
			((Buffer) bb).clear();
			for (int n = 0; n < uvCount; n++) {
				for (int j = 0; j < 3; j++) {
					// 0.007874016 is 1/127, which maps a signed byte into about -1 to 1; a byte of
					// 127 gives 1.0.
					bb.putFloat((float) dis.readByte() * 0.007874016f);
				}
			}
			((Buffer) bb).flip();
			if (uvCount > 0) {
				this.uvBuffer = this.uploadBuffer(d);
			}
			((Buffer) bb).clear();
			for (int n = 0; n < colorCount; n++) {
				for (int j = 0; j < 4; j++) {
					bb.putFloat((float) dis.readByte() * 0.007874016f);
				}
			}
			((Buffer) bb).flip();
			if (colorCount > 0) {
				this.colorBuffer = this.uploadBuffer(d);
			}
			((Buffer) bb).clear();
			for (int n = 0; n < weightCount; n++) {
				for (int j = 0; j < 4; j++) {
					// 0.003921569 is 1/255, which turns unsigned bytes into weights from 0 to 1; a
					// byte of 255 gives 1.0.
					bb.putFloat((float) dis.readUnsignedByte() * 0.003921569f);
				}
			}
			((Buffer) bb).flip();
			if (weightCount > 0) {
				this.weightBuffer = this.uploadBuffer(d);
			}
			int n3 = extraCount * 4;
			((Buffer) bb).clear();
			for (int n = 0; n < n3; n++) {
				float f = (float) dis.readByte();
				// Odd positions are scaled by 0.01, so the bytes 3 and 50 become 3.0 and 0.5.
				if ((n & 1) == 1) {
					f *= 0.01f;
				}
				bb.putFloat(f);
			}
			((Buffer) bb).flip();
			if (extraCount > 0) {
				this.extraBuffer = this.uploadBuffer(d);
			}
			int n4 = indexCount * 3;
			((Buffer) bb).clear();
			for (int n = 0; n < n4; n++) {
				// Indices stay as shorts, three per counted entry.
				bb.putShort(dis.readShort());
			}
			((Buffer) bb).flip();
			if (indexCount > 0) {
				this.indexBuffer = this.uploadBuffer(d);
			}
			// Without vertex array objects no vao is built, and vao stays 0.
			if (GlRenderer.hasVertexArrayObject) {
				this.bindBuffers(d);
			}
			ShaderManager.getShaderDevice().resetBindings();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new EngineException("Don't load mesh " + this.resourcePath);
		}
	}

	@Override
	public boolean isDiscardable() {
		// A mesh last stamped in an earlier frame is discardable; get and flushPending refresh the
		// stamp.
		return this.lastUsedTick < GsManager.getFrameTick();
	}

	/**
	 * Records the attribute layout in a new vao: attribute 0 is position (3 floats), attribute 1
	 * is the second stream (stride*2 floats), and attributes 2 to 5 are set only when their
	 * buffers exist. 34963 is GL_ELEMENT_ARRAY_BUFFER and 5126 is GL_FLOAT.
	 */
	public final void bindBuffers(GlRenderer d) {
		int[] ids = new int[1];
		d.genVertexArrays(1, ids, 0);
		this.vao = ids[0];
		d.noOp(this.vao);
		d.bindBuffer(34962, this.vertexBuffer);
		d.enableVertexAttribArray(0);
		d.vertexAttribPointer(0, 3, 5126, false, 0, 0);
		d.bindBuffer(34962, this.normalBuffer);
		d.enableVertexAttribArray(1);
		d.vertexAttribPointer(1, this.stride * 2, 5126, false, 0, 0);
		d.bindBuffer(34963, this.indexBuffer);
		if (this.uvBuffer != 0) {
			d.bindBuffer(34962, this.uvBuffer);
			d.enableVertexAttribArray(2);
			d.vertexAttribPointer(2, 3, 5126, false, 0, 0);
		}
		if (this.colorBuffer != 0) {
			d.bindBuffer(34962, this.colorBuffer);
			d.enableVertexAttribArray(3);
			d.vertexAttribPointer(3, 4, 5126, false, 0, 0);
		}
		if (this.weightBuffer != 0) {
			d.bindBuffer(34962, this.weightBuffer);
			d.enableVertexAttribArray(4);
			d.vertexAttribPointer(4, 4, 5126, false, 0, 0);
		}
		if (this.extraBuffer != 0) {
			d.bindBuffer(34962, this.extraBuffer);
			d.enableVertexAttribArray(5);
			d.vertexAttribPointer(5, 4, 5126, false, 0, 0);
		}

		d.noOp(0);
	}

	@Override
	public void render(GlRenderer d) {
		if (this.loaded) {
			return;
		}
		// The vertex streams are uploaded lazily on the first render.
		if (this.vertexBuffer == 0) {
			this.loadBuffers(d);
		}
	}

	public void updateBounds(float[] mtx, short[] idx) {
		// Acts only at quality 0 while depth is locked.
		if (GsManager.getQuality() > 0) {
			return;
		}
		if (!RenderState.lockDepth) {
			return;
		}
		if (mtx == null) {
			int modelCount = this.boneIndices.length / 4;
			// Without a matrix, the index data must hold more 8-short boxes than there are
			// batches; for example, 3 batches need at least 32 shorts.
			if (!((idx.length / 8 > modelCount))) {
				return;
			}
		} else {
			if (idx.length < 8) {
				return;
			}
		}
		// A ground shadow sized by the larger horizontal half extent of the first box.
		RenderState.getVm().getContext().applyScale((float) Math.max(idx[5], idx[7]));
	}

	/**
	 * With a matrix, or with no joint, the bounding sphere is tested under the current MVP, its
	 * radius scaled by the largest axis scale (radius 2 with scales 1, 3 and 2 gives 6), and a
	 * near-zero scale on any axis culls the mesh. Otherwise, the joint's pose block is passed to
	 * LightSource.
	 */
	public boolean isVisible(float[] mtx, int jointIdx) {
		if (mtx != null || jointIdx < 0) {
			Matrix4 mvp = RenderState.currentMvp();
			mvp.getScale(tmpScale);
			if (tmpScale.x < 1.0E-4f || tmpScale.y < 1.0E-4f || tmpScale.z < 1.0E-4f) {
				return false;
			}
			mvp.transform(tmpPosition.set(this.center));
			float maxScale = Math.max(Math.max(tmpScale.x, tmpScale.y), tmpScale.z);
			return RenderState.testBoundsSphere(tmpPosition, this.radius * maxScale);
		}
		return LightSource.testVisible(this.getJointPose(jointIdx));
	}

	/**
	 * Packs a run of consecutive batches that share batch n's material index: first a count, then
	 * for each batch its two scaled offsets, its slot count and 12 floats per referenced matrix.
	 * For materials [2,2,5] and n=0, the run covers two batches and faceCount becomes 2. Returns
	 * the buffer position where the run starts.
	 */
	public final int writeBatch(float[] mtx, int n) {
		int modelCount = this.boneIndices[n * 4];
		int modelBatchCount = this.boneIndices.length / 4;
		int bytesNeeded = 8;
		int end;
		for (end = n; end < modelBatchCount; end++) {
			bytesNeeded += this.batches[end].length * 12 + 3;
			if (modelCount != this.boneIndices[end * 4]) {
				break;
			}
		}

		FloatBuffer fb = RenderState.getFloatBuffer(bytesNeeded);
		int handle = fb.position();
		fb.put(faceCount = end - n);
		for (; n < end; n++) {
			int base = n * 4;
			byte[] bs = this.batches[n];
			fb.put(this.boneIndices[base + 1] * 6);
			fb.put(this.boneIndices[base + 2] * 3);
			fb.put(bs.length);
			for (int n2 = 0; n2 < bs.length; n2++) {
				// Each byte is an unsigned slot number; slot 3 copies mtx[36..47].
				fb.put(mtx, (bs[n2] & 255) * 12, 12);
			}
		}

		return handle;
	}

	public short[] getIndexData() {
		return this.indices;
	}

	public short[] getSkinIndices() {
		return this.skinIndices;
	}

	public void drawBatches(int frameId, float[] mtx, MaterialDef[] mats, float frameTime) {
		if (this.loaded) {
			return;
		}
		// An empty matrix array means there is nothing to draw, while null means batches are drawn
		// without packed matrices.
		if (mtx != null && mtx.length == 0) {
			return;
		}
		int modelBatchCount = this.boneIndices.length / 4;
		LightSource.commit(this);
		short skipMat = 0;
		if (this.skinIndices != null) {
			// Pairs are (key, material) sorted by key; the result is the material of the last pair
			// whose key is at most frameId. For example, pairs (0,5),(10,7) with frameId=4 give 5.
			// The first key must not exceed frameId.
			int n2 = 0;
			while (n2 < this.skinIndices.length) {
				short s = this.skinIndices[n2];
				if (s < frameId) {
					n2 += 2;
					continue;
				}
				if (s == frameId) {
					n2 += 2;
					break;
				}
				break;
			}

			skipMat = this.skinIndices[n2 - 1];
		}

		// With skin pairs, only batches whose material index equals the chosen one are drawn,
		// using mats[0], and the loop stops after the first batch it draws or culls. Without skin
		// pairs, every visible batch is drawn with its own material.
		for (int n3 = 0; n3 < modelBatchCount; n3++) {
			int base = n3 * 4;
			int matIdx = this.boneIndices[base];
			if (this.skinIndices != null) {
				if (matIdx != skipMat) {
					continue;
				}
				matIdx = 0;
			}
			MaterialDef mat = mats[matIdx];
			// The visibility test applies only when there is no matrix array and the material is
			// not of type 3.
			if (mat.type != 3 && mtx == null && !this.isVisible(mtx, this.boneIndices[base + 3])) {
				if (this.skinIndices == null) {
					continue;
				}
				break;
			}

			RenderState.setLodScale(mat.height);
			RenderState.drawTexturedMesh(this, n3, (mtx != null) ? this.writeBatch(mtx, n3) : -1, mat, frameTime);
			if (mtx != null) {
				// Skips past the batches that writeBatch has already packed into this run.
				n3 += faceCount - 1;
			}

			if (this.skinIndices == null) {
				continue;
			}
			break;
		}
		RenderState.setLodScale(0);
	}

	/**
	 * Resolves the material's textures into an EffectObj from EffectObj.obtain and copies this
	 * mesh's GPU handles and batch offsets into it; returns null when a texture yields 0. Types 1
	 * and 2 add a context texture in slot 5 only when active, and type 4 always adds the post
	 * image.
	 */
	public final EffectObj buildRenderCall(GlRenderer g, FloatBuffer faceData, int batch, int batchHandle, MaterialDef material,
			float frameTime, boolean active) {
		int base = batch * 4;
		int n4 = this.boneIndices[base + 1] * 6;
		int n5 = this.boneIndices[base + 2] * 3;

		EffectObj rs = EffectObj.obtain();
		material.resolveTextures(g, rs);
		if (!rs.visible) {
			return null;
		}
		switch (material.type) {
		case 1:
			if (active) {
				rs.indices[5] = ShaderManager.getContext().texture.handleEvent(g);
			}
			break;

		case 2:
			if (active) {
				rs.indices[5] = ShaderManager.getContext().secondaryTexture.handleEvent(g);
			}
			break;

		case 4:
			rs.indices[5] = RenderState.post2Image.handleEvent(g);
		}

		rs.vertexBuf = faceData;
		rs.life = batchHandle;
		rs.target = material;
		rs.frame = this.vertexBuffer;
		rs.frameCount = this.normalBuffer;
		rs.blendMode = this.stride;
		rs.startFrame = this.uvBuffer;
		rs.endFrame = this.colorBuffer;
		rs.loopCount = this.weightBuffer;
		rs.delay = this.extraBuffer;
		rs.layer = this.indexBuffer;
		rs.elapsed = this.vao;
		rs.order = n5;
		rs.height = n4;
		rs.speed = frameTime;
		// Without packed batch data (handle -1), the extra buffer is left out of the call.
		if (batchHandle < 0) {
			rs.delay = 0;
		}

		return rs;
	}

	/**
	 * Draws nothing for passes 1 and 2 without an active shader, for a mesh whose memory dispose
	 * has released, or when the current colour's alpha is below 0.01. Pass 1 uses the depth
	 * shader, pass 2 the emissive geometry shader, and any other pass the full multi-pass draw
	 * with fade and pattern settings.
	 */
	public void render(GlRenderer g, FloatBuffer faceData, int batch, int batchHandle, MaterialDef material, float frameTime, float fadeTime,
			boolean active, int pass, int patternId) {
		if (ShaderManager.getActiveShader() < 1 && (pass == 2 || pass == 1)) {
			return;
		}
		if (this.memoryBytes == 0 || this.memory == 0) {
			return;
		}
		if (g.getColor()[3] < 0.01f) {
			return;
		}
		if (this.vertexBuffer == 0) {
			this.loadBuffers(g);
		}
		EffectObj program = this.buildRenderCall(g, faceData, batch, batchHandle, material, frameTime, active);
		if (program == null) {
			return;
		}
		ShaderDrawer sd = ShaderManager.getShaderDevice();
		try {
			switch (pass) {
			case 1:
				sd.useProgram(g, sd.loadShaderIdFull(g, "depth", program));
				sd.drawMaterial(g, program);
				break;

			case 2:
				sd.useProgram(g, sd.loadShaderIdFull(g, "geometry_emissive", program));
				sd.drawMaterial(g, program);
				break;

			default:
				program.active = active;
				program.fadeTime = fadeTime;
				program.patternId = patternId;
				sd.drawPasses(g, program);
			}

		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new EngineException("Mesh render error " + this.resourcePath);
		}
	}

	static {
		pendingQueue = new ObjQueue();
		tmpPosition = new Vector3();
		tmpScale = new Vector3();
	}
}
