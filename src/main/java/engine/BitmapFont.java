/*
 * Keeps at most two bitmap fonts in a static slot array, each wrapping a FontAtlas built from
 * static settings that configure must set before createFont, because the constructor reads
 * canvasSize and scale. Drawing goes drawText to the atlas's quad buffer and then drawGlyph, which
 * draws in software or fills a pooled EffectObj with colors and passes it to the shader device.
 * Measuring sums atlas char widths plus per-glyph spacing, scaled by targetPixelHeight/canvasSize.
 * initGlyphWidths must run before any drawGlyph with textMode 2 or more, and disposeAll resets
 * every atlas and drops the loaded image.
 */
package engine;

import adapter.FontAtlas;
import adapter.GlRenderer;

import common.ColorRgba;
import common.EffectObj;
import common.Toolkit;

import shader.ShaderDrawer;

public final class BitmapFont {
	public FontAtlas atlas;
	public float spacing;
	public float altSpacing;
	
	public BitmapFont(int slot, int cellWidth, int cellHeight, int cellCount, float verticalSpacing, float scaleFactor) {
		// Estimated kilobytes charged against the configured video memory budget, using integer
		// division; e.g. cells 512x512 with 100 cells gives (262144 + 76800)/1024 = 331.
		int kbMemory = (cellWidth*cellHeight + 32*24*cellCount)/1024;		
		int vram = EngineConfig.readInt("VideoMemory");
		EngineConfig.setInt("VideoMemory", vram - kbMemory);
		
		atlas = new FontAtlas(slot, canvasSize, cellWidth, cellHeight, cellCount, verticalSpacing, scaleFactor, scale);
		spacing = verticalSpacing;
		altSpacing = scaleFactor;		
	}
	
	public static void configure(int size, String font, int height, float scale) {
		canvasSize = size;
		fontName = font;
		lineHeight = height;
		BitmapFont.scale = scale;
	}
	
	public static void drawAll(GlRenderer r3d) {
		for (int i = 0; i < fonts.length; i++) {
			if (fonts[i] != null) fonts[i].atlas.clearIfDirty(r3d);
		}
	}
	
	public static BitmapFont getFont(int slot) {
		return fonts[slot];
	}
	
	public static void createFont(int slot, int cellWidth, int cellHeight, int cellCount, float verticalSpacing, float scaleFactor) {
		// Slot must be 0 or 1 since fonts has two entries; creating slot 0 also points slot 1 at
		// the same font, so create slot 1 afterwards if it should differ.
		fonts[slot] = new BitmapFont(slot, cellWidth, cellHeight, cellCount, verticalSpacing, scaleFactor);
		if (slot == 0) {
			fonts[1] = fonts[0];
		}
	}
	
	public int getCanvasSize() {
		return canvasSize;
	}
	
	public static void initGlyphWidths() {
		// The image is reloaded on every call, but widths are computed only once, while
		// glyphWidths is still null.
		fontData = GsImage.load(fontName);
		if (glyphWidths == null) {
			float[] uvBox = new float[6];
			glyphWidths = new float[fontData.getFrameCount()];		
			for (int i = 0; i < glyphWidths.length; i++) {
				fontData.getFrameUvs(i, uvBox);
				// Each frame's width is taken from the first value of its UV box.
				glyphWidths[i] = uvBox[0];
			}
		}
	}
	
	public static void disposeAll(GlRenderer r3d) {
		for (int i = 0; i < fonts.length; i++) {
			if (fonts[i] != null) {
				fonts[i].atlas.reset(r3d);
			}
		}
		fontData = null;
	}
	
	/**
	 * A null text draws the single code point val; an empty text draws nothing.
	 */
	public void drawText(GlRenderer r3d, String text, int val, int colorA, int colorB, boolean drop, int drawMode, int align) {
		int[] quad;
		if (text != null) {
			if (text.length() > 0) {
				quad = atlas.getTextBuffer(r3d, text);
			} else {
				return;
			}
		} else {
			quad = atlas.getCodepointBuffer(r3d, val);
		}
		drawGlyph(r3d, quad, colorA, colorB, drop, drawMode, align);
	}
	
	public void drawTextAt(String text, int colorA, float x, float y, int drawMode, int targetPixelHeight) {
		if (text != null) {
			// Null text is not rejected here and goes on to drawLabel.
			if (text.length() < 1) return;
		}
		RenderState.endFrameBatch();
		RenderState.translateView(x, y, 0);
		// E.g. targetPixelHeight 32 on a 64-pixel canvas gives a 0.5 scale.
		float sc = (float) targetPixelHeight / canvasSize;
		RenderState.scaleView(sc, sc, 1);
		
		RenderState.drawLabel(this, text, colorA, drawMode);
		
		RenderState.endCurrentPass();
	}
	
	/**
	 * Builds a vertex array whose attribute 0 reads four floats per vertex, tightly packed, from
	 * vertexBuffer; drawGlyph caches the returned id in quadBuffer[5].
	 */
	public final int createQuadBuffer(GlRenderer r3d, int vertexBuffer) {
		ShaderDrawer shader = ShaderManager.getShaderDevice();		
		shader.resetBindings();
		int[] idx = new int[1];
		r3d.genVertexArrays(1, idx, 0);
		r3d.noOp(idx[0]);
		// 34962 = GL_ARRAY_BUFFER, 5126 = GL_FLOAT
		r3d.bindBuffer(34962, vertexBuffer);
		r3d.enableVertexAttribArray(0);
		r3d.vertexAttribPointer(0, 4, 5126, false, 0, 0);
		r3d.noOp(0);
		return idx[0];
	}
	
	public final void drawGlyph(GlRenderer r3d, int[] quadBuffer, int colorA, int colorB, boolean outline, int textMode, int cornerIdx) {
		// The vertex array is made lazily, once per quad buffer, and only when the renderer
		// supports them.
		if (GlRenderer.hasVertexArrayObject && quadBuffer[5] == 0) {
			quadBuffer[5] = createQuadBuffer(r3d, quadBuffer[1]);
		}
		
		// The x alignment uses quadBuffer[3] scaled by 0.01, y uses quadBuffer[4] unscaled; the
		// offset is applied before any early return below.
		float tx = GsImage.alignOffsetX(cornerIdx, quadBuffer[3]*0.01f);
		float ty = GsImage.alignOffsetY(cornerIdx, quadBuffer[4]);
		if (tx != 0 || ty != 0) {
			r3d.translateViewModel(tx, ty, 0);
		}
		
		if (ShaderManager.getUseSoftware()) {
			// The software path ignores both colors, the outline flag and textMode.
			ShaderManager.getShaderDevice().drawTrianglesWithWhite(r3d, quadBuffer[5], quadBuffer[1], quadBuffer[2]);
			return;
		}
		EffectObj param = EffectObj.obtain();		
		ShaderDrawer shader = ShaderManager.getShaderDevice();
		param.indices[3] = quadBuffer[0];
		
		ColorRgba strokeColor = EngineConfig.getColor(colorA);
		ColorRgba backColor = EngineConfig.getColor(colorB);
		
		if (textMode >= 2) {
			param.indices[4] = fontData.handleEvent(r3d);
			// A zero handle aborts the draw, leaving the view translation in place.
			if (param.indices[4] == 0) return;
			param.colorA[0] = textMode;
			param.colorA[1] = backColor.red;
			param.colorA[2] = backColor.green;
			param.colorA[3] = backColor.blue;
			param.colorB[0] = canvasSize;
			param.colorB[1] = outline? lineHeight : 0;
			// colorA here is an index into glyphWidths, so it must be within the image's frame
			// count.
			param.colorB[2] = glyphWidths[colorA];
			param.colorB[3] = 0;
		} else {
			param.colorA[0] = textMode;
			param.colorA[1] = strokeColor.red;
			param.colorA[2] = strokeColor.green;
			param.colorA[3] = strokeColor.blue;
			param.colorB[0] = 0;
			param.colorB[1] = backColor.red;
			param.colorB[2] = backColor.green;
			param.colorB[3] = backColor.blue;
		}
		
		param.frame = quadBuffer[1];
		param.elapsed = quadBuffer[5];
		param.order = quadBuffer[2];
		
		shader.drawFont(r3d, param);		
	}
	
	public float measureText(String text, int numericCode, int targetPixelHeight) {
		if (text != null) {
			if (text.length() > 0) {
				return measureString(targetPixelHeight, text);
			}
			return 0;
		} 
		return measureNumber(targetPixelHeight, numericCode);
	}
	
	// A leading '@' or '#' is a marker and is not measured; '@' also selects the alternate spacing.
	public final float measureString(int targetPixelHeight, String text) {
		float scale = (float) targetPixelHeight / canvasSize;
		char start = text.charAt(0);
		boolean isDash = start == '@';
		boolean isHash = start == '#';
		float step = spacing;
		start = 0;
		if (isDash) {
			step = altSpacing;
			start = 1;
		}
		if (isDash || isHash) {
			start = 1;
		}
		float pos = 0;
		for (int i = start ; i < text.length(); i++) {
			pos += atlas.charWidth(text.charAt(i)) + step;
		}
		return pos*scale;
	}
	
	// The first char of the parsed buffer holds the digit count.
	public final float measureNumber(int targetPixelHeight, int numericCode) {
		char[] digitsWithCount = Toolkit.parseNumber(numericCode);
		return measureChars(targetPixelHeight, digitsWithCount, 1, digitsWithCount[0]);
	}
	
	public float measureGlyph(int glyphCode) {
		return atlas.charWidth(glyphCode) + spacing;
	}
	
	public final float measureChars(int targetPixelHeight, char[] buffer, int offset, int count) {
		float scale = (float) targetPixelHeight / canvasSize;
		float pos = 0;
		// Reads buffer[offset] through buffer[offset+count-1]; each glyph adds spacing, including
		// the last.
		for (int i = offset; i < offset + count; i++) {
			pos += atlas.charWidth(buffer[i]) + spacing;
		}
		return pos*scale;
	}
	
	public static float[] glyphWidths;
	public static GsImage fontData;
	
	/**
	 * Used as a divisor in every measure and in drawTextAt, so configure must set it to a non-zero
	 * value.
	 */
	public static int canvasSize;
	public static String fontName;
	public static float lineHeight;

	public static float scale;
	public static BitmapFont[] fonts = new BitmapFont[2];
}
