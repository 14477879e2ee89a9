package math;

import common.ScriptObj;

import core.Matrix4;
import core.ObjVector;
import core.Vector4;

import engine.GsManager;
import engine.RenderState;

/**
 * Picks the actors whose boxes (LightSource slots) lie under a screen point.
 */
public final class Light {
	public static ScriptObj resultList = new ScriptObj();
	public static Matrix4 tempMatrix = new Matrix4();
	public static Vector4 tempCorner = new Vector4();

	/**
	 * Projects every box registered in the group with the current projection and returns the
	 * script object of the nearest box whose screen rectangle holds (x, y), in screen pixels, or an
	 * empty object. getResultList then holds all of them, nearest first.
	 */
	public static ScriptObj pickLight(int group, int x, int y) {
		int[] screen = GsManager.getScreenInfo();
		ObjVector hits = new ObjVector();
		for (int i = 0; i < LightSource.slotCount; i++) {
			LightSource.Slot slot = (LightSource.Slot) LightSource.slots.get(i);
			if (slot.group != group) {
				continue;
			}
			RenderState.currentProjection().mul(slot.view, tempMatrix);
			LightSource box = slot.source;
			float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
			slot.depth = Float.MAX_VALUE;
			for (int c = 0; c < 8; c++) {
				Vector4 p = tempCorner.set(box.center.x + ((c & 1) == 0 ? -box.half.x : box.half.x),
						box.center.y + ((c & 2) == 0 ? -box.half.y : box.half.y),
						box.center.z + ((c & 4) == 0 ? -box.half.z : box.half.z), 1);
				tempMatrix.mul(p).scalar();
				float px = (p.x + 1) / 2 * screen[2];
				float py = (1 - p.y) / 2 * screen[3];
				left = Math.min(left, px);
				right = Math.max(right, px);
				top = Math.min(top, py);
				bottom = Math.max(bottom, py);
				slot.depth = Math.min(slot.depth, p.z);
			}
			if (x < left || x > right || y < top || y > bottom) {
				continue;
			}
			int at = 0;
			while (at < hits.size() && ((LightSource.Slot) hits.get(at)).depth <= slot.depth) {
				at++;
			}
			hits.insert(at, slot);
		}
		ObjVector list = new ObjVector();
		for (int i = 0; i < hits.size(); i++) {
			list.append(new ScriptObj(((LightSource.Slot) hits.get(i)).script));
		}
		resultList.setAry(list);
		return list.size() > 0 ? (ScriptObj) list.get(0) : new ScriptObj();
	}

	public static ScriptObj getResultList() {
		return resultList;
	}
}
