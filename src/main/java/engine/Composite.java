package engine;

import adapter.AdaIO;

import common.Actor;
import common.MemoryBuffer;
import common.MemoryC;
import common.ReplaceRule;
import common.ScriptObj;
import common.StringTable;
import common.Toolkit;
import common.UniPath;

import core.HashMap;
import core.NumVector;
import core.ObjQueue;
import core.ObjVector;
import core.Quaternion;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A 3D composite animation resource, the sibling of Animation2, cached in its own MemoryBuffer.
 * Each clip holds timed parts (sub-clips, nested composites, particle emitters and modules), each
 * placed by keys that are interpolated linearly between their start frames.
 * Layout: short n + n UTF strings; short n clips, each: short n + n shorts frame vectors, short n +
 * n shorts (frame, sound) pairs, short n + n shorts value keys, boolean looping, short frameCount,
 * short n parts, each: short type, short name string (-1 none), short argument, short n keys of
 * KEY floats.
 */
public final class Composite implements MemoryC {
	// A key: start frame, translation x y z, rotation x y z in radians, scale x y z, alpha
	public static final int KEY = 11;
	public static MemoryBuffer compositeBuffer;
	public static ObjQueue pendingLoads;
	public static ReplaceRule callState;
	public static Quaternion rotation;
	public int memory;
	public Clip[] clips;
	public String resourceName;

	static {
		compositeBuffer = new MemoryBuffer("composite", 1572864, 3145728);
		GsMMC.appendBuffer(compositeBuffer);
		pendingLoads = new ObjQueue();
		callState = new ReplaceRule();
		rotation = new Quaternion();
	}

	public Composite(final String resourceName) {
		try (final DataInputStream in = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resourceName)))) {
			Toolkit.logResource(resourceName);
			final String[] strings = new String[in.readShort()];
			for (int i = 0; i < strings.length; ++i) {
				strings[i] = StringTable.translate(in.readUTF());
				this.memory += strings[i].length() * 2 + 16;
			}
			this.clips = new Clip[in.readShort()];
			for (int i = 0; i < this.clips.length; ++i) {
				this.clips[i] = new Clip(in, strings);
			}
			this.resourceName = resourceName;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new EngineException("Don't load composite " + resourceName);
		}
	}

	public static Composite load(final String name) {
		Composite composite = (Composite)compositeBuffer.get(name);
		if (composite == null) {
			composite = new Composite(name);
			compositeBuffer.put(composite);
			GsMMC.applyMemory(composite.memory);
		}
		return composite;
	}

	/**
	 * The composite is parsed immediately but enters the buffer only in flushPending.
	 */
	public static void preload(final String name) {
		final Composite composite = new Composite(name);
		synchronized (pendingLoads) {
			pendingLoads.appendLast(composite);
		}
	}

	public static void flushPending() {
		synchronized (pendingLoads) {
			while (pendingLoads.size() > 0) {
				final Composite composite = (Composite)pendingLoads.removeFirst();
				compositeBuffer.del(composite.resourceName);
				compositeBuffer.put(composite);
				GsMMC.applyMemory(composite.memory);
			}
		}
	}

	public static void clearAll() {
		compositeBuffer.freeAll();
		synchronized (pendingLoads) {
			pendingLoads.clear();
		}
	}

	public int getAnimationCount() {
		return this.clips.length;
	}

	public int getDuration(final int idx) {
		return this.clips[idx].frameCount;
	}

	public boolean isLooping(final int idx) {
		return this.clips[idx].looping;
	}

	/**
	 * The time is in hundredths and always wraps, as in Animation2.getTimedVector.
	 */
	public NumVector sampleScales(final int idx, final int time) {
		final Clip clip = this.clips[idx];
		if (clip.valueKeys.length < 1) {
			return Actor.emptyVector;
		}
		return Actor.findShortBlock(clip.valueKeys, (int)(time * 0.01f) % clip.frameCount, 7);
	}

	public NumVector sampleVectors(final int idx, final int frame) {
		final Clip clip = this.clips[idx];
		if (clip.frameIndices.length < 1) {
			return Actor.emptyVector;
		}
		return Actor.findEntry(clip.frameIndices, clip.looping ? frame % clip.frameCount : frame);
	}

	/**
	 * Plays the sound paired with the frame.
	 */
	public void applyBones(final int idx, final int frame) {
		if (this.clips[idx].flagKeys.length > 0) {
			Actor.playSfxFor(this.clips[idx].flagKeys, frame);
		}
	}

	/**
	 * idx = -1 collects every clip: the sounds, the modules and the nested composites.
	 */
	public void collectResources(final HashMap hashMap, final int idx, final ObjVector rules) {
		for (int c = 0; c < this.clips.length; ++c) {
			if (idx != c && idx != -1) {
				continue;
			}
			final Clip clip = this.clips[c];
			for (int i = 1; i < clip.flagKeys.length; i += 2) {
				Music.acquire(clip.flagKeys[i], 2);
			}
			for (int i = 0; i < clip.parts.length; ++i) {
				final Part part = clip.parts[i];
				if (part.type == 0) {
					this.collectResources(hashMap, part.arg, rules);
				} else if (part.type == 1) {
					ReplaceRule.linkReplacement(part.name, part.arg, rules, callState);
					if (callState.sourceText != null) {
						load(callState.sourceText).collectResources(hashMap, callState.sourceIndex, rules);
					}
				} else if (part.type == 3) {
					Module.acquire(part.name).collectResources(hashMap, rules);
				}
			}
		}
	}

	public void render(final int idx, final int time, final float x, final float y, final float z, final UniPath path, final int totalTime, final int depth, final ObjVector rules, final ScriptObj scriptObj, final String eventName) {
		final boolean moved = x != 0.0f || y != 0.0f || z != 0.0f;
		if (moved) {
			RenderState.endFrameBatch();
			RenderState.translateView(x, y, z);
		}
		this.renderPart(idx, time, path, totalTime, depth, rules, scriptObj, eventName);
		if (moved) {
			RenderState.endCurrentPass();
		}
	}

	/**
	 * time is in hundredths of a frame. A looping clip wraps, any other holds its last frame.
	 * Children get one less depth and, below zero, no rules.
	 */
	public void renderPart(final int idx, final int time, final UniPath path, final int totalTime, final int depth, final ObjVector rules, final ScriptObj scriptObj, final String eventName) {
		if (!RenderState.isEnabled()) {
			return;
		}
		if (idx < 0 || idx >= this.clips.length) {
			throw new EngineException("Composite index error " + this.resourceName + ":" + idx);
		}
		final Clip clip = this.clips[idx];
		final float t = time * 0.01f + 1.0E-6f;
		final float frame = clip.looping ? t % clip.frameCount : Math.min(t, clip.frameCount - 1);
		final ObjVector childRules = depth - 1 < 0 ? null : rules;
		final float[] k = new float[KEY];
		for (int i = 0; i < clip.parts.length; ++i) {
			final Part part = clip.parts[i];
			if (!part.sample(frame, k) || k[10] < 0.01f) {
				continue;
			}
			final int childTime = (int)((frame - k[0]) * 100.0f);
			if (k[10] < 1.0f) {
				RenderState.pushScaledColor(-1, k[10]);
			}
			RenderState.endFrameBatch();
			RenderState.translateView(k[1], k[2], k[3]);
			if (k[4] != 0.0f || k[5] != 0.0f || k[6] != 0.0f) {
				RenderState.rotateViewQuat(rotation.fromAngles(k[4], k[5], k[6]));
			}
			RenderState.scaleView(k[7], k[8], k[9]);
			path.pushKey(this.resourceName, idx, i);
			switch (part.type) {
				case 0: {
					this.renderPart(part.arg, childTime, path, totalTime, depth - 1, childRules, scriptObj, eventName);
					break;
				}
				case 1: {
					ReplaceRule.linkReplacement(part.name, part.arg, childRules, callState);
					if (callState.sourceText != null) {
						load(callState.sourceText).renderPart(callState.sourceIndex, childTime, path, totalTime, depth - 1, callState.childList, scriptObj, eventName);
					}
					break;
				}
				case 2: {
					path.pushTag(part.arg);
					ParticleEmitter.acquireEmitter(path).renderAt(childTime, true);
					path.pop();
					break;
				}
				case 3: {
					Module.acquire(part.name).renderAt(part.arg, childTime, 0.0f, 0.0f, 0.0f, path, totalTime, childRules, scriptObj, eventName);
					break;
				}
			}
			path.pop();
			RenderState.endCurrentPass();
			if (k[10] < 1.0f) {
				RenderState.popColor();
			}
		}
	}

	@Override
	public void dispose() {
		this.clips = null;
		GsMMC.freeMemory(this.memory);
		this.memory = 0;
	}

	/**
	 * Equality compares the names. Anything that is not a Composite is cast to
	 * String.
	 */
	@Override
	public boolean equals(final Object o) {
		final String s = o instanceof Composite ? ((Composite)o).resourceName : (String)o;
		return s.equals(this.resourceName);
	}

	@Override
	public int getMemory() {
		return this.memory;
	}

	@Override
	public int hashCode() {
		return this.resourceName.hashCode();
	}

	@Override
	public boolean isDiscardable() {
		return true;
	}

	public static short[] readShorts(final DataInputStream in) throws IOException {
		final short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = in.readShort();
		}
		return values;
	}

	public final class Clip {
		public short[] frameIndices;
		public short[] flagKeys;
		public short[] valueKeys;
		public boolean looping;
		public int frameCount;
		public Part[] parts;

		public Clip(final DataInputStream in, final String[] strings) throws IOException {
			this.frameIndices = readShorts(in);
			this.flagKeys = readShorts(in);
			this.valueKeys = readShorts(in);
			this.looping = in.readBoolean();
			this.frameCount = in.readShort();
			this.parts = new Part[in.readShort()];
			for (int i = 0; i < this.parts.length; ++i) {
				this.parts[i] = new Part(in, strings);
			}
			Composite.this.memory += (this.frameIndices.length + this.flagKeys.length + this.valueKeys.length) * 2 + 256;
		}
	}

	public final class Part {
		// 0 sub-clip, 1 composite by name, 2 particle emitter, 3 module
		public int type;
		public String name;
		public int arg;
		public float[] keys;

		public Part(final DataInputStream in, final String[] strings) throws IOException {
			this.type = in.readShort();
			final short nameIndex = in.readShort();
			if (nameIndex >= 0) {
				this.name = strings[nameIndex];
			}
			this.arg = in.readShort();
			this.keys = new float[in.readShort() * KEY];
			for (int i = 0; i < this.keys.length; ++i) {
				this.keys[i] = in.readFloat();
			}
			Composite.this.memory += this.keys.length * 4;
		}

		/**
		 * Writes the key at the frame into out, blended toward the next key by the share of the
		 * way between their start frames. False before the first key.
		 */
		public boolean sample(final float frame, final float[] out) {
			final int a = Actor.searchFloats(this.keys, (int)frame, KEY);
			if (a < 0 || a >= this.keys.length || frame < this.keys[a]) {
				return false;
			}
			final int b = a + KEY;
			final float share = b < this.keys.length ? Math.min(1.0f, (frame - this.keys[a]) / (this.keys[b] - this.keys[a])) : 0.0f;
			out[0] = this.keys[a];
			for (int j = 1; j < KEY; ++j) {
				out[j] = share > 0.0f ? this.keys[a + j] + (this.keys[b + j] - this.keys[a + j]) * share : this.keys[a + j];
			}
			return true;
		}
	}
}
