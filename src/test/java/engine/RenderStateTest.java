/*
 * Drives RenderState directly, without GL, to check what the update side of a frame records. Each
 * test opens a batch in openFrame, issues colour, view, clip, layer and draw calls, then flushes
 * and reads the RenderCommand fields of one layer of the pending batch. Draw arguments are checked
 * by the fields they land in. Sorting, clip nesting, stencil bit packing, camera projection with
 * light picking, and image loading are each covered once.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import adapter.AdaIO;

import common.RenderCommand;
import common.ScriptObj;
import common.Toolkit;

import core.ObjVector;
import core.Vector3;

import drawable.ImageSpace;

import math.Camera;
import math.Light;
import math.LightSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

/** The update side of a frame: RenderState.acquireBatch, draw calls, flushBatches. */
@RunWith(RobolectricTestRunner.class)
public class RenderStateTest {
	/**
	 * Tolerance for the float fields of commands and matrices.
	 */
	private static final float E = 1e-4f;
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void openFrame() {
		ImageSpace.initDefaults();
		// An 800x600 screen at scale 1; the camera test's projection of the origin to (400, 300)
		// follows from it.
		GsManager.screenInfo = new int[] { 0, 0, 800, 600 };
		GsManager.scale = 1;
		RenderState.resetAll();
		RenderState.enabled = true;
		// Opens the batch that each test's draw calls fill; flush hands it over.
		RenderState.acquireBatch();
	}

	@After
	public void closeFrame() {
		RenderState.enabled = false;
	}

	/** Flushes the frame and returns the commands of layer i of the batch handed to the GL side. */
	private static ObjVector flush(int layer) {
		RenderState.flushBatches();
		// takePendingBatch must report a batch, otherwise the flush left nothing to read.
		assertTrue(RenderState.takePendingBatch());
		return RenderState.pendingBatch.layers[layer].commands;
	}

	private static RenderCommand at(ObjVector commands, int i) {
		return (RenderCommand) commands.get(i);
	}

	@Test
	public void shapesTakeTheColourStackAndTheViewTransform() {
		RenderState.switchBatch(0, 3);
		RenderState.pushColor(128, 255, 0, 0.5f);
		RenderState.pushColor(-1, 0, 0, 0.5f);
		RenderState.drawLine(10, 20, 30, 40, true);
		RenderState.popColor();
		RenderState.popColor();
		RenderState.endFrameBatch();
		RenderState.translateView(100, 50, 0);
		RenderState.scaleView(2, 2, 1);
		RenderState.drawSprite(5, 6, 7, 8, 9, false);
		RenderState.endCurrentPass();
		RenderState.drawTriangle(1, 2, 3, 4, 5, 6);

		ObjVector commands = flush(1);
		assertEquals(3, commands.size());
		RenderCommand rect = at(commands, 0);
		assertEquals(10, rect.kind);
		assertEquals(10, rect.offsetX, E);
		assertEquals(40, rect.height, E);
		assertTrue(rect.visibleFlag);
		// The two colours combine: the second push passes -1 for red and keeps the first's red,
		// green and blue, while the alphas multiply, 0.5 × 0.5 = 0.25.
		assertArrayEquals(new float[] { 128 / 255f, 1, 0, 0.25f }, rect.extraFloats, E);
		// switchBatch's second argument fills the high 16 bits, 3 << 16 = 196608, and the VM's
		// call counter is added to that.
		assertEquals((3 << 16) + GsVM.getCallCounter(), rect.priority);

		RenderCommand circle = at(commands, 1);
		assertEquals(11, circle.kind);
		assertEquals(9, circle.endVertex);
		assertFalse(circle.visibleFlag);
		// Both colours were popped before this draw, so it takes plain white.
		assertArrayEquals(RenderState.whiteColor, circle.extraFloats, E);
		// translateView and scaleView, issued after endFrameBatch, show in the sprite's matrix as
		// x offset 100 and x scale 2.
		assertEquals(100, circle.matrix.m03, E);
		assertEquals(2, circle.matrix.m00, E);

		RenderCommand line = at(commands, 2);
		assertEquals(12, line.kind);
		assertEquals(6, line.alpha, E);
		// endCurrentPass dropped the view transform, so the triangle has an identity x offset and
		// scale.
		assertEquals(0, line.matrix.m03, E);
		assertEquals(1, line.matrix.m00, E);
		// The triangle was the third command recorded in this layer, and its sortIndex is 2.
		assertEquals(2, line.sortIndex);
	}

	@Test
	public void sortingDrawsLayersInOrderBackToFrontAndBatchesLockedDepthByKind() {
		// A 3D pass: layer 0 first, then blended commands far to near.
		RenderState.selectPass(0, 0);
		RenderState.endFrameBatch();
		// View translations add up: the first line sits at z -5 and the second at z -10, so
		// far-to-near order puts the second before the first.
		RenderState.translateView(0, 0, -5);
		RenderState.drawLine(0, 0, 1, 1, true);
		RenderState.translateView(0, 0, -5);
		RenderState.drawLine(0, 0, 2, 2, true);
		RenderState.endCurrentPass();
		RenderState.setLayer(0);
		RenderState.drawLine(0, 0, 3, 3, true);
		RenderState.setLayer(1);

		// A 2D pass: with depth locked, commands of one depth sort by kind.
		RenderState.switchBatch(0, 0);
		// Locks depth, so the three commands below share one depth and sort by kind.
		RenderState.setBillboardAxis(true);
		RenderState.drawSprite(0, 0, 1, 0, 8, true);
		RenderState.drawLine(0, 0, 4, 4, true);
		RenderState.drawSprite(0, 0, 2, 0, 8, true);
		RenderState.setBillboardAxis(false);

		RenderState.flushBatches();
		RenderState.takePendingBatch();
		ObjVector scene = RenderState.pendingBatch.layers[0].commands;
		// Widths 3, 2, 1: the layer-0 line drawn last, then the line at z -10, then the one at z
		// -5.
		assertEquals(3, at(scene, 0).width, E);
		assertEquals(2, at(scene, 1).width, E);
		assertEquals(1, at(scene, 2).width, E);

		ObjVector ui = RenderState.pendingBatch.layers[1].commands;
		// The line, kind 10, comes first although drawn second; the sprites keep their call order,
		// frameIndex 1 then 2.
		assertEquals(10, at(ui, 0).kind);
		assertEquals(1, at(ui, 1).frameIndex);
		assertEquals(2, at(ui, 2).frameIndex);
	}

	@Test
	public void clipRectanglesNestAndStencilLayersTakeTheirBits() {
		RenderState.switchBatch(0, 0);
		float[] clip = new float[4];
		RenderState.drawRect(0, 0, 100, 100);
		RenderState.drawRect(50, 60, 80, -20);
		RenderState.setSortKeyCopy(clip);
		// The second rect spans x 50 to 130 and, with height -20, y 40 to 60; clipped to the outer
		// 0..100 square this gives x 50, y 40, width 50, height 20.
		assertArrayEquals(new float[] { 50, 40, 50, 20 }, clip, E);
		RenderState.emitEndLayer();
		RenderState.setSortKeyCopy(clip);
		// emitEndLayer popped the inner clip, leaving the outer 100x100 one.
		assertArrayEquals(new float[] { 0, 0, 100, 100 }, clip, E);
		RenderState.emitEndLayer();

		RenderState.setLightTable(2, 3, 3);
		RenderState.emitBeginLayer();
		RenderState.emitBeginLayer();

		ObjVector commands = flush(1);
		RenderCommand inner = at(commands, 1);
		assertEquals(51, inner.kind);
		assertEquals(40, inner.offsetY, E);
		assertEquals(20, inner.height, E);
		RenderCommand closing = at(commands, 3);
		assertEquals(51, closing.kind);
		// The closing clip command carries width -1 in place of a rectangle.
		assertEquals(-1, closing.width, E);

		// Level 0 counts in the top 2 bits; the outer clip took reference 1 there.
		RenderCommand outer = at(commands, 4);
		assertEquals(52, outer.kind);
		assertEquals(519, outer.frameIndex);
		assertEquals(2 << 6, outer.startVertex);
		// 0xC0 masks the top 2 bits of a byte, and level 0's reference 2 << 6 = 128 lies inside
		// them.
		assertEquals(0xC0, outer.count);
		RenderCommand nested = at(commands, 5);
		assertEquals(514, nested.frameIndex);
		assertEquals((1 << 3) + (2 << 6), nested.startVertex);
		assertEquals(2 << 6, nested.endVertex);
		// 0xF8 covers the top 5 bits, level 0's 2 bits and 3 more below them; the nested reference
		// 1 << 3 = 8 adds to 128 for 136, while endVertex keeps only level 0's 128.
		assertEquals(0xF8, nested.count);
	}

	@Test
	public void aCameraPassCullsProjectsAndPicksActorBoxes() {
		ScriptObj values = new ScriptObj();
		float[] camera = { 0, 10, 10, 0, 0, 0, 60, 1, 100 };
		for (float v : camera) {
			values.append(new ScriptObj(v));
		}
		Camera view = new Camera();
		// fromScript reads the nine numbers from a script list; setCameraFit gives the selected
		// pass this camera, which the culling and projection calls below use.
		view.fromScript(values);
		RenderState.selectPass(0, 0);
		RenderState.currentPass.setCameraFit(view);

		// The origin falls inside the view; a sphere at x 60 or at z -500 falls outside it.
		assertTrue(RenderState.testBoundsSphere(new Vector3(), 1));
		assertFalse(RenderState.testBoundsSphere(new Vector3(60, 0, 0), 1));
		assertFalse(RenderState.testBoundsSphere(new Vector3(0, 0, -500), 1));
		Vector3 screen = Toolkit.worldToUI(0, 0, 0);
		// The origin projects to the centre of the 800x600 screen set in openFrame.
		assertEquals(400, screen.x, E);
		assertEquals(300, screen.y, E);
		// The reverse mapping from the screen centre lands back on the origin, with a looser
		// tolerance on z.
		Vector3 ground = Toolkit.UIToWorld(400, 300, 0);
		assertEquals(0, ground.x, E);
		assertEquals(0, ground.z, 1e-3f);

		// Registers a light with hero as its pick value and commits it; a pick at the screen
		// centre, where the origin projects, returns hero, while a far corner returns an empty
		// value of type 0.
		LightSource.setActive(new LightSource(0, 0, 0, 0, 1, 1, 1), new ScriptObj("hero"), null);
		LightSource.commit(null);
		LightSource.clearActive();
		assertEquals("hero", Light.pickLight(0, 400, 300).getStr());
		assertEquals(0, Light.pickLight(0, 10, 10).type());
		// Once the slots are released, the same centre pick is empty as well.
		LightSource.releaseSlots();
		assertEquals(0, Light.pickLight(0, 400, 300).type());
	}

	@Test
	public void imagesDrawTheirFramesAtAPoint() throws Exception {
		// An image file: header, one 16x16 frame with one sub-frame entry, then the pixels.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[17]);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeBoolean(true);
		out.writeBoolean(true);
		out.writeShort(1);
		out.writeShort(1);
		out.writeShort(1);
		for (float v : new float[] { -8, -8, 8, 8, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 1 }) {
			out.writeFloat(v);
		}
		out.writeInt(16);
		out.writeInt(16);
		out.writeInt(0);
		AdaIO.baseDirectory = dir.getRoot().getAbsolutePath() + "/";
		AdaIO.usePatch(true);
		new File(dir.getRoot(), "patch").mkdirs();
		Files.write(new File(dir.getRoot(), "patch/a.dsg").toPath(), bytes.toByteArray());
		// A video memory budget of 1 << 20 KB for the image load.
		VideoMemory.capacityKb = 1 << 20;

		RenderState.switchBatch(0, 0);
		GsImage image = GsImage.load("a.dsg");
		// A second load of the same name returns the cached instance.
		assertSame(image, GsImage.load("a.dsg"));
		image.drawAt(0, 30, 40);
		// Nothing is drawn under a transparent colour.
		RenderState.pushColor(-1, 0, 0, 0);
		image.drawAt(0, 1, 1);
		RenderState.popColor();

		ObjVector commands = flush(1);
		// Only the first drawAt made a command; the one under alpha 0 was skipped.
		assertEquals(1, commands.size());
		RenderCommand icon = at(commands, 0);
		assertEquals(22, icon.kind);
		assertSame(image, icon.userData);
		assertEquals(30, icon.matrix.m03, E);
		assertEquals(40, icon.matrix.m13, E);
		// 16 × 16 pixels at 4 bytes each is 1024, plus 48, giving 1072.
		assertEquals(16 * 16 * 4 + 48, image.getMemory());
	}
}
