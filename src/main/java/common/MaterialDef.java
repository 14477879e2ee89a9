/*
 * Holds one material's settings, filled either from a binary stream or from a script array, and
 * turns its five texture names into texture handles. resolve must run before resolveTextures,
 * because resolveTextures reads the textures array that resolve fills. copyFrom copies names but
 * not loaded textures, so a copy needs its own resolve. resolveTextures writes each texture's
 * index into an EffectObj and marks it invisible as soon as a texture yields 0.
 */
package common;

import adapter.GlRenderer;

import core.ObjVector;

import engine.GsImage;

import java.io.DataInputStream;

public final class MaterialDef {
	public int type;
	public String name;
	public int width;
	public int height;
	public int flags;
	public String[] textureNames;
	public EventHandler[] textures;
	public float[] values;
	public int index;
	public float speed;
	public float alpha;

	public MaterialDef() {
		this.textureNames = new String[5];
		this.textures = new EventHandler[5];
		this.values = new float[4];
	}

	/**
	 * An empty script string becomes null, so an empty texture slot reads the same as an absent
	 * one.
	 */
	public final String getOptString(ScriptObj s) {
		String str = s.getStr();
		return (str.length() == 0) ? null : str;
	}

	public void copyFrom(MaterialDef mat) {
		this.type = mat.type;
		this.name = mat.name;
		this.width = mat.width;
		this.height = mat.height;
		this.flags = mat.flags;
		for (int n = 0; n < 5; n++) {
			this.textureNames[n] = mat.textureNames[n];
		}
		for (int n = 0; n < 4; n++) {
			this.values[n] = mat.values[n];
		}
		this.index = mat.index;
		this.speed = mat.speed;
		this.alpha = mat.alpha;
	}

	/**
	 * A presence flag comes first; when it is false, null is returned and no string follows in the
	 * stream.
	 */
	public static String readOptString(DataInputStream dis) {
		try {
			return dis.readBoolean() ? dis.readUTF() : null;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The stream is read in a fixed order: type, name, width, height, flags, five optional texture
	 * names, four values, index, speed and alpha.
	 */
	public MaterialDef(DataInputStream dis) {
		this.textureNames = new String[5];
		this.textures = new EventHandler[5];
		this.values = new float[4];
		try {
			this.type = dis.readInt();
			this.name = readOptString(dis);
			this.width = dis.readInt();
			this.height = dis.readInt();
			this.flags = dis.readInt();
			for (int n = 0; n < 5; n++) {
				this.textureNames[n] = readOptString(dis);
			}
			for (int n = 0; n < 4; n++) {
				this.values[n] = dis.readFloat();
			}
			this.index = dis.readInt();
			this.speed = dis.readFloat();
			this.alpha = dis.readFloat();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The array position selects the field: positions 5 to 9 are texture names and 13 to 16 are
	 * the four values, which is a different order from the binary layout, where the values come
	 * before index. Items of type 0 are skipped and leave their field unchanged, and positions
	 * past 16 are ignored.
	 */
	public void parseFrom(ScriptObj s) {
		ObjVector ary = s.getAry();
		int len = ary.size();
		for (int n = 0; n < len; n++) {
			ScriptObj item = (ScriptObj) ary.get(n);
			if (item.type() == 0) {
				continue;
			}
			switch (n) {
			case 0:
				this.type = item.getNum();
				break;
			case 1:
				this.name = item.getStr();
				break;
			case 2:
				this.width = item.getNum();
				break;
			case 3:
				this.height = item.getNum();
				break;
			case 4:
				this.flags = item.getNum();
				break;
			case 5:
				this.textureNames[0] = this.getOptString(item);
				break;
			case 6:
				this.textureNames[1] = this.getOptString(item);
				break;
			case 7:
				this.textureNames[2] = this.getOptString(item);
				break;
			case 8:
				this.textureNames[3] = this.getOptString(item);
				break;
			case 9:
				this.textureNames[4] = this.getOptString(item);
				break;
			case 10:
				this.index = item.getNum();
				break;
			case 11:
				this.speed = item.getDec();
				break;
			case 12:
				this.alpha = item.getDec();
				break;
			case 13:
				this.values[0] = item.getDec();
				break;
			case 14:
				this.values[1] = item.getDec();
				break;
			case 15:
				this.values[2] = item.getDec();
				break;
			case 16:
				this.values[3] = item.getDec();
				break;
			}
		}
	}

	public final EventHandler findTexture(String path) {
		return (path != null) ? GsImage.load(path) : null;
	}

	public void resolveTextures(GlRenderer d, EffectObj rs) {
		rs.visible = true;
		for (int n = 0; n < 5; n++) {
			// A null slot has no texture and leaves its index in rs untouched.
			if (this.textures[n] != null) {
				rs.indices[n] = this.textures[n].handleEvent(d);
				// An index of 0 hides the effect, and the remaining slots are left unresolved.
				if (rs.indices[n] == 0) {
					rs.visible = false;
					return;
				}
			}
		}
	}

	public void resolve() {
		for (int n = 0; n < 5; n++) {
			this.textures[n] = this.findTexture(this.textureNames[n]);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
