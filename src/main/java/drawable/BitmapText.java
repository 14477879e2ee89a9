/*
 * Builds, caches and draws textured quads for bitmap-font strings, numbers, multi-line text and
 * nine-slice panels. The static drawText and drawNinePanel look up a cached instance by rewriting
 * the shared lookup probe's hash keys. On a miss they create and track a new instance, then stamp
 * lastFrame and pass it to RenderState. render and renderOffset lay the geometry out once into the
 * shared vertexBuffer, upload copies it into a GPU buffer recorded in bufferIds, and submit draws
 * from that record. Every layout shares vertexBuffer, so each must finish its clear, writes, flip
 * and upload before another layout starts.
 */
package drawable;

import adapter.GlRenderer;
import common.DrawState;
import common.EffectObj;
import common.MemoryG;
import common.Toolkit;

import engine.GsImage;
import engine.GsManager;
import engine.RenderState;
import engine.ShaderManager;
import engine.VideoMemory;

import shader.ShaderDrawer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class BitmapText implements MemoryG
{
	/**
	 * Staging area shared by every instance; each layout clears it, writes four floats (x, y, u,
	 * v) per vertex, flips it and hands it to upload. It is requested with 16384 bytes.
	 */
	public static ByteBuffer vertexBuffer;
	/**
	 * Nine panel vertex order, filled in the static block as (column, row) pairs; buildVertices
	 * reads two entries per vertex.
	 */
	public static int[] indices;
	public static int[] scratchIds = new int[2];
	/**
	 * Parameters for the "ninepanel" draw; renderOffset writes the stretch amounts into row 0
	 * before each submit.
	 */
	public static DrawState sharedParams;
	/**
	 * Reusable search key: withKey or withKeys overwrite its hashes, so a cache lookup needs no
	 * new object.
	 */
	public static BitmapText lookup;
	/**
	 * Cache identity: two instances are equal when both hashes match, and hashCode returns hashA
	 * alone.
	 */
	public int hashA;
	public int hashB;
	/**
	 * Byte estimate reported through getMemory; dispose() sets it to 0.
	 */
	public int memorySize;
	/**
	 * Null until the first layout; afterwards [0] GPU buffer, [1] vertex count, [2] width, [3]
	 * height, [4] vertex array or 0.
	 */
	public int[] bufferIds;
	/**
	 * Frame tick of the last draw request; isDiscardable turns true once the tick moves past it.
	 */
	public int lastFrame;

	public BitmapText()
	{

	}

	public BitmapText(GsImage image)
	{
		// Fixed estimate of 54 vertices at 16 bytes each, the nine quads that buildVertices
		// declares to upload.
		this.memorySize = 864;
		// The "nine" key matches the key drawNinePanel builds, so later lookups for this image
		// path find this instance.
		this.withKeys(image.getPath(), "nine");
	}

	public BitmapText(GsImage image, String text, int number, boolean showSign)
	{
		// Allows 16 bytes per vertex for twice the character or digit count plus two; for example
		// "abc" gives (3*2+2)*16 = 128.
		this.memorySize = ((text != null ? text.length() : Toolkit.intLength(number)) * 2 + 2) * 16;
		if(text == null)
		{
			// These keys must match the ones drawText builds for the same arguments, or the cache
			// never hits.
			this.withKey(image.getPath(), number, showSign);
		}
		else
		{
			this.withKeys(image.getPath(), text);
		}

	}

	/**
	 * Bakes the nine panel at the image's natural size from the split fractions of frame 0. Each
	 * vertex packs its x and y coordinates into one float as int x + 0.001 * int y, and its column
	 * and row into another as column + 0.1 * row.
	 */
	public final void buildVertices(GlRenderer renderer, GsImage image)
	{
		float[] frame = new float[6];
		image.getFrameUvs(0, frame);
		float splitLeft = frame[0];
		float splitTop = frame[1];
		float splitRight = frame[2];
		float splitBottom = frame[3];
		float width = image.getWidth();
		float height = image.getHeight();
		// Entries 0 to 3 are x values and 4 to 7 are y values; entries 3 and 7 are the full size
		// minus the right and bottom margins, and upload records them as the baked size.
		float[] positions = new float[]{0.0F, splitLeft * width, 0.0F, width * (1.0F - splitRight), 0.0F, splitTop * height, 0.0F, height * (1.0F - splitBottom)};
		float[] uvs = new float[]{0.0F, splitLeft, splitRight, 1.0F, 0.0F, splitTop, splitBottom, 1.0F};
		ByteBuffer buffer = vertexBuffer;
		int[] order = indices;
		((Buffer)buffer).clear();

		for(int i = 0; i < order.length; i += 2)
		{
			int first = order[i];
			int second = order[i + 1];
			int column = first / 2;
			int row = second / 6;
			// Example: first 1, second 5, width 100 with splitLeft 0.127 and a top margin of 8 px
			// gives 12 + 0.001 * 8 = 12.008.
			buffer.putFloat((float)((int)positions[first]) + 0.001F * (float)((int)positions[second]));
			buffer.putFloat(uvs[first]);
			buffer.putFloat(uvs[second]);
			// first / 2 is 0 or 1, and second / 6 is 0 for rows 4 and 5 and 1 for rows 6 and 7, so
			// this float is one of 0, 0.1, 1 or 1.1.
			buffer.putFloat((float)column + 0.1F * (float)row);
		}

		((Buffer)buffer).flip();
		// Declares nine quads (54 vertices); the width and height are the baked size that
		// renderOffset subtracts from the requested size.
		this.upload(renderer, 9, (int)positions[3], (int)positions[7]);
	}

	public final int createVertexArray(GlRenderer renderer, int buffer)
	{
		// Records attribute 0 as four components per vertex with no stride, matching the x, y, u,
		// v layout every layout writes, so submit can draw from the returned array alone.
		renderer.genVertexArrays(1, scratchIds, 0);
		renderer.noOp(scratchIds[0]);
		renderer.bindBuffer(34962, buffer);
		renderer.enableVertexAttribArray(0);
		renderer.vertexAttribPointer(0, 4, 5126, false, 0, 0);
		renderer.noOp(0);
		return scratchIds[0];
	}

	public final void layoutLines(GlRenderer renderer, GsImage image, String text)
	{
		float[] frame = new float[6];
		// Example: "@AB|C" places A at (0, 0), B at (advance, 0) and C at (0, lineHeight), and
		// uploads 3 glyphs with width 2 * advance and height 2 * lineHeight.
		int length = text.length();
		// Monospaced: every glyph and every space advances by frame 0's x size, not by the glyph's
		// own width.
		int advance = (int)image.getFrameX(0);
		int lineHeight = (int)image.getFrameY(0);
		((Buffer)vertexBuffer).clear();
		int maxWidth = 0;
		int glyphs = 0;
		int y = 0;
		int x = 0;

		// the first character is the marker and is skipped; ' ' advances, '|' starts a new line
		for(int i = 1; i < length; ++i)
		{
			int c = text.charAt(i);
			if(c != 32)
			{
				if(c != 124)
				{
					// Letters map to frames counted from 'A', so 'A' is frame 0 and 'C' is frame
					// 2.
					c -= 65;
					image.getFrameUvs(c, frame);
					this.writeQuad(frame, (float)x, (float)y);
					x += advance;
					glyphs += 1;
				}
				else
				{
					y += lineHeight;
					if(x > maxWidth)
					{
						maxWidth = x;
					}

					x = 0;
				}
			}
			else
			{
				x += advance;
			}
		}

		// The last line has no '|' after it, so its width is checked here.
		if(x > maxWidth)
		{
			maxWidth = x;
		}

		((Buffer)vertexBuffer).flip();
		// The height counts the last line even when that line is empty.
		this.upload(renderer, glyphs, maxWidth, y + lineHeight);
	}

	public final void layoutNumber(GlRenderer renderer, GsImage image, int number, boolean showSign, int spacing)
	{
		float[] frame = new float[6];
		// slot 0 holds the digit count, slot 1 is free for a sign glyph
		char[] digits = Toolkit.parseNumber(number);
		int count;
		int start;
		// Example: -42 without showSign puts the sign in slot 1, so count is 3 and frames 11, 4, 2
		// are drawn; 42 without showSign starts at slot 2 with count 2.
		if(!showSign && number >= 0)
		{
			count = digits[0];
			start = 2;
		}
		else
		{
			int sign;
			if(number < 0)
			{
				// Frame 11 is used for negative numbers and frame 10 for other signed numbers;
				// adding 48 lets the loop subtract '0' uniformly.
				sign = 11;
			}
			else
			{
				sign = 10;
			}

			digits[1] = (char)(sign + 48);
			count = digits[0] + 1;
			start = 1;
		}

		int lineHeight = (int)image.getFrameY(0);
		((Buffer)vertexBuffer).clear();
		int x = 0;

		for(int i = 0; i < count; ++i)
		{
			image.getFrameUvs(digits[i + start] - 48, frame);
			float position = (float)x;
			// Advances by the glyph's own width plus spacing, so the uploaded width x includes one
			// trailing spacing.
			x = (int)(position + this.writeQuad(frame, position, 0.0F)) + spacing;
		}

		((Buffer)vertexBuffer).flip();
		this.upload(renderer, count, x, lineHeight);
	}

	public final void layoutString(GlRenderer renderer, GsImage image, String text, int spacing)
	{
		float[] frame = new float[6];
		int length = text.length();
		int lineHeight = (int)image.getFrameY(0);
		((Buffer)vertexBuffer).clear();
		int x = 0;

		for(int i = 0; i < length; ++i)
		{
			char c = text.charAt(i);
			// '0' to '9' map to frames 0 to 9, and ':' and ';' to 10 and 11; higher characters are
			// rebased so that 'a' is frame 10, 'b' 11 and 'c' 12.
			int glyph = c - 48;
			if(glyph > 11)
			{
				glyph = c - 87;
			}

			image.getFrameUvs(glyph, frame);
			float position = (float)x;
			x = (int)(position + this.writeQuad(frame, position, 0.0F)) + spacing;
		}

		((Buffer)vertexBuffer).flip();
		// Each character becomes one quad, so length is the glyph count.
		this.upload(renderer, length, x, lineHeight);
	}

	public final void submit(GlRenderer renderer, GsImage image)
	{
		// The software path takes the vertex array, buffer and vertex count directly. The other
		// path fills a pooled EffectObj with those values and with the image's texture from
		// handleEvent.
		if(ShaderManager.getUseSoftware())
		{
			ShaderDrawer device = ShaderManager.getShaderDevice();
			int[] ids = this.bufferIds;
			device.drawTriangles(renderer, ids[4], ids[0], ids[1]);
			return;
		}

		EffectObj effect = EffectObj.obtain();
		ShaderDrawer device = ShaderManager.getShaderDevice();
		int[] ids = this.bufferIds;
		effect.frame = ids[0];
		effect.elapsed = ids[4];
		effect.indices[0] = image.handleEvent(renderer);
		effect.order = this.bufferIds[1];
		device.drawSprite(renderer, effect);
	}

	public final void upload(GlRenderer renderer, int glyphCount, int width, int height)
	{
		// A fresh array replaces bufferIds, which render and renderOffset test for null so that
		// layout runs only once.
		int[] ids = new int[5];
		ids[0] = Toolkit.buildBuffer(renderer, 34962, vertexBuffer);
		// Six vertices per quad; for example, 3 glyphs give 18.
		ids[1] = glyphCount * 6;
		ids[2] = width;
		ids[3] = height;
		// Without vertex array support, ids[4] stays 0 and the draw relies on the buffer in
		// ids[0].
		if(GlRenderer.hasVertexArrayObject)
		{
			ids[4] = this.createVertexArray(renderer, ids[0]);
		}
		else
		{
			ids[4] = 0;
		}

		this.bufferIds = ids;
		// Called after buildBuffer and createVertexArray have changed the current buffer bindings.
		ShaderManager.getShaderDevice().resetBindings();
	}

	/**
	 * Writes one glyph as two triangles, six vertices of (x, y, u, v) or 96 bytes. frame holds the
	 * UV left, top, right and bottom, then the pixel width and height; the returned width lets
	 * callers advance x.
	 */
	public final float writeQuad(float[] frame, float x, float y)
	{
		float left = frame[0];
		float top = frame[1];
		float right = frame[2];
		float bottom = frame[3];
		float width = frame[4];
		float height = frame[5];
		float rightEdge = x + width;
		float bottomEdge = height + y;
		ByteBuffer buffer = vertexBuffer;
		buffer.putFloat(x);
		buffer.putFloat(y);
		buffer.putFloat(left);
		buffer.putFloat(top);
		buffer.putFloat(x);
		buffer.putFloat(bottomEdge);
		buffer.putFloat(left);
		buffer.putFloat(bottom);
		buffer.putFloat(rightEdge);
		buffer.putFloat(bottomEdge);
		buffer.putFloat(right);
		buffer.putFloat(bottom);
		buffer.putFloat(rightEdge);
		buffer.putFloat(bottomEdge);
		buffer.putFloat(right);
		buffer.putFloat(bottom);
		buffer.putFloat(rightEdge);
		buffer.putFloat(y);
		buffer.putFloat(right);
		buffer.putFloat(top);
		buffer.putFloat(x);
		buffer.putFloat(y);
		buffer.putFloat(left);
		buffer.putFloat(top);
		return width;
	}

	public static void drawNinePanel(GsImage image, float x, float y, float width, float height, int align)
	{
		// Nothing is drawn when rendering is disabled or image.isLoaded() is true.
		if(RenderState.isEnabled())
		{
			if(!image.isLoaded())
			{
				boolean translated;
				// Only a non-zero position needs the batch ended, the view translated and the pass
				// ended afterwards.
				if(x == 0.0F && y == 0.0F)
				{
					translated = false;
				}
				else
				{
					translated = true;
				}

				BitmapText text = (BitmapText)VideoMemory.touch((Object)lookup.withKeys(image.getPath(), "nine"));
				if(text == null)
				{
					text = new BitmapText(image);
					VideoMemory.track(text);
				}

				// Stamped on every draw so isDiscardable stays false for the current tick.
				text.lastFrame = GsManager.getFrameTick();
				if(translated)
				{
					RenderState.endFrameBatch();
					RenderState.translateView(x, y, 0.0F);
				}

				RenderState.drawImage(text, image, width, height, align);
				if(translated)
				{
					RenderState.endCurrentPass();
				}
			}
		}
	}

	public static void drawText(GsImage image, String text, int number, boolean showSign, float scale, int spacing, float x, float y, int align)
	{
		if(RenderState.isEnabled() && !image.isLoaded())
		{
			BitmapText key;
			if(text != null)
			{
				key = lookup.withKeys(image.getPath(), text);
			}
			else
			{
				key = lookup.withKey(image.getPath(), number, showSign);
			}

			BitmapText label = (BitmapText)VideoMemory.touch((Object)key);
			if(label == null)
			{
				label = new BitmapText(image, text, number, showSign);
				VideoMemory.track(label);
			}

			label.lastFrame = GsManager.getFrameTick();
			boolean transformed;
			// An untransformed label skips the batch end, the transform and the pass end.
			if(x == 0.0F && y == 0.0F && scale == 1.0D)
			{
				transformed = false;
			}
			else
			{
				transformed = true;
			}

			if(transformed)
			{
				RenderState.endFrameBatch();
				RenderState.translateView(x, y, 0.0F);
				RenderState.scaleView(scale, scale, 1.0F);
			}

			RenderState.drawTextLabel(label, image, text, number, showSign, spacing, align);
			if(transformed)
			{
				RenderState.endCurrentPass();
			}
		}

	}

	public final BitmapText withKey(String path, int number, boolean showSign)
	{
		// Salt 79 or 7 keeps signed and unsigned keys for the same number apart.
		this.setHash(path.hashCode(), number, showSign?79:7);
		return this;
	}

	public final BitmapText withKeys(String path, String text)
	{
		// Salt 97 separates text keys from number keys.
		this.setHash(path.hashCode(), text.hashCode(), 97);
		return this;
	}

	public final void setHash(int first, int second, int salt)
	{
		// + binds tighter than ^, so hashB = (first + salt) ^ second; for example, first 10,
		// second 5 and salt 97 give hashB = 107 ^ 5 = 110 and hashA = 112.
		this.hashB = first + salt ^ second;
		this.hashA = first + second + salt;
	}

	@Override
	public void dispose()
	{
		this.memorySize = 0;
	}

	@Override
	public void dispose(GlRenderer renderer)
	{
		// Null means nothing was uploaded or it was already freed, so the call does nothing.
		int[] ids = this.bufferIds;
		if(ids == null)
		{
			return;
		}

		// Deletes the vertex array at slot 4 and the buffer at slot 0; a null bufferIds makes the
		// next render lay out again.
		renderer.deleteVertexArrays(1, ids, 4);
		renderer.deleteBuffers(1, this.bufferIds, 0);
		this.bufferIds = null;
	}

	@Override
	public boolean equals(Object other)
	{
		boolean result;
		if(other instanceof BitmapText)
		{
			BitmapText text = (BitmapText)other;
			if(this.hashA == text.hashA && this.hashB == text.hashB)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}

		return result;
	}

	@Override
	public int getMemory()
	{
		return this.memorySize;
	}

	@Override
	public int hashCode()
	{
		return this.hashA;
	}

	@Override
	public boolean isDiscardable()
	{
		return this.lastFrame < GsManager.getFrameTick();
	}

	public void render(GlRenderer renderer, GsImage image, String text, int number, boolean showSign, int spacing, int align)
	{
		// Geometry is laid out once per instance; later calls only realign and submit.
		if(this.bufferIds == null)
		{
			if(text == null)
			{
				this.layoutNumber(renderer, image, number, showSign, spacing);
			}
			else if(text.length() > 0 && text.charAt(0) != 64)
			{
				this.layoutString(renderer, image, text, spacing);
			}
			else
			{
				this.layoutLines(renderer, image, text);
			}
		}

		// Aligns using the width and height recorded at upload.
		float offsetX = GsImage.alignOffsetX(align, this.bufferIds[2]);
		float offsetY = GsImage.alignOffsetY(align, this.bufferIds[3]);
		if(offsetX != 0.0F || offsetY != 0.0F)
		{
			renderer.translateViewModel(offsetX, offsetY, 0.0F);
		}

		this.submit(renderer, image);
	}

	public void renderOffset(GlRenderer renderer, GsImage image, float width, float height, int align, boolean positiveY)
	{
		float offsetY;
		if(this.bufferIds == null)
		{
			this.buildVertices(renderer, image);
		}

		// Unlike render, alignment uses the requested size; positiveY false flips the vertical
		// offset.
		float offsetX = GsImage.alignOffsetX(align, width);
		if(positiveY)
		{
			offsetY = GsImage.alignOffsetY(align, height);
		}
		else
		{
			offsetY = -GsImage.alignOffsetY(align, height);
		}

		if(offsetX != 0.0F || offsetY != 0.0F)
		{
			renderer.translateViewModel(offsetX, offsetY, 0.0F);
		}

		int[] ids = this.bufferIds;
		// Requested size minus baked size; for example, 200 wide requested for a panel baked at 64
		// gives a stretch of 136.
		float stretchX = width - (float)ids[2];
		float stretchY = height - (float)ids[3];
		sharedParams.setRow(0, stretchX, stretchY, 0.0F, 0.0F);
		if(ShaderManager.getUseSoftware())
		{
			renderer.setArgArray(0, sharedParams.matrix[0]);
			this.submit(renderer, image);
		}
		else
		{
			// The config is set only around this submit and cleared afterwards, so later draws are
			// not affected.
			ShaderManager.setConfig(sharedParams);
			this.submit(renderer, image);
			ShaderManager.setConfig((DrawState)null);
		}
	}

	static
	{
		vertexBuffer = Toolkit.getNativeBuffer(16384);
		sharedParams = new DrawState();
		lookup = new BitmapText();
		indices = new int[216];
		sharedParams.name = "ninepanel";
		int row = 0;

		// pairs of (column, row) corner indices for the nine panel quads
		for(int index = 0; row < 3; ++row)
		{
			int column = 0;

			while(true)
			{
				if(column < 3)
				{
					int[] table = indices;
					// Rows are offset by 4 so the second entry of each pair selects a y entry (4
					// to 7) in buildVertices, while columns 0 to 3 select x entries; each of the 9
					// cells gets two triangles.
					table[index] = column;
					table[index + 1] = row + 4;
					table[index + 2] = column;
					table[index + 3] = row + 5;
					table[index + 4] = column + 1;
					table[index + 5] = row + 4;
					table[index + 6] = column + 1;
					table[index + 7] = row + 4;
					table[index + 8] = column;
					table[index + 9] = row + 5;
					table[index + 10] = column + 1;
					table[index + 11] = row + 5;
					index += 12;
					++column;
					continue;
				}

				break;
			}
		}

	}

}
