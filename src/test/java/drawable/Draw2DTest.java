package drawable;

import static org.junit.Assert.assertEquals;

import adapter.AdaIO;
import adapter.GlRenderer;

import common.EffectObj;
import common.RenderCommand;
import common.ScriptObj;

import core.ObjVector;

import engine.GsImage;
import engine.GsManager;
import engine.RenderState;
import engine.ShaderManager;
import engine.VideoMemory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shader.ShaderDrawer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 2D drawables in a screen pass: each draw call's command, then the GL side as the queue runs it,
 * with a shader device that records what reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class Draw2DTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	private final List<String> drawn = new ArrayList<>();
	private GlRenderer gl;

	@Before
	public void openFrame() {
		AdaIO.baseDirectory = dir.getRoot().getAbsolutePath() + "/";
		AdaIO.usePatch(true);
		new File(dir.getRoot(), "patch").mkdirs();
		VideoMemory.capacityKb = 1 << 20;
		// A game run earlier in this JVM leaves its render targets charged.
		VideoMemory.evictAll();
		ImageSpace.initDefaults();
		GsManager.screenInfo = new int[] {0, 0, 800, 600};
		GsManager.scale = 1;
		RenderState.resetAll();
		RenderState.enabled = true;
		RenderState.acquireBatch();
		RenderState.switchBatch(0, 0);
		gl = new GlRenderer(800, 600);
		ShaderManager.setShaderDevice(new ShaderDrawer() {
			@Override
			public void drawShape(GlRenderer gl, EffectObj effect, int size) {
				drawn.add("shape " + effect.width + " " + effect.order + " " + effect.byteBuf.remaining());
			}

			@Override
			public void drawTriangles(GlRenderer gl, int vertexArray, int vertexBuffer, int count) {
				drawn.add("triangles " + count);
			}
		});
	}

	@After
	public void closeFrame() {
		RenderState.enabled = false;
		ShaderManager.setUseSoftware(false);
	}

	private RenderCommand last() {
		ObjVector commands = RenderState.currentPass.commands;
		return (RenderCommand) commands.get(commands.size() - 1);
	}

	// An image of the given size whose frames are (u0, v0, u1, v1, width, height) records; line
	// height 20.
	private void image(String name, int width, int height, float[]... frames) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[21]);
		out.writeShort(frames.length);
		out.writeShort(1);
		out.writeShort(0);
		for (float[] frame : frames) {
			for (float v : frame) {
				out.writeFloat(v);
			}
		}
		for (float v : new float[] {0, 0, 0, 10, 20, 0}) {
			out.writeFloat(v);
		}
		out.writeInt(width);
		out.writeInt(height);
		Files.write(new File(dir.getRoot(), "patch/" + name).toPath(), bytes.toByteArray());
	}

	// A filled polygon of three points reaches the shape drawer as three points of two floats.
	@Test
	public void polygonKeepsItsPoints() {
		ObjVector points = new ObjVector();
		for (float v : new float[] {0, 0, 100, 0, 50, 80}) {
			points.append(new ScriptObj(v));
		}
		RenderState.drawPolygon(points, true);
		RenderCommand polygon = last();
		assertEquals(13, polygon.kind);
		Shape.drawBuffer(gl, RenderState.currentBatch.byteBuffer, polygon.frameIndex, polygon.visibleFlag ? 4 : 2);
		assertEquals("shape 4 3 24", drawn.get(0));
	}

	// Numbers take a sign glyph; text maps digits and letters to frames; glyphs advance by their
	// width plus the spacing. A nine-panel stretches by the requested size less its borders.
	@Test
	public void bitmapTextAndNinePanelsLayOut() throws IOException {
		float[][] glyphs = new float[12][];
		for (int i = 0; i < glyphs.length; i++) {
			glyphs[i] = new float[] {i / 12f, 0, (i + 1) / 12f, 1, 10, 20};
		}
		image("digits.img", 120, 20, glyphs);
		image("panel.img", 64, 64, new float[] {0.25f, 0.25f, 0.75f, 0.75f, 64, 64});
		GsImage digits = GsImage.load("digits.img");
		// Labels then draw with the program in use, so no texture is uploaded here.
		ShaderManager.setUseSoftware(true);

		BitmapText.drawText(digits, null, -12, false, 1, 2, 0, 0, 0);
		RenderCommand number = last();
		assertEquals(20, number.kind);
		BitmapText label = (BitmapText) number.payload;
		label.render(gl, digits, (String) number.tag, number.frameIndex, number.visibleFlag, number.startVertex, number.endVertex);
		assertEquals(18, label.bufferIds[1]);
		assertEquals(36, label.bufferIds[2]);
		assertEquals(20, label.bufferIds[3]);

		BitmapText.drawText(digits, "a1", 0, false, 1, 0, 0, 0, 0);
		RenderCommand text = last();
		label = (BitmapText) text.payload;
		label.render(gl, digits, (String) text.tag, text.frameIndex, text.visibleFlag, text.startVertex, text.endVertex);
		assertEquals(12, label.bufferIds[1]);
		assertEquals(20, label.bufferIds[2]);
		// one character is text too, not a line list
		BitmapText.drawText(digits, "7", 0, false, 1, 0, 0, 0, 0);
		text = last();
		label = (BitmapText) text.payload;
		label.render(gl, digits, (String) text.tag, text.frameIndex, text.visibleFlag, text.startVertex, text.endVertex);
		assertEquals(6, label.bufferIds[1]);
		assertEquals(10, label.bufferIds[2]);

		GsImage panel = GsImage.load("panel.img");
		BitmapText.drawNinePanel(panel, 0, 0, 200, 100, 0);
		RenderCommand nine = last();
		assertEquals(21, nine.kind);
		((BitmapText) nine.payload).renderOffset(gl, panel, nine.offsetX, nine.offsetY, nine.frameIndex, nine.visibleFlag);
		assertEquals("triangles 54", drawn.get(drawn.size() - 1));
		assertEquals(184, BitmapText.sharedParams.matrix[0][0], 0);
		assertEquals(84, BitmapText.sharedParams.matrix[0][1], 0);
	}

	// Inline image codes: icons wrap at the area's right edge and $N starts a new row. Drawing a
	// range of rows emits the icon and text commands for those rows.
	@Test
	public void textAreaWrapsIconsIntoRows() throws IOException {
		float[] icon = {0, 0, 1, 1, 30, 16};
		image("icons.img", 90, 16, icon, icon, icon);
		TextArea area = new TextArea("$I00$I01$I02$N$I00", "icons.img", new ScriptObj(70), 20, 0, 24, 0, 0, 0);
		assertEquals(3, area.getRowCount());
		assertEquals(60, area.getTotalHeight());
		// Each row holds x, y, -(frame + 1), width per icon; y centres the 16-high icon in 24.
		int[][] rows = {{0, 4, -1, 30, 30, 4, -2, 30}, {0, 4, -3, 30}, {0, 4, -1, 30}};
		for (int r = 0; r < rows.length; r++) {
			core.NumVector row = (core.NumVector) area.rows.get(r);
			assertEquals(rows[r].length, row.size());
			for (int i = 0; i < rows[r].length; i++) {
				assertEquals(rows[r][i], row.get(i));
			}
		}
		area.draw(1, 5, 0, 0);
		RenderCommand text = last();
		ObjVector commands = RenderState.currentPass.commands;
		RenderCommand icons = (RenderCommand) commands.get(commands.size() - 2);
		assertEquals(30, icons.kind);
		assertEquals(31, text.kind);
		assertEquals(1, icons.frameIndex);
		assertEquals(3, icons.startVertex);
	}

	// A clip of 10 frames whose one action draws a frame of an image: frame 2 at (10, 20) from key
	// frame 0, frame 3 at (30, 20) from key frame 5. The actor steps one frame per update.
	@Test
	public void frameAnimationDrawsTheKeyOfItsTime() throws IOException {
		float[] glyph = {0, 0, 1, 1, 10, 20};
		image("frames.img", 40, 20, glyph, glyph, glyph, glyph);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1);
		out.writeUTF("frames.img");
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(1);
		for (int i = 0; i < 3; i++) {
			out.writeShort(0);
		}
		out.writeShort(1);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeShort(0);
		out.writeShort(-1);
		out.writeShort(0);
		out.writeShort(10);
		out.writeBoolean(false);
		out.writeShort(0);
		out.writeShort(2);
		for (float v : new float[] {0, 3, 0, 2, 10, 20, 1, 1, 0, 1, 0, -1, -1, 0, 5, 3, 0, 3, 30, 20, 1, 1, 0, 1, 0, -1, -1, 0}) {
			out.writeFloat(v);
		}
		for (int i = 0; i < 4; i++) {
			out.writeShort(0);
		}
		out.writeBoolean(false);
		out.writeShort(10);
		out.writeBoolean(false);
		out.writeShort(0);
		Files.write(new File(dir.getRoot(), "patch/a.an").toPath(), bytes.toByteArray());
		RenderState.setVm(new engine.GsVM(new common.ScriptBridge(null, new common.ScriptStack(null, true, true)), 0, 0, 0));

		Animation2 actor = new Animation2("a.an", 0);
		assertEquals(1000, actor.length);
		int[][] expected = {{2, 10}, {3, 30}};
		for (int step = 0; step < 2; step++) {
			for (int i = 0; i < 6 * step; i++) {
				actor.update();
			}
			actor.draw(0, 0, 0);
			RenderCommand icon = last();
			assertEquals(22, icon.kind);
			assertEquals(expected[step][0], icon.frameIndex);
			assertEquals(expected[step][1], icon.matrix.m03, 0);
			assertEquals(20, icon.matrix.m13, 0);
		}
	}
}
