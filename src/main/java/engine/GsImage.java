/*
 * Loads a packed image resource, uploads its pixels and quads to the GPU on demand, and draws
 * single frames or nested frame sequences. A full resource holds a header with vertex, frame and
 * sub-frame float tables, followed by a length-prefixed gzip pixel block. An outline resource
 * holds only short-valued frame tables and is marked by loaded. load and flushPending register
 * images in the VideoMemory LRU queue and hand their memoryHandle to GsMMC. Drawing then lazily
 * calls upload (loadPixels into the shared VideoMemory.buffer, then createTexture) and
 * uploadVertices; dispose releases the accounted memory and dispose(renderer) later deletes the GL
 * objects.
 */
package engine;

import common.EffectObj;
import common.MemoryG;

import core.ObjQueue;

import shader.ShaderDrawer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public final class GsImage implements MemoryG, common.EventHandler
{
	/**
	 * Images built by preload wait here until flushPending registers them; both sides lock on this
	 * queue.
	 */
	public static ObjQueue pendingImages = new ObjQueue();
	/**
	 * Set by chooseFormat. Index 0 picks the size rule in estimateMemory, index 1 is the
	 * compressed format used with alpha and index 2 the one used without; until chooseFormat runs,
	 * all three are 0.
	 */
	public static int[] formatCodes = new int[3];
	/**
	 * Staging area for uploadVertices. Each vertex entry takes 64 bytes, so at most 256 entries
	 * fit.
	 */
	public static ByteBuffer uploadBuffer = common.Toolkit.getNativeBuffer(16384);
	/**
	 * Chunk buffer that loadPixels inflates into before copying into VideoMemory.buffer.
	 */
	public static byte[] copyBuffer = new byte[16384];
	/**
	 * Scratch for generated GL ids; callers read element 0 right after generating, before another
	 * call reuses it.
	 */
	public static int[] tempIds = new int[2];

	public int textureId;
	public int vertexBufferId;
	public int vertexArrayId;
	/**
	 * Frame tick of the last load or flush; isDiscardable keeps the image until the tick moves
	 * past it.
	 */
	public int lastUsedFrame;
	public boolean compressed;
	public boolean mipmapped;
	public boolean clampEdges;
	public boolean hasAlpha;
	public int memoryHandle;
	public float[] vertexData;
	public float[] frameData;
	public float[] subFrameData;
	public int memorySize;
	public int width;
	public int height;
	/**
	 * Byte length of a full resource's header, so loadPixels can skip straight to the pixel block.
	 */
	public int headerOffset;
	public String path;
	/**
	 * True only for images built by the outline constructor; the frame accessors switch their
	 * table layout on it.
	 */
	public boolean loaded;

	// Reads an outline file that only carries frame rectangles, without pixel data
	public GsImage(String path, boolean outline)
	{
		try (DataInputStream stream = new DataInputStream(new BufferedInputStream(adapter.AdaIO.getResourceContent(path))))
		{
			compressed = stream.readBoolean();
			hasAlpha = stream.readBoolean();
			// Counts are stored as shorts and values are widened to float; for example, a stored 3
			// gives 12 vertex floats, and a frame count of 3 gives 6 frame floats.
			int vertexFloats = stream.readShort() * 4;
			int frameFloats = stream.readShort() * 2;
			vertexData = new float[vertexFloats];
			for (int i = 0; i < vertexFloats; i++)
				vertexData[i] = stream.readShort();
			frameData = new float[frameFloats];
			for (int i = 0; i < frameFloats; i++)
				frameData[i] = stream.readShort();
			width = stream.readShort();
			height = stream.readShort();
			memoryHandle = stream.readInt();
			memorySize = stream.readInt();
			// Marks the outline layout. render and handleEvent skip uploading for it, and
			// dispose(renderer) returns at once.
			loaded = true;
			common.Toolkit.loadResource(path);
			this.path = path;
		}
		catch (Exception error)
		{
			error.printStackTrace(System.out);
			// Any read failure is printed and rethrown as EngineException, so no partly read image
			// is returned.
			throw new EngineException("Don't load image outline " + path);
		}
	}

	public static GsImage load(String path)
	{
		// touch returns the cached image for this path and moves it to the front, or null when
		// none is cached.
		GsImage image = (GsImage)engine.VideoMemory.touch(path);
		if (image == null)
		{
			// Prefers the full resource; when it is missing, the outline form with the same path
			// is read instead.
			if (adapter.AdaIO.resourceIsExist(path, false))
				image = new GsImage(path);
			else
				image = new GsImage(path, true);
			// track reserves getMemory bytes, evicting older images if needed, before GsMMC is
			// given the handle.
			engine.VideoMemory.track(image);
			engine.GsMMC.applyMemory(image.memoryHandle);
		}
		// Stamping the current tick keeps the image from being evicted during this frame.
		image.lastUsedFrame = engine.GsManager.getFrameTick();
		return image;
	}

	public static void flushPending()
	{
		synchronized (pendingImages)
		{
			while (pendingImages.size() > 0)
			{
				GsImage image = (GsImage)pendingImages.removeFirst();
				// A cached image with the same path is freed first, so the fresh one replaces it
				// instead of sitting beside it.
				engine.VideoMemory.evictObject(image.path);
				engine.VideoMemory.track(image);
				engine.GsMMC.applyMemory(image.memoryHandle);
				image.lastUsedFrame = engine.GsManager.getFrameTick();
			}
		}
	}

	public static void clearPending()
	{
		synchronized (pendingImages)
		{
			pendingImages.clear();
		}
	}

	public final void upload(adapter.GlRenderer renderer)
	{
		// Pixels must be in the shared buffer before createTexture reads from it.
		engine.RenderState.markResourceUploaded();
		loadPixels();
		textureId = createTexture(renderer);
	}

	@Override
	public void dispose(adapter.GlRenderer renderer)
	{
		if (loaded)
			return;
		renderer.deleteTextures(1, new int[] { textureId }, 0);
		// The same array feeds both deletes: the vertex array id is read at offset 1 and the
		// buffer id at offset 0.
		int[] buffers = { vertexBufferId, vertexArrayId };
		renderer.deleteVertexArrays(1, buffers, 1);
		renderer.deleteBuffers(1, buffers, 0);
		textureId = 0;
		vertexBufferId = 0;
		vertexData = null;
		frameData = null;
		subFrameData = null;
	}

	public final int createTexture(adapter.GlRenderer renderer)
	{
		// Both wrap parameters get the mode picked by clampEdges, and both filter parameters get
		// the same value.
		int wrapMode = clampEdges ? 33071 : 10497;
		renderer.genTextures(1, tempIds, 0);
		// The previous binding is kept and restored at the end, so the caller's bound texture is
		// unchanged.
		int previous = renderer.bindTexture(3553, tempIds[0]);
		renderer.texParameterf(3553, 10241, 9729.0f);
		renderer.texParameterf(3553, 10240, 9729.0f);
		renderer.texParameterf(3553, 10242, wrapMode);
		renderer.texParameterf(3553, 10243, wrapMode);
		if (compressed)
		{
			// The data size comes from estimateMemory, which returns -1 for an unknown size code.
			// The format is formatCodes[1] with alpha or formatCodes[2] without.
			renderer.compressedTexImage2D(
				3553,
				0,
				formatCodes[hasAlpha ? 1 : 2],
				width,
				height,
				0,
				estimateMemory(),
				engine.VideoMemory.buffer);
		}
		else
		{
			// The same format serves as internal and source layout, matching the 4 or 3 bytes per
			// pixel counted into memorySize.
			int format = hasAlpha ? 6408 : 6407;
			renderer.texImage2D(
				3553,
				0,
				format,
				width,
				height,
				0,
				format,
				5121,
				engine.VideoMemory.buffer);
		}
		if (mipmapped)
			renderer.generateMipmap(3553);
		renderer.bindTexture(3553, previous);
		return tempIds[0];
	}

	@Override
	public boolean equals(Object value)
	{
		// A String equals the image carrying that path, so a bare path can serve as a lookup key;
		// hashCode likewise uses only the path.
		if (value instanceof String)
		{
			String other = (String)value;
			return path.equals(other);
		}
		if (value instanceof GsImage)
		{
			String other = ((GsImage)value).path;
			return path.equals(other);
		}
		return false;
	}

	public int getHeight()
	{
		return height;
	}

	public int getWidth()
	{
		return width;
	}

	@Override
	public int getMemory()
	{
		return memorySize;
	}

	public final int estimateMemory()
	{
		// For a 256x256 image, code 0 gives 65536 bytes with alpha and 32768 without. Code 1
		// counts 16-byte blocks of 4 or 5 pixels: 64*64*16 = 65536 with alpha and 52*52*16 = 43264
		// without.
		switch (formatCodes[0])
		{
			case 0:
				return width * height / (hasAlpha ? 1 : 2);
			case 1:
				float scale = hasAlpha ? 4.0f : 5.0f;
				return (int)Math.ceil(width / scale) * (int)Math.ceil(height / scale) * 16;
			default:
				return -1;
		}
	}

	@Override
	public int hashCode()
	{
		return path.hashCode();
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	@Override
	public boolean isDiscardable()
	{
		// An image used in the current frame tick is never discardable.
		return lastUsedFrame < engine.GsManager.getFrameTick();
	}

	public final void loadPixels()
	{
		try (DataInputStream stream = new DataInputStream(adapter.AdaIO.getResourceContent(path)))
		{
			// headerOffset skips the tables; the next int is the inflated byte count. Clearing
			// first leaves only this image in the shared buffer, and the flip afterwards readies
			// it for createTexture.
			stream.skipBytes(headerOffset);
			((Buffer)engine.VideoMemory.buffer).clear();
			int remaining = stream.readInt();
			// Reading stops once that count is reached or the gzip stream ends; a count of 0 asks
			// for zero bytes and ends on the first read.
			int chunkSize = Math.min(copyBuffer.length, remaining);
			GZIPInputStream gzip = new GZIPInputStream(stream);
			while (true)
			{
				int read = gzip.read(copyBuffer, 0, chunkSize);
				if (read <= 0)
					break;
				engine.VideoMemory.buffer.put(copyBuffer, 0, read);
				remaining -= read;
				chunkSize = Math.min(copyBuffer.length, remaining);
				if (remaining < 1)
					break;
			}
			gzip.close();
			((Buffer)engine.VideoMemory.buffer).flip();
		}
		catch (Exception error)
		{
			error.printStackTrace(System.out);
			throw new EngineException("Don't load image " + path);
		}
	}

	public static void chooseFormat(String value)
	{
		// Any value other than "astc" selects size code 0 and its two formats.
		if (value.equals("astc"))
		{
			formatCodes[1] = 37808;
			formatCodes[2] = 37810;
			formatCodes[0] = 1;
		}
		else
		{
			formatCodes[1] = 37496;
			formatCodes[2] = 37492;
			formatCodes[0] = 0;
		}
	}

	public int getFrameCount()
	{
		// Full images keep 6 floats per frame in vertexData, outlines 4.
		if (!loaded)
			return vertexData.length / 6;
		return vertexData.length / 4;
	}

	public float getFrameX(int frame)
	{
		// Full images read element 3 of a 6-float frame entry, while outlines read element 0 of a
		// 2-float pair.
		if (!loaded)
			return frameData[frame * 6 + 3];
		return frameData[frame * 2];
	}

	public static void preload(String path)
	{
		// Parsing happens immediately on the calling thread; registration waits for flushPending.
		GsImage image = new GsImage(path);
		synchronized (pendingImages)
		{
			pendingImages.appendLast(image);
		}
	}

	public final int createVao(adapter.GlRenderer renderer, int bufferId)
	{
		renderer.genVertexArrays(1, tempIds, 0);
		renderer.noOp(tempIds[0]);
		renderer.bindBuffer(34962, bufferId);
		renderer.enableVertexAttribArray(0);
		// Attribute 0 takes 4 floats per vertex with stride 0, matching the 16-byte vertices
		// written by uploadVertices.
		renderer.vertexAttribPointer(0, 4, 5126, false, 0, 0);
		renderer.noOp(0);
		return tempIds[0];
	}

	public final void uploadVertices(adapter.GlRenderer renderer)
	{
		// Returns once dispose(renderer) has dropped the tables.
		if (vertexData == null || frameData == null)
			return;
		ByteBuffer buffer = uploadBuffer;
		((Buffer)buffer).clear();
		// Each 6-float entry becomes four 4-float vertices. Each vertex pairs (0,0), (0,v), (u,v)
		// or (u,0) with the corner (x0,y0), (x0,y1), (x1,y1) or (x1,y0), in that order.
		for (int i = 0; i < vertexData.length; i += 6)
		{
			float x0 = vertexData[i];
			float y0 = vertexData[i + 1];
			float x1 = vertexData[i + 2];
			float y1 = vertexData[i + 3];
			float u = vertexData[i + 4];
			float v = vertexData[i + 5];
			buffer.putFloat(0.0f);
			buffer.putFloat(0.0f);
			buffer.putFloat(x0);
			buffer.putFloat(y0);
			buffer.putFloat(0.0f);
			buffer.putFloat(v);
			buffer.putFloat(x0);
			buffer.putFloat(y1);
			buffer.putFloat(u);
			buffer.putFloat(v);
			buffer.putFloat(x1);
			buffer.putFloat(y1);
			buffer.putFloat(u);
			buffer.putFloat(0.0f);
			buffer.putFloat(x1);
			buffer.putFloat(y0);
		}
		((Buffer)buffer).flip();
		vertexBufferId = common.Toolkit.buildBuffer(renderer, 34962, buffer);
		// A vertex array is built only where the platform supports it; otherwise vertexArrayId
		// stays 0.
		if (adapter.GlRenderer.hasVertexArrayObject)
			vertexArrayId = createVao(renderer, vertexBufferId);
		// Shader device bindings are reset after the new buffer and array have been bound.
		engine.ShaderManager.getShaderDevice().resetBindings();
	}

	@Override
	public void render(adapter.GlRenderer renderer)
	{
		if (!loaded && textureId == 0)
		{
			upload(renderer);
			uploadVertices(renderer);
		}
	}

	@Override
	public void dispose()
	{
		// Zeroing the handle and size makes drawFrame and drawSequence return early and getMemory
		// report 0.
		engine.GsMMC.freeMemory(memoryHandle);
		memoryHandle = 0;
		memorySize = 0;
	}

	public float getFrameRight(int frame)
	{
		if (!loaded)
			return vertexData[frame * 6 + 4];
		return vertexData[frame * 4 + 2];
	}

	public float getFrameBottom(int frame)
	{
		if (!loaded)
			return vertexData[frame * 6 + 5];
		return vertexData[frame * 4 + 3];
	}

	public void drawSequence(adapter.GlRenderer renderer, int start, float z)
	{
		if (memoryHandle == 0 || memorySize == 0)
			return;
		// A frame entry holds 6 floats: element 0 is the start offset in subFrameData and element
		// 5 the number of 7-float sub-entries. For example, offset 14 with count 2 reads at 14 and
		// 21 and stops at 28.
		int index = start * 6;
		if (index < 0 || index >= frameData.length)
			throw new EngineException("Image index error " + path + ":" + start);
		int offset = (int)frameData[index];
		int limit = (int)(offset + frameData[index + 5] * 7.0f);
		while (offset < limit)
		{
			int frame = (int)subFrameData[offset];
			int x = (int)subFrameData[offset + 1];
			int y = (int)subFrameData[offset + 2];
			float scaleX = subFrameData[offset + 3];
			float scaleY = subFrameData[offset + 4];
			float rotation = subFrameData[offset + 5];
			float alpha = subFrameData[offset + 6];
			// An alpha below 1 multiplies the current alpha and is restored after the child draw.
			// The matrix push and pop give each sub-entry the parent's transform.
			float savedAlpha = renderer.getColor()[3];
			if (alpha < 1.0f)
				renderer.setAlpha(alpha * savedAlpha);
			renderer.pushMatrix();
			if (x != 0 || y != 0)
				renderer.translateViewModel(x, y, 0.0f);
			if (rotation != 0.0f)
				renderer.rotateViewModel(rotation, 0.0f, 0.0f, 1.0f);
			// Translate, rotate, then scale apply to the child. A frame of -1 draws sequence 0 and
			// -3 draws sequence 2, with the same z.
			if (scaleX != 1.0f || scaleY != 1.0f)
				renderer.scaleViewModel(scaleX, scaleY, 1.0f);
			// Negative entries refer to nested sequences
			if (frame < 0)
				drawSequence(renderer, -frame - 1, z);
			else
				drawFrame(renderer, frame, z);
			if (alpha < 1.0f)
				renderer.setAlpha(savedAlpha);
			renderer.popMatrix();
			offset += 7;
		}
	}

	public String getPath()
	{
		return path;
	}

	public void getFrameUvs(int frame, float[] values)
	{
		if (!loaded)
		{
			// Full images copy the 6 raw floats of the entry at frame*6.
			int offset = frame * 6;
			for (int i = 0; i < 6; i++)
				values[i] = vertexData[offset + i];
			return;
		}
		// Outlines divide the first pair by the image size and the sum of both pairs for the far
		// edge. On a 256-wide image, u0 64 and u1 32 give 0.25 and 0.375; the raw second pair is
		// passed on in slots 4 and 5.
		int epoch = frame * 4;
		float u0 = vertexData[epoch];
		float v0 = vertexData[epoch + 1];
		float u1 = vertexData[epoch + 2];
		float v1 = vertexData[epoch + 3];
		float tw = width;
		float th = height;
		values[0] = u0 / tw;
		values[1] = v0 / th;
		values[2] = (u0 + u1) / tw;
		values[3] = (v0 + v1) / th;
		values[4] = u1;
		values[5] = v1;
	}

	public GsImage(String path)
	{
		try (DataInputStream stream = new DataInputStream(new BufferedInputStream(adapter.AdaIO.getResourceContent(path))))
		{
			common.Toolkit.logResource(path);
			// The difference in available before and after the header gives headerOffset; the
			// first 17 bytes are skipped unread.
			int start = stream.available();
			stream.skipBytes(17);
			compressed = stream.readBoolean();
			mipmapped = stream.readBoolean();
			clampEdges = stream.readBoolean();
			hasAlpha = stream.readBoolean();
			short vertexCount = stream.readShort();
			short frameCount = stream.readShort();
			short subFrameCount = stream.readShort();
			// Frame entries hold 6 floats and sub-frame entries 7.
			int frameFloats = frameCount * 6;
			int subFrameFloats = subFrameCount * 7;
			memoryHandle += vertexCount * 24
				+ frameCount * 24
				+ subFrameCount * 28;
			vertexData = new float[vertexCount * 6];
			for (int i = 0; i < vertexCount; i++)
			{
				int index = i * 6;
				vertexData[index] = stream.readFloat();
				vertexData[index + 1] = stream.readFloat();
				vertexData[index + 2] = stream.readFloat();
				vertexData[index + 3] = stream.readFloat();
				vertexData[index + 4] = stream.readFloat();
				vertexData[index + 5] = stream.readFloat();
			}
			frameData = new float[frameFloats];
			for (int i = 0; i < frameCount; i++)
			{
				int index = i * 6;
				frameData[index] = stream.readFloat();
				frameData[index + 1] = stream.readFloat();
				frameData[index + 2] = stream.readFloat();
				frameData[index + 3] = stream.readFloat();
				frameData[index + 4] = stream.readFloat();
				frameData[index + 5] = stream.readFloat();
			}
			subFrameData = new float[subFrameFloats];
			for (int i = 0; i < subFrameCount; i++)
			{
				int index = i * 7;
				subFrameData[index] = stream.readFloat();
				subFrameData[index + 1] = stream.readFloat();
				subFrameData[index + 2] = stream.readFloat();
				subFrameData[index + 3] = stream.readFloat();
				subFrameData[index + 4] = stream.readFloat();
				subFrameData[index + 5] = stream.readFloat();
				subFrameData[index + 6] = stream.readFloat();
			}
			// Accounted size is 48 bytes per vertex entry plus the pixel bytes. For example, 10
			// entries and an uncompressed 256x128 image with alpha give 480 + 131072 = 131552.
			memorySize += vertexData.length / 6 * 48;
			width = stream.readInt();
			height = stream.readInt();
			memorySize += compressed
				? estimateMemory()
				: width * height * (hasAlpha ? 4 : 3);
			// Pixel data starts right after the header read so far
			headerOffset = start - stream.available();
			this.path = path;
		}
		catch (Exception error)
		{
			error.printStackTrace(System.out);
			throw new EngineException("Don't load image " + path);
		}
	}

	@Override
	public int handleEvent(adapter.GlRenderer renderer)
	{
		// Uploads only the texture; the vertices wait for render or drawFrame.
		if (textureId == 0 && !loaded)
			upload(renderer);
		return textureId;
	}

	@Override
	public boolean isEnabled()
	{
		return clampEdges;
	}

	public void drawAt(int frame, float x, float y)
	{
		// Only a nonzero offset ends the batch and translates, with endCurrentPass after the draw;
		// a zero offset draws straight into the current batch.
		boolean moved = x != 0.0f || y != 0.0f;
		if (moved)
		{
			engine.RenderState.endFrameBatch();
			engine.RenderState.translateView(x, y, 0.0f);
		}
		engine.RenderState.drawIcon(this, frame);
		if (moved)
			engine.RenderState.endCurrentPass();
	}

	public float getFrameY(int frame)
	{
		if (!loaded)
			return frameData[frame * 6 + 4];
		return frameData[frame * 2 + 1];
	}

	public void drawFrame(adapter.GlRenderer renderer, int frame, float elapsed)
	{
		if (memoryHandle == 0 || memorySize == 0)
			return;
		// This frame's four vertices start at frame*4, which both paths pass with a count of 6.
		int offset = frame * 4;
		if (frame < 0 || frame >= getFrameCount())
			throw new EngineException("Image index error " + path + ":" + frame);
		if (engine.ShaderManager.getUseSoftware())
			engine.ShaderManager.getShaderDevice().drawRange(renderer, 6, offset);
		else
		{
			EffectObj effect = EffectObj.obtain();
			ShaderDrawer drawer = engine.ShaderManager.getShaderDevice();
			// Texture and vertices are created on the first draw if render has not done so.
			if (textureId == 0)
				upload(renderer);
			if (vertexBufferId == 0)
				uploadVertices(renderer);
			// The obtained effect carries the texture id, buffer id, vertex array id, count and
			// start offset in its indices, frame, elapsed, width and height fields.
			effect.indices[0] = textureId;
			effect.frame = vertexBufferId;
			effect.elapsed = vertexArrayId;
			effect.width = 6;
			effect.height = offset;
			effect.fadeTime = elapsed;
			drawer.drawQuadrangle(renderer, effect);
		}
	}

	public static float alignOffsetX(int align, float value)
	{
		// Align codes 2, 3 and 4 shift by the whole value, and 1, 5 and 8 by half. For example,
		// value 100 gives -100 for align 2, -50 for align 1 and 0 for align 0.
		switch (align)
		{
			case 2:
			case 3:
			case 4:
				return -value;
			case 1:
			case 5:
			case 8:
				return -value / 2.0f;
			default:
				return 0.0f;
		}
	}

	public static float alignOffsetY(int align, float value)
	{
		// Align codes 4, 5 and 6 shift by the whole value, and 3, 7 and 8 by half; for example,
		// align 8 with value 40 gives -20.
		switch (align)
		{
			case 6:
			case 5:
			case 4:
				return -value;
			case 7:
			case 8:
			case 3:
				return -value / 2.0f;
			default:
				return 0.0f;
		}
	}
}
