package drawable;

import static org.junit.Assert.assertEquals;

import adapter.AdaIO;

import common.MatrixCache;
import common.RenderCommand;
import common.RenderQueue;
import common.ScriptBridge;
import common.ScriptObj;
import common.ScriptStack;
import common.Skeleton;

import engine.GsManager;
import engine.GsVM;
import engine.RenderState;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Actors drawn in a 3D pass. A one-bone skeleton whose bone moves x 0 to 100 over sequence 0
 * (frames 0..10), then y 0 to 100 over sequence 1 (frames 10..20); a one-batch mesh skinned to it,
 * and the module joining them. A particle definition and its image; flat ground at height 5.
 */
public class ActorTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	private interface Writer {
		void write(DataOutputStream out) throws IOException;
	}

	private void file(String name, Writer writer) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writer.write(new DataOutputStream(bytes));
		Files.write(new File(dir.getRoot(), "patch/" + name).toPath(), bytes.toByteArray());
	}

	private static void floats(DataOutputStream out, float... values) throws IOException {
		for (float v : values) {
			out.writeFloat(v);
		}
	}

	@BeforeClass
	public static void memory() {
		engine.EngineConfig.setInt("OS", 1);
		engine.EngineConfig.setInt("TotalMemory", 65536);
		engine.EngineConfig.setInt("VideoMemory", 1024);
		engine.GsMMC.initialize();
		engine.VideoMemory.initialize();
		Skeleton.initMemory();
		MatrixCache.initBuffer();
	}

	@Before
	public void frame() throws IOException {
		AdaIO.baseDirectory = dir.getRoot().getAbsolutePath() + "/";
		AdaIO.usePatch(true);
		new File(dir.getRoot(), "patch").mkdirs();
		file("m.sk", out -> {
			out.writeBoolean(false);
			out.writeShort(2);
			for (int s = 0; s < 2; s++) {
				for (int i = 0; i < 4; i++) {
					out.writeShort(0);
				}
				out.writeShort(s * 10);
				out.writeShort(s * 10 + 10);
				out.writeBoolean(false);
			}
			out.writeShort(1);
			out.writeShort(-1);
			floats(out, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1);
			// Key times are stored halved; timeScale 2 maps frame f to key time 2f.
			out.writeShort(3);
			for (int[] key : new int[][] {{0, 0, 0}, {10, 100, 0}, {20, 100, 100}}) {
				out.writeShort(key[0]);
				out.writeShort(key[1]);
				out.writeShort(key[2]);
				out.writeShort(0);
			}
			out.writeShort(0);
			floats(out, 0, 1, 0, 1, 0, 1);
			out.writeShort(0);
			out.writeFloat(2);
		});
		file("m.mh", out -> {
			out.writeShort(1);
			floats(out, 0, 0, 0, 10);
			out.writeInt(1);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(-1);
			out.writeShort(1);
			out.writeByte(0);
			for (int i = 0; i < 9; i++) {
				out.writeInt(0);
			}
		});
		file("m.md", out -> {
			out.writeShort(1);
			out.writeInt(0);
			out.writeBoolean(false);
			for (int i = 0; i < 3; i++) {
				out.writeInt(0);
			}
			for (int i = 0; i < 5; i++) {
				out.writeBoolean(false);
			}
			floats(out, 0, 0, 0, 0);
			out.writeInt(0);
			floats(out, 0, 1);
			out.writeBoolean(true);
			out.writeUTF("m.sk");
			out.writeBoolean(true);
			out.writeUTF("m.mh");
		});
		// A composite whose clip of 10 frames moves the module from x 0 to 100.
		file("c.cp", out -> {
			out.writeShort(1);
			out.writeUTF("m.md");
			out.writeShort(1);
			for (int i = 0; i < 3; i++) {
				out.writeShort(0);
			}
			out.writeBoolean(false);
			out.writeShort(10);
			out.writeShort(1);
			out.writeShort(3);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(2);
			floats(out, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1);
			floats(out, 10, 100, 0, 0, 0, 0, 0, 1, 1, 1, 1);
		});
		// A 64x64 image with one 16x16 frame.
		file("p.img", out -> {
			out.write(new byte[21]);
			out.writeShort(1);
			out.writeShort(0);
			out.writeShort(0);
			floats(out, 0, 0, 16, 16, 0, 0);
			out.writeInt(64);
			out.writeInt(64);
		});
		// Two particles a time unit, for one unit in each cycle of one, living 1.5 units: the 4
		// particles start at 0, 0.5, 1 and 1.5 and repeat every 2 units.
		file("0007.pe", out -> {
			out.writeInt(1);
			out.writeInt(0);
			out.writeInt(2);
			floats(out, 0, 0, 2, 0);
			out.writeBoolean(false);
			out.writeBoolean(false);
			floats(out, 0, 1, 1, 1.5f, 0, 0, 0);
			for (int i = 0; i < 4; i++) {
				out.writeInt(0);
			}
			out.writeUTF("p.img");
			for (int i : new int[] {0, 0, 0, 1, 1, 0}) {
				out.writeInt(i);
			}
			floats(out, 0, 0);
			out.writeShort(0);
			floats(out, 0, 0, 0, 0);
			out.writeShort(0);
			floats(out, 0, 0);
			out.writeShort(0);
			floats(out, 1, 0);
			out.writeShort(0);
			floats(out, 0, 0);
			out.writeShort(0);
			out.writeInt(0xffffff);
			out.writeInt(0xffffff);
			out.writeInt(0);
			floats(out, 0, 0);
			for (int i = 0; i < 3; i++) {
				out.writeInt(0);
			}
		});
		file("flat.ee", out -> {
			out.writeShort(6);
			for (int i = 0; i < 5; i++) {
				out.writeShort(0);
			}
			floats(out, 0, 0, 0, 64, 10, 64);
			out.writeInt(64);
			for (int i = 0; i < 64; i++) {
				out.writeShort(5);
			}
			out.writeInt(1);
			out.writeShort(0);
			for (int i : new int[] {1, 1, 0, 0}) {
				out.writeShort(i);
			}
		});
		GsManager.screenInfo = new int[] {0, 0, 800, 600};
		GsManager.scaleRatio = 1;
		ImageSpace.initDefaults();
		RenderState.resetAll();
		RenderState.setVm(new GsVM(new ScriptBridge(null, new ScriptStack(null, true, true)), 0, 0, 0));
		RenderState.acquireBatch();
		// A camera 100 units up the z axis, looking at the origin.
		ScriptObj camera = new ScriptObj();
		float[] values = {0, 0, 100, 0, 0, 0, 60, 1, 1000};
		for (int i = 0; i < values.length; i++) {
			camera.getAVal(i).setDec(values[i]);
		}
		RenderState.emitObjectPass(0, 0, camera);
	}

	private static RenderCommand lastMesh() {
		RenderQueue pass = RenderState.currentPass;
		RenderCommand command = (RenderCommand) pass.commands.get(pass.commands.size() - 1);
		assertEquals(40, command.kind);
		return command;
	}

	// x of the bone matrix packed after the batch header of the mesh command
	private static float boneX(RenderCommand command) {
		return RenderState.currentBatch.floatBuffer.get(command.startVertex + 4 + 3);
	}

	// Blending from sequence 0 into sequence 1 over 4 frames: after one frame the old pose, one
	// frame in (x 10), still weighs 3/4 against the new pose at its start (x 100).
	@Test
	public void blendsIntoTheNextSequence() {
		ModuleDrawable actor = new ModuleDrawable("m.md", 0, false);
		actor.setFrame(1, 4);
		actor.update();
		actor.draw(0, 0, 0);
		assertEquals(32.5f, boneX(lastMesh()), 1e-3f);
		for (int i = 0; i < 3; i++) {
			actor.update();
		}
		assertEquals(0, actor.getProgress(), 0);
		actor.update();
		actor.draw(0, 0, 0);
		// Blend over: sequence 1 one frame in.
		assertEquals(100, boneX(lastMesh()), 1e-3f);
	}

	// Half way through the composite's clip, its module part sits half way along its keys and
	// plays its own sequence from the key's start.
	@Test
	public void compositePlacesItsParts() {
		ModuleDrawable module = new ModuleDrawable("m.md", 0, false);
		Composite composite = new Composite("c.cp", 0, true);
		assertEquals(1000, composite.length);
		for (int i = 0; i < 5; i++) {
			module.update();
			composite.update();
		}
		module.draw(0, 0, 0);
		RenderCommand alone = lastMesh();
		composite.draw(0, 0, 0);
		RenderCommand placed = lastMesh();
		assertEquals(50, boneX(alone), 1e-3f);
		assertEquals(50, boneX(placed), 1e-3f);
		assertEquals(50, placed.matrix.m03 - alone.matrix.m03, 1e-3f);
	}

	// The visible particles as (index, time in its cycle) pairs: a particle shows for its 1.5-unit
	// life, is gone for the rest of its 2-unit cycle, then shows again.
	@Test
	public void particlesLiveAndComeBack() {
		ParticleDrawable actor = new ParticleDrawable("7.pe");
		int[][] visible = {{0}, {0, 1}, {0, 1, 2}, {1, 2, 3}, {0, 2, 3}};
		int[] times = {0, 60, 120, 170, 210};
		for (int t = 0; t < times.length; t++) {
			actor.setPosition(times[t]);
			actor.draw(0, 0, 0);
			RenderQueue pass = RenderState.currentPass;
			RenderCommand command = (RenderCommand) pass.commands.get(pass.commands.size() - 1);
			assertEquals(41, command.kind);
			assertEquals(visible[t].length, RenderState.currentBatch.floatBuffer.get(command.frameIndex + 1), 0);
			for (int i = 0; i < visible[t].length; i++) {
				assertEquals(visible[t][i], engine.ParticleEmitter.sampleBuffer[i * 2], 0);
			}
		}
	}

	// Shadow blobs on the ground: one sized by its height over the ground, one below the ground
	// dropped; the layer hands them on as one command when the frame is flushed, 64 at most.
	@Test
	public void shadowBlobsFollowTheGround() {
		Trail.setTexturePath("p.img");
		math.Terrain ground = math.Terrain.load("flat.ee");
		RenderState.drawQuad(ground, 10, 56, 20, 100);
		RenderState.drawQuad(ground, 30, -10, 20, 100);
		for (int i = 0; i < 64; i++) {
			RenderState.drawQuad(ground, 40 + i, 56, 20, 100);
		}
		RenderState.drawLine(0, 0, 1, 1, true);
		RenderQueue pass = RenderState.currentPass;
		RenderState.flushBatches();
		RenderCommand shadow = null;
		for (int i = 0; i < pass.commands.size(); i++) {
			if (((RenderCommand) pass.commands.get(i)).kind == 55) {
				shadow = (RenderCommand) pass.commands.get(i);
			}
		}
		assertEquals(64 * 4, shadow.frameIndex);
		float[] point = (float[]) shadow.payload;
		assertEquals(10, point[0], 0);
		assertEquals(6, point[1], 0);
		assertEquals(20, point[2], 0);
		assertEquals(150, point[3], 1e-3f);
		assertEquals(40, point[4], 0);
		// the 65th point kept (x 103) is left out
		assertEquals(102, point[63 * 4], 0);
	}
}
