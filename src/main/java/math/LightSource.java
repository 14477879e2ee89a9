package math;

import common.ScriptObj;

import core.Matrix4;
import core.NumVector;
import core.ObjVector;
import core.Vector3;

import engine.RenderState;

/**
 * The pick box of an actor, from a 7-entry block: kind, centre x, y, z and half sizes x, y, z in
 * model units. While the actor draws, its box is active, and the first mesh drawn registers it in
 * a slot with the view matrix and pass of the moment, so that Light.pickLight can find the actor's
 * script object under a touch. The slots are released every frame and when a button takes a touch.
 */
public final class LightSource {
	public static ObjVector slots = new ObjVector();
	public static int slotCount;
	public static LightSource active;
	public static ScriptObj activeScript;
	public static Vector3 tempCenter = new Vector3();
	public static Vector3 tempScale = new Vector3();

	public int kind;
	public Vector3 center;
	public Vector3 half;

	/**
	 * One registration of a box; depth is set by Light.pickLight.
	 */
	public static final class Slot {
		public LightSource source;
		public ScriptObj script;
		public Matrix4 view = new Matrix4();
		public int group;
		public float depth;
	}

	public LightSource(int kind, int x, int y, int z, int halfX, int halfY, int halfZ) {
		this.kind = kind;
		center = new Vector3(x, y, z);
		half = new Vector3(halfX, halfY, halfZ);
	}

	/**
	 * Frustum test of a box block (same layout) under the current model transform.
	 */
	public static boolean testVisible(NumVector box) {
		Matrix4 mvp = RenderState.currentMvp();
		mvp.getScale(tempScale);
		float scale = Math.max(Math.max(tempScale.x, tempScale.y), tempScale.z);
		mvp.transform(tempCenter.set(box.get(1), box.get(2), box.get(3)));
		float x = box.get(4), y = box.get(5), z = box.get(6);
		return RenderState.testBoundsSphere(tempCenter, (float) Math.sqrt(x * x + y * y + z * z) * scale);
	}

	/**
	 * The owner is the mesh or composite that draws the actor.
	 */
	public static void setActive(LightSource light, ScriptObj script, Object owner) {
		active = light;
		activeScript = script;
	}

	public static void clearActive() {
		active = null;
	}

	public static void commit(common.MeshData mesh) {
		if (active == null || !RenderState.isEnabled()) {
			return;
		}
		if (slotCount == slots.size()) {
			slots.append(new Slot());
		}
		Slot slot = (Slot) slots.get(slotCount++);
		slot.source = active;
		slot.script = activeScript;
		slot.view.fromMatrix(RenderState.currentView());
		slot.group = RenderState.currentDepthKey() / 100;
		active = null;
	}

	public static void releaseSlots() {
		slotCount = 0;
	}
}
