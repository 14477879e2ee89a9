/*
 * Draws characters one at a time with an Android Canvas into fixed-size cells of a single GL alpha
 * texture, and builds a cached vertex buffer for each string. Resident glyphs form a doubly linked
 * LRU list, from head to tail, indexed by codepoint in glyphs, and each occupies a cell popped
 * from the freeCells stack. The constructor loads the typeface and per-character metrics from
 * font<N>.bin and font<N>.def. The flow is buildTextBuffer, then putGlyphQuad, then renderGlyph,
 * which rasterizes and uploads a missing glyph. When the atlas fills, evictions set dirty, and
 * clearIfDirty then drops every cached string buffer, since those buffers may point at reused
 * cells. The static buffers are shared by every instance.
 */
package adapter;

import static android.opengl.GLES20.GL_ALPHA;
import static android.opengl.GLES20.GL_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_STATIC_DRAW;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.HashMap;

public final class FontAtlas {
	public char[] charBuf = new char[1];
	public Paint paint;
	public Canvas canvas;
	public Bitmap bitmap;
	public HashMap<CharKey, Glyph> glyphs = new HashMap<FontAtlas.CharKey, FontAtlas.Glyph>(4096);
	/**
	 * One byte per pixel of a single cell; the constructor caps cellHeight at 64, and cellWidth
	 * rounds up to a multiple of 4 that is still at most 64.
	 */
	public static ByteBuffer glyphPixels = ByteBuffer.allocate(64 * 64);
	public static int[] rowPixels = new int[64];
	/**
	 * Keys are either the String passed to getTextBuffer or a CharKey. Values are the six-int
	 * records built by buildTextBuffer.
	 */
	public HashMap<Object, int[]> textCache = new HashMap<Object, int[]>(2048 * 4);
	/**
	 * Reusable probe key used only for lookups and removals; map entries always get a fresh
	 * CharKey, because this one is mutated on every call.
	 */
	public CharKey keys = new FontAtlas.CharKey();

	public Glyph head;
	public Glyph tail;
	public int cellHeight;
	public int cellWidth;
	public int atlasWidth;
	public int atlasHeight;
	public float spacing;
	public float altSpacing;
	public float scale;
	public CharMetrics[] metrics;
	public int[] unicodeRanges;
	public float[] texCoords;
	public int textureId;
	public static int[] scratch = new int[1];
	public char lastChar;
	public CharMetrics prevMetrics;
	/**
	 * 96 bytes per glyph (6 vertices of 4 floats), so one string can hold up to 512 quads.
	 */
	public static ByteBuffer vertexBuffer = allocateNative(49152);
	/**
	 * All zeros, so copying it into the bitmap clears a cell to fully transparent.
	 */
	public static int[] blankPixels = new int[64 * 64];
	/**
	 * Stack of free cell indexes with freeCount as its top. It is filled in descending order, so
	 * the first pops return 0, 1, 2 and so on.
	 */
	public int[] freeCells;
	public int freeCount;
	public int cellCount;
	/**
	 * Glyph quads added to textCache since the last clear; once it reaches maxUsedSlots, the next
	 * build sets dirty.
	 */
	public int usedSlots;
	public int maxUsedSlots;
	public boolean dirty;

	/**
	 * bufferData uploads source.limit() bytes, so the caller must have flipped the buffer to
	 * position 0. The new buffer stays bound to target.
	 */
	public static int uploadBuffer(GlRenderer renderer, int target, ByteBuffer source) {
		renderer.genBuffers(1, scratch, 0);
		renderer.bindBuffer(target, scratch[0]);
		renderer.bufferData(target, source.limit(), source, GL_STATIC_DRAW);
		return scratch[0];
	}

	public static ByteBuffer allocateNative(int capacity) {
		ByteBuffer buf = ByteBuffer.allocateDirect(capacity);
		buf.order(ByteOrder.nativeOrder());
		return buf;
	}

	/**
	 * Example: defineSize 24 gives cellHeight 32 and cellWidth ceil(32/4)*4 = 32, so a 512x512
	 * atlas holds 16*16 = 256 cells. defineSize 57 gives 65 and throws.
	 */
	public FontAtlas(int fontType, int defineSize, int width, int height, int maxUsedSlots, float spacing, float spacing2, float scale) {
		// each glyph cell carries a 4 pixel border on every side
		if (64 < (defineSize + 8)) {
			throw new RuntimeException(String.format("Don't load font:%d, reason:the font size exceeds %d", fontType, 56));
		}
		System.out.println(String.format("create fontType:%d defineSize:%d Border:%d Side:%d", fontType, defineSize, 8, 4));
		cellHeight = defineSize + 8;
		atlasWidth = width;
		atlasHeight = height;
		cellWidth = (int) (Math.ceil((defineSize + 8) / 4.0f) * 4);
		cellCount = atlasWidth / cellWidth * (atlasHeight / cellHeight);
		bitmap = Bitmap.createBitmap(cellWidth, cellHeight, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		// A cached copy of each file is preferred. Otherwise, when mode is 0 the asset root is
		// used, and for any other mode the asset subdirectory is tried first, falling back to the
		// root.
		int mode = AdaIO.getMode();
		Typeface typeface;
		try {
			String path = null;
			path = "font" + fontType + ".bin";
			String cpath = AdaIO.cachedPath(path);
			if (AdaIO.fileIsExist(cpath)) {
				typeface = Typeface.createFromFile(AdaIO.getBaseDirectory() + cpath);
			} else {
				AssetManager manager = AdaIO.getAssetManager();
				String apath = AdaIO.getAssetPath();
				if (mode == 0) {
					typeface = Typeface.createFromAsset(manager, path);
				} else if (AdaIO.assetIsExists(apath, path)) {
					typeface = Typeface.createFromAsset(manager, apath + path);
				} else {
					typeface = Typeface.createFromAsset(manager, path);
				}
			}
			InputStream stream = null;
			DataInputStream dataInput = null;
			path = "font" + fontType + ".def";
			cpath = AdaIO.cachedPath(path);
			if (AdaIO.fileIsExist(cpath)) {
				stream = new FileInputStream(AdaIO.getBaseDirectory() + cpath);
				dataInput = new DataInputStream(stream);
			} else {
				AssetManager manager = AdaIO.getAssetManager();
				String apath = AdaIO.getAssetPath();
				if (mode == 0) {
					stream = manager.open(path);
					dataInput = new DataInputStream(stream);
				} else if (AdaIO.assetIsExists(apath, path)) {
					stream = manager.open(apath + path);
					dataInput = new DataInputStream(stream);
				} else {
					stream = manager.open(path);
					dataInput = new DataInputStream(stream);
				}
			}
			try {
			// The .def layout is an int count followed by that many ints (triples of begin, end,
			// base), then an int count followed by metrics records of five floats each.
			unicodeRanges = new int[dataInput.readInt()];
			for (int i = 0; i < unicodeRanges.length; ++i) {
				unicodeRanges[i] = dataInput.readInt();
			}
			metrics = new CharMetrics[dataInput.readInt()];
			for (int i = 0; i < metrics.length; ++i) {
				metrics[i] = new CharMetrics(dataInput, defineSize, width, height);
			}
			} finally {
				dataInput.close();
			}
			// Overrides the space advance to a quarter of the font size, whatever the .def stored
			// for it.
			metricsFor(' ').advance = defineSize * 0.25f;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Don't load font " + fontType + " error:" + e.getMessage());
		}
		paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(defineSize);
		paint.setAntiAlias(true);
		freeCells = new int[cellCount];
		for (int size = 0; size < cellCount; ++size) {
			freeCells[size] = (cellCount - size) - 1;
		}
		freeCount = cellCount;
		this.scale = scale;
		this.spacing = spacing;
		this.altSpacing = spacing2;
		this.maxUsedSlots = maxUsedSlots;
	}

	/**
	 * Scans the triples in unicodeRanges, where end is exclusive. The +1 skips metrics[0], which
	 * is the fallback for codepoints outside every range. Example: with the triple (0x41, 0x5B,
	 * 10), 'C' (0x43) maps to metrics[10 + 2 + 1] = metrics[13].
	 */
	public final CharMetrics metricsFor(int ch) {
		for (int i = 0; i < unicodeRanges.length; i += 3) {
			int begin = unicodeRanges[i];
			int end = unicodeRanges[i + 1];
			if (ch >= begin && ch < end) {
				return metrics[unicodeRanges[i + 2] + (ch - begin) + 1];
			}
		}
		return metrics[0];
	}

	/**
	 * deleteVertexArrays reads item[5] and deleteBuffers reads the buffer name in item[1]. The
	 * shared atlas texture in item[0] is left alone.
	 */
	public final void releaseTextCache(GlRenderer renderer) {
		Collection<int[]> collection = textCache.values();
		for (int[] item : collection) {
			renderer.deleteVertexArrays(1, item, 5);
			renderer.deleteBuffers(1, item, 1);
		}
		textCache.clear();
	}

	/**
	 * After this call textureId is 0, so the next renderGlyph recreates the texture and the
	 * texture coordinates.
	 */
	public void reset(GlRenderer renderer) {
		if (textureId != 0) {
			scratch[0] = textureId;
			renderer.deleteTextures(1, scratch, 0);
			textureId = 0;
		}
		glyphs.clear();
		this.head = this.tail = null;
		for (int i = 0; i < cellCount; ++i) {
			freeCells[i] = (cellCount - i) - 1;
		}
		freeCount = cellCount;
		dirty = true;
		clearIfDirty(renderer);
	}

	/**
	 * Releases cached string buffers once eviction or the slot limit has marked them stale, and
	 * restarts the slot count at zero.
	 */
	public void clearIfDirty(GlRenderer renderer) {
		if (dirty) {
			usedSlots = 0;
			dirty = false;
			releaseTextCache(renderer);
		}
	}

	/**
	 * Space uses a quarter of the fallback metrics' advance. For codes below 32 the code value
	 * itself is returned.
	 */
	public float charWidth(int ch) {
		if (ch <= 32) {
			if (ch == 32) {
				return metrics[0].advance * 0.25f;
			}
			return ch;
		}
		return metricsFor(ch).advance * scaleFor(ch);
	}

	/**
	 * Moves a hit to the head of the LRU list and returns null on a miss. When g is not the head
	 * the list has at least two nodes, so tail.prev is non-null.
	 */
	public final Glyph touchGlyph(int ch) {
		Glyph g = glyphs.get(keys.setCodepoint(ch));
		if (g != null && g != head) {
			if (g == tail) {
				tail = tail.prev;
				tail.next = null;
			} else {
				g.prev.next = g.next;
				g.next.prev = g.prev;
			}
			g.prev = null;
			g.next = head;
			head.prev = g;
			head = g;
		}
		return g;
	}

	/**
	 * Stores the top-left UV of every cell in row-major order. Example: cellWidth 32, cellHeight
	 * 32 and atlas 512 give gx = 16, so cell 17 is column 1, row 1, at u = v = 32/512 = 0.0625.
	 */
	public final void initTexCoords(GlRenderer renderer) {
		textureId = createTexture(renderer);
		int gx = atlasWidth / cellWidth;
		texCoords = new float[cellCount * 2];
		float u, v;
		for (int slot = 0, index = 0; index < cellCount; ++index) {
			u = (index % gx) * cellWidth;
			v = (index / gx) * cellHeight;
			u = u / atlasWidth;
			v = v / atlasHeight;
			texCoords[slot++] = u;
			texCoords[slot++] = v;
		}
	}

	public int[] getTextBuffer(GlRenderer renderer, String text) {
		int[] arr = textCache.get(text);
		if (arr == null) {
			arr = buildTextBuffer(renderer, text, text);
		}
		return arr;
	}

	public int[] getCodepointBuffer(GlRenderer renderer, int ch) {
		int[] arr = textCache.get(keys.setCodepoint(ch));
		if (arr == null) {
			// A fresh CharKey is stored because the probe key is overwritten on the next lookup.
			arr = buildTextBuffer(renderer, String.valueOf(ch), new CharKey(ch));
		}
		return arr;
	}

	/**
	 * A leading '@' marks bold (slanted quads for codes above 255), and a leading '#' appends an
	 * underscore quad stretched to the text width. Neither prefix is drawn. rm counts characters
	 * that produce no quad: spaces, which still advance by a quarter of the size, and codes below
	 * 0x20. Result layout: [0] texture, [1] VBO, [2] vertex count, [3] width*100, [4] font size,
	 * [5] 0.
	 */
	public final int[] buildTextBuffer(GlRenderer renderer, String text, Object key) {
		boolean isBold = !text.isEmpty() && text.charAt(0) == '@';
		boolean isLang = !text.isEmpty() && text.charAt(0) == '#';
		int textLength = text.length();
		float spaceWidth = (cellHeight - 8) * 0.25f * scale;
		float penX = 0;
		vertexBuffer.clear();
		int i = isBold || isLang ? 1 : 0;
		int rm = 0;
		for (; i < textLength; ++i) {
			// Look-ahead character for the U+0E33 test in putGlyphQuad; on the last character it
			// keeps its previous value.
			if (i < textLength - 1) {
				lastChar = text.charAt(i + 1);
			}
			char ch = text.charAt(i);
			if (ch == ' ') {
				penX += spaceWidth;
				rm += 1;
				continue;
			}
			if (ch < '\040') {
				rm += 1;
				continue;
			}
			float xadv = putGlyphQuad(renderer, ch, penX, isBold, 0);
			penX += xadv;
		}
		if (isLang) {
			putGlyphQuad(renderer, '_', 0, false, penX);
			// Example: "#ab" ends with rm = -1, so glyphCount = 3 - (-1 + 1) = 3 quads, and arr[2]
			// = 18.
			rm -= 1;
		}
		vertexBuffer.flip();
		// the '@' or '#' prefix is not drawn
		int prefix = isBold || isLang ? 1 : 0;
		int glyphCount = textLength - (rm + prefix);
		int[] arr = new int[6];
		arr[0] = textureId;
		arr[1] = uploadBuffer(renderer, GL_ARRAY_BUFFER, vertexBuffer);
		arr[2] = glyphCount * 6;
		arr[3] = (int) (penX * 100);
		arr[4] = cellHeight - 8;
		arr[5] = 0;
		// The check runs before this string's quads are added, so the count can pass the limit by
		// one string before dirty is set.
		if (usedSlots >= maxUsedSlots) {
			dirty = true;
		}
		textCache.put(key, arr);
		usedSlots += glyphCount;
		return arr;
	}

	/**
	 * Codepoints up to 0x3000, except the ASCII digits 0x30 to 0x39, take the configured scale.
	 * Digits and higher codepoints are drawn at 1.
	 */
	public final float scaleFor(int ch) {
		return ch <= 0x3000 && !(ch <= 0x39 && ch >= 0x30) ? scale : 1;
	}

	/**
	 * Returns the cell index for ch, rasterizing on a miss. A full atlas evicts LRU glyphs down to
	 * three quarters of capacity: with 256 cells, 64 are freed.
	 */
	public final int renderGlyph(GlRenderer renderer, int ch) {
		if (textureId == 0) {
			initTexCoords(renderer);
		}
		Glyph g = touchGlyph(ch);
		if (g != null) {
			return g.cellIndex;
		}
		if (glyphs.size() == cellCount) {
			while (glyphs.size() > cellCount - (cellCount >> 2)) {
				g = evictGlyph();
				freeCells[freeCount++] = g.cellIndex;
			}
			// Cached string buffers may still point at the cells just reused, so they are marked
			// stale.
			dirty = true;
		}
		g = new Glyph(ch, freeCells[--freeCount]);
		linkGlyph(g);
		bitmap.setPixels(blankPixels, 0, cellWidth, 0, 0, cellWidth, cellHeight);
		charBuf[0] = (char) ch;
		CharMetrics m = metricsFor(ch);
		// Each cell has a 4-pixel border. offsetX shifts the pen left, and offsetY sets the
		// baseline below the cell top.
		float x = 4 - m.offsetX;
		float y = 4 + m.offsetY;
		int alpha;
		int rgb;
		int gray;
		// A 5px black stroke followed by a black fill and then a white fill produces a white glyph
		// with a dark outline.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF000000);
		paint.setStrokeWidth(5f);
		canvas.drawText(charBuf, 0, 1, x, y, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(charBuf, 0, 1, x, y, paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawText(charBuf, 0, 1, x, y, paint);

		glyphPixels.clear();
		// Opaque pixels map gray into 128..255 and translucent ones map alpha into 0..127, so one
		// alpha byte carries both outline and body. For example, opaque white gives 255, opaque
		// black gives 128, and alpha 100 gives 50.
		for (int py = 0; py < cellHeight; ++py) {
			bitmap.getPixels(rowPixels, 0, cellWidth, 0, py, cellWidth, 1);
			for (int px = 0; px < cellWidth; ++px) {
				alpha = rowPixels[px];
				gray = (alpha & 0xff);
				alpha = alpha >>> 24;
				if (alpha >= 255) {
					rgb = gray / 2 + +128;
				} else {
					rgb = (alpha / 2);
				}
				glyphPixels.put((byte) rgb);
			}
		}
		glyphPixels.flip();
		int gx = atlasWidth / cellWidth;
		int prevTexture = g.cellIndex;
		// bindTexture returns the previous binding, which is restored after the upload.
		int texture = renderer.bindTexture(GL_TEXTURE_2D, textureId);
		renderer.texSubImage2D(GL_TEXTURE_2D, 0, (prevTexture % gx) * cellWidth, (prevTexture / gx) * cellHeight, cellWidth, cellHeight, GL_ALPHA,
				GL_UNSIGNED_BYTE, glyphPixels);
		if (texture != textureId) {
			renderer.bindTexture(GL_TEXTURE_2D, texture);
		}
		return g.cellIndex;
	}

	/**
	 * Appends two triangles (6 vertices of x, y, u, v floats) for ch at penX and returns its
	 * advance plus spacing.
	 */
	public final float putGlyphQuad(GlRenderer renderer, int ch, float penX, boolean isBold, float tx) {
		int texIdx = renderGlyph(renderer, ch);
		float scale = scaleFor(ch);
		boolean slant = isBold && ch > 255;
		CharMetrics m = metricsFor(ch);
		float x1 = penX + m.offsetX - 4;
		float y1 = metrics[0].offsetY - m.offsetY - 4;
		float x2 = x1 + m.width * scale;
		float y2 = y1 + m.height;
		// Zero-advance marks that follow another zero-advance mark, or come before U+0E33, are
		// raised by offsetY minus height. This is skipped when the previous mark was
		// U+0E38..U+0E3A, unless the next character is U+0E33.
		if (m.advance == 0
		&& ((prevMetrics != null && prevMetrics.advance == 0) || lastChar == '\u0e33')) {
			float delay = m.offsetY - m.height;
			if (prevMetrics == null || prevMetrics.codepoint < 0x0E38 || prevMetrics.codepoint > 0x0E3A || lastChar == '\u0E33') {
				y1 -= delay;
				y2 -= delay;
			}
		}
		prevMetrics = m;
		// Records the last codepoint that used these metrics, which the next call reads through
		// prevMetrics. metrics[0] is shared by every unknown codepoint.
		m.codepoint = ch;
		float u1 = texCoords[texIdx * 2];
		float v1 = texCoords[texIdx * 2 + 1];
		float u2 = u1 + m.uvWidth;
		float v2 = v1 + m.uvHeight;
		// Only the '#' underscore passes a nonzero tx. It trims a third of the UV width from each
		// side, moves the quad down, and stretches its right edge to tx + 4.
		if (tx != 0) {
			float uvShift = m.uvWidth / 3;
			u1 += uvShift;
			u2 -= uvShift;
			int shift = 4;
			x1 += shift;
			y1 += shift * 1.5f;
			y2 += shift * 1.5f;
			x2 = shift + tx;
		}
		// When slant is set, each texture corner lands on the neighbouring screen corner, turning
		// the glyph image within the same box.
		vertexBuffer.putFloat(x1);
		vertexBuffer.putFloat(slant ? y2 : y1);
		vertexBuffer.putFloat(u1);
		vertexBuffer.putFloat(v1);
		vertexBuffer.putFloat(slant ? x2 : x1);
		vertexBuffer.putFloat(y2);
		vertexBuffer.putFloat(u1);
		vertexBuffer.putFloat(v2);
		vertexBuffer.putFloat(x2);
		vertexBuffer.putFloat(slant ? y1 : y2);
		vertexBuffer.putFloat(u2);
		vertexBuffer.putFloat(v2);
		// 第二个三角形
		vertexBuffer.putFloat(x1);
		vertexBuffer.putFloat(slant ? y2 : y1);
		vertexBuffer.putFloat(u1);
		vertexBuffer.putFloat(v1);
		vertexBuffer.putFloat(x2);
		vertexBuffer.putFloat(slant ? y1 : y2);
		vertexBuffer.putFloat(u2);
		vertexBuffer.putFloat(v2);
		vertexBuffer.putFloat(slant ? x1 : x2);
		vertexBuffer.putFloat(y1);
		vertexBuffer.putFloat(u2);
		vertexBuffer.putFloat(v1);

		// Slanted glyphs use altSpacing instead of spacing.
		return m.advance * scale + (slant ? altSpacing : spacing);
	}

	/**
	 * Allocates an atlas-sized, zero-filled alpha texture with clamped edges and linear filtering,
	 * then restores the previous binding.
	 */
	public final int createTexture(GlRenderer renderer) {
		renderer.genTextures(1, scratch, 0);
		int texture = renderer.bindTexture(GL_TEXTURE_2D, scratch[0]);
		renderer.texParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		renderer.texParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		renderer.texParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		renderer.texParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		renderer.texImage2D(GL_TEXTURE_2D, 0, GL_ALPHA, atlasWidth, atlasHeight, 0, GL_ALPHA, GL_UNSIGNED_BYTE, allocateNative(atlasWidth * atlasHeight));
		renderer.bindTexture(GL_TEXTURE_2D, texture);
		return scratch[0];
	}

	/**
	 * Pushes g onto the head of the LRU list and indexes it under a fresh key.
	 */
	public final void linkGlyph(Glyph g) {
		if (this.head != null) {
			g.next = this.head;
			this.head.prev = g;
			this.head = g;
		} else {
			this.head = this.tail = g;
		}
		glyphs.put(new CharKey(g.codepoint), g);
	}

	/**
	 * Removes the least recently used glyph. The list must not be empty, since g is dereferenced;
	 * renderGlyph only calls this when the atlas is full.
	 */
	public final Glyph evictGlyph() {
		Glyph g = this.tail;
		if (g != this.head) {
			this.tail = g.prev;
			this.tail.next = null;
		} else {
			this.head = this.tail = null;
		}
		glyphs.remove(keys.setCodepoint(g.codepoint));
		return g;
	}

	/**
	 * The .def stores sizes as fractions of the font size in the order advance, width, height,
	 * offsetY, offsetX. The constructor scales them to pixels, adds the 8-pixel border, and
	 * derives UV sizes from the atlas size. Example: width 0.5, size 24 and atlas 512 give 20 px
	 * and a uvWidth of about 0.039.
	 */
	public class CharMetrics {
		public int codepoint;
		public float advance;
		public float width, height;
		public float offsetX, offsetY;
		public float uvWidth, uvHeight;

		public CharMetrics(DataInputStream dataInput, int defineSize, float width, float height) {
			try {
				advance = dataInput.readFloat();
				this.width = dataInput.readFloat();
				this.height = dataInput.readFloat();
				this.offsetY = dataInput.readFloat();
				this.offsetX = dataInput.readFloat();
				this.width = (float) Math.ceil(this.width * defineSize) + 8;
				this.height = (float) Math.ceil(this.height * defineSize) + 8;
				uvWidth = this.width / width;
				uvHeight = this.height / height;
				this.offsetX = (float) Math.floor(offsetX * defineSize);
				this.offsetY = (float) Math.ceil(offsetY * defineSize);
				advance = advance * defineSize;
			} catch (Throwable t) {
				throw rethrow(t);
			}
		}

		// Rethrows checked exceptions without declaring them.
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Node of the LRU list holding the atlas cell assigned to one codepoint.
	 */
	public class Glyph {
		public int codepoint, cellIndex;
		public Glyph prev;
		public Glyph next;

		public Glyph(int codepoint, int slot) {
			this.codepoint = codepoint;
			this.cellIndex = slot;
		}

		@Override
		public boolean equals(Object other) {
			Glyph g = (Glyph) other;
			return codepoint == g.codepoint;
		}
	}

	/**
	 * Map key whose hash is the codepoint itself.
	 */
	public class CharKey {
		public int codepoint;

		public CharKey(int codepoint) {
			this.codepoint = codepoint;
		}

		public CharKey() {
		}

		public CharKey setCodepoint(int codepoint) {
			this.codepoint = codepoint;
			return this;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof CharKey))
				return false;
			CharKey key = (CharKey) other;
			return codepoint == key.codepoint;
		}

		@Override
		public int hashCode() {
			return codepoint;
		}
	}
}
