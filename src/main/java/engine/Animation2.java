/*
 * Loads animation resources from binary streams into clips of timed actions, and draws a clip at a
 * given time. For each action it finds the active key frame, moves its values by rate and
 * acceleration terms or a cubic path, and then, by key type, plays nested clips or animations,
 * effects, particle layers, icons, text, sprites or buttons. Loaded instances are cached in a
 * shared memory buffer keyed by resource name. preload parses off the cache and flushPending moves
 * queued instances in. The static scratch vectors and callState are shared by every call and
 * overwritten on each use, so their values must be read right after they are filled.
 */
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
import core.Vector2;

import drawable.Button2;
import drawable.ImageRef;
import drawable.TextArea;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Memory counted in memory is reported through getMemory and handed back to GsMMC by dispose.
 */
public final class Animation2 implements MemoryC{
	/**
	 * Cache for every loaded instance, registered with GsMMC in the static block. load and
	 * flushPending insert into it and releaseAll empties it.
	 */
	public static MemoryBuffer animationBuffer;
	/**
	 * Instances built by preload that are waiting for flushPending; every access locks on the
	 * queue itself.
	 */
	public static ObjQueue pendingLoads;
	/**
	 * Scratch vectors for path interpolation in playFrame; their values only matter within one key
	 * evaluation.
	 */
	public static Vector2 tempVecA;
	public static Vector2 tempVecB;
	/**
	 * Filled by ReplaceRule.linkReplacement and read right after. A nested play refills it, which
	 * is why playNested copies the fields it still needs into locals first.
	 */
	public static ReplaceRule callState;
	/**
	 * Estimated byte size: summed while parsing (strings, 256 per clip, array sizes), or read as
	 * one int in the outline format.
	 */
	public int memory;
	/**
	 * Indexed from 1 by key type 1 (arg1 - 1), while externalNames below is indexed from 0 by key
	 * type 3.
	 */
	public String[] animNames;
	public String[] externalNames;
	public Clip[] clips;
	public String resourceName;
	/**
	 * Set only by the outline constructor; playFrame draws nothing for such instances.
	 */
	public boolean simpleFormat;
	
	static{
		animationBuffer = new MemoryBuffer("animation", 1572864, 3145728);
		GsMMC.appendBuffer(animationBuffer);
		pendingLoads = new ObjQueue();
		tempVecA = new Vector2();
		tempVecB = new Vector2();
		callState = new ReplaceRule();
	}

	/**
	 * Used by the Clip and Action constructors to add their array sizes to the enclosing instance;
	 * returns the new total.
	 */
	public static int addMemory(final Animation2 animation, final int n) {
		return animation.memory += n;
	}

	/**
	 * Clearing the queue as well keeps flushPending from putting back instances that were queued
	 * before the release.
	 */
	public static void releaseAll() {
		Animation2.animationBuffer.freeAll();
		synchronized (pendingLoads) {
			Animation2.pendingLoads.clear();
		}
	}

	/**
	 * Passes clip n's flag keys and the value n2 to Actor.playSfxFor; a clip with no flag keys
	 * does nothing.
	 */
	public void applyFrame(final int n, final int n2) {
		final short[] flagKeys = this.clips[n].flagKeys;
		if (flagKeys.length < 1) {
			return;
		}
		Actor.playSfxFor(flagKeys, n2);
	}

	@Override
	public void dispose() {
		// Zeroing memory after freeing it means a second dispose frees nothing more.
		externalNames = null;
		animNames = null;
		clips = null;
		GsMMC.freeMemory(memory);
		memory = 0;
	}

	/**
	 * Equality compares the names. Anything that is not an Animation2 is cast to
	 * String.
	 */
	@Override
	public boolean equals(final Object o) {
		String s;
		if (o instanceof Animation2) {
			s = ((Animation2)o).resourceName;
		} else {
			s = (String)o;
		}
		return s.equals(resourceName);
	}

	@Override
	public int getMemory() {
		return memory;
	}

	@Override
	public int hashCode() {
		// Hashing the name agrees with equals, which also accepts a bare String, so the buffer can
		// be looked up with a resource name.
		return resourceName.hashCode();
	}

	/**
	 * Returns the cached instance when there is one. Otherwise it parses the full format when
	 * AdaIO reports the resource exists, or the outline format when it does not, caches the result
	 * and charges its memory to GsMMC.
	 */
	public static Animation2 load(final String s) {
		Animation2 animation2 = (Animation2)Animation2.animationBuffer.get(s);
		if (animation2 == null) {
			if (AdaIO.resourceIsExist(s, false)) {
				animation2 = new Animation2(s);
			} else {
				animation2 = new Animation2(s, true);
			}
			Animation2.animationBuffer.put(animation2);
			GsMMC.applyMemory(animation2.memory);
		}
		return animation2;
	}

	/**
	 * Parsing happens right away and outside the lock; only the queue append is synchronized, and
	 * the instance stays out of the cache until flushPending.
	 */
	public static void preload(final String s) {
		final Animation2 animation2 = new Animation2(s);
		synchronized (pendingLoads) {
			Animation2.pendingLoads.appendLast(animation2);
		}
	}

	/**
	 * Reads flagKeys as pairs and passes the second entry of each pair to Music.acquire. With four
	 * entries, indices 1 and 3 are used.
	 */
	public final void applyFrameFlags(final int n) {
		final short[] flagKeys = this.clips[n].flagKeys;
		for (int i = 1; i < flagKeys.length; i += 2) {
			Music.acquire(flagKeys[i], 2);
		}
	}

	/**
	 * Deleting by name before put replaces any instance already cached under the same name with
	 * the queued one.
	 */
	public static void flushPending() {
		synchronized (pendingLoads) {
			while (Animation2.pendingLoads.size() > 0) {
				final Animation2 animation2 = (Animation2)Animation2.pendingLoads.removeFirst();
				Animation2.animationBuffer.del(animation2.resourceName);
				Animation2.animationBuffer.put(animation2);
				GsMMC.applyMemory(animation2.memory);
			}
		}
	}

	/**
	 * Looping clips wrap the time by frameCount: with 8 frames, n2 19 looks up 3. Non-looping
	 * clips pass n2 unchanged. A clip with no frame indices gives Actor.emptyVector.
	 */
	public NumVector getFrameVector(final int n, final int n2) {
		final Clip clip = this.clips[n];
		final short[] frameIndices = clip.frameIndices;
		if (frameIndices.length < 1) {
			return Actor.emptyVector;
		}
		return Actor.findEntry(frameIndices, clip.looping ? n2 % clip.frameCount : n2);
	}

	/**
	 * State slots: 0 enable flag, 1 name, 2 setup argument, 3 setup function, 4 callback argument,
	 * 5 callback function, 6 cached TextArea. Without a usable reference it uses
	 * action.defaultState and skips the enable check.
	 */
	public final void updateTextAction(final Action action, final ObjVector ary) {
		ScriptObj scriptObj = ReplaceRule.getRefAt(action.argIndex, ary);
		final Descriptor info = action.info;
		if (scriptObj == null || scriptObj.type() == 0) {
			scriptObj = action.defaultState;
		} else {
			final boolean bol = getOrCreateItem(scriptObj, 0).getBol();
			if (!bol) {
				return;
			}
		}
		// The TextArea is built once per state object and kept in slot 6, so later calls only draw
		// or call back.
		TextArea textArea = (TextArea)getOrCreateItem(scriptObj, 6).getObj();
		if (textArea == null) {
			final ScriptObj nameItem = getOrCreateItem(scriptObj, 1);
			String str;
			if (nameItem.type() == 3) {
				str = nameItem.getStr();
			} else {
				str = info.defaultName;
			}
			// A comma list becomes an array of numbers and a single entry becomes one number:
			// "1,2" gives two elements, "3" gives 3.
			final String[] split = info.frameList.split(",");
			final ScriptObj scriptObj2 = new ScriptObj();
			if (split.length > 1) {
				for (int i = 0; i < split.length; ++i) {
					scriptObj2.append(new ScriptObj(Integer.parseInt(split[i])));
				}
			} else {
				scriptObj2.setNum(Integer.parseInt(split[0]));
			}
			textArea = new TextArea(str, info.resourceName, scriptObj2, info.maxWidth, info.targetId, info.pageId, info.defaultNum, info.offset, info.angle);
			getOrCreateItem(scriptObj, 6).setObj(textArea);
			final ScriptObj setupArg = getOrCreateItem(scriptObj, 2);
			final ScriptObj setupFunc = getOrCreateItem(scriptObj, 3);
			if (setupFunc.type() != 0) {
				textArea.setup(setupArg, setupFunc.getStr(), null);
			}
		}
		// With no callback function the text area draws itself; otherwise the script gets a
		// two-slot array holding the callback argument and the text area.
		final ScriptObj funcItem = getOrCreateItem(scriptObj, 5);
		if (funcItem.type() == 0) {
			textArea.draw(0, -1, 0.0f, 0.0f);
			return;
		}
		final ScriptObj argItem = getOrCreateItem(scriptObj, 4);
		// The cache belongs to the descriptor, so every state object drawn by this action shares
		// it and refills it before each call.
		ScriptObj cache = info.cache;
		if (cache == null) {
			final ObjVector ary2 = new ObjVector();
			for (int j = 0; j < 2; ++j) {
				ary2.append(new ScriptObj());
			}
			cache = new ScriptObj(ary2);
			info.cache = cache;
		}
		getAryItem(cache, 0).set(argItem);
		getAryItem(cache, 1).setObj(textArea);
		RenderState.callScript(funcItem.getStr(), cache);
	}

	/**
	 * Time is in hundredths of a frame: n2 650 becomes frame 6, and with 4 frames it wraps to 2.
	 * The lookup reads blocks of 5 shorts.
	 */
	public NumVector getTimedVector(final int n, final int n2) {
		final Clip clip = this.clips[n];
		final short[] valueKeys = clip.valueKeys;
		if (valueKeys.length < 1) {
			return Actor.emptyVector;
		}
		return Actor.findShortBlock(valueKeys, (int)(n2 * 0.01f) % clip.frameCount, 5);
	}

	/**
	 * State slots: 0 enable flag, 1 content (a string, or a number that replaces the text), 2
	 * style number, 3 callback argument, 4 callback function, 5 shortened text. Without state it
	 * draws the descriptor's default name.
	 */
	public final void updateSpriteAction(final Action action, final ObjVector ary) {
		final ScriptObj refAt = ReplaceRule.getRefAt(action.argIndex, ary);
		final boolean hasState = refAt != null && refAt.type() != 0;
		ScriptObj scriptObj;
		ScriptObj scriptObj2;
		if (hasState) {
			final boolean bol = getOrCreateItem(refAt, 0).getBol();
			if (!bol) {
				return;
			}
			scriptObj = getOrCreateItem(refAt, 1);
			scriptObj2 = getOrCreateItem(refAt, 2);
			if (scriptObj2.type() != 2) {
				scriptObj2 = null;
			}
		} else {
			scriptObj = (scriptObj2 = null);
		}
		final Descriptor info = action.info;
		String defaultName = info.defaultName;
		int n3;
		if (scriptObj != null) {
			if (scriptObj.type() == 3) {
				defaultName = scriptObj.getStr();
			}
			if (scriptObj.type() == 2) {
				n3 = scriptObj.getNum();
				defaultName = null;
			} else {
				n3 = 0;
			}
		} else {
			n3 = 0;
		}
		final int targetId = info.targetId;
		// Only text with a state object and a non-zero maxWidth is shortened; the result replaces
		// the text and the numeric content is reset to 0.
		if (hasState && info.maxWidth != 0 && defaultName != null) {
			// Cache the shortened text so it is measured only once
			final ScriptObj ellipsizedItem = getOrCreateItem(refAt, 5);
			// Slot 5 is filled only while empty, so a later change to slot 1 keeps showing the
			// earlier shortened text.
			if (ellipsizedItem.type() == 0) {
				final String frameList = info.frameList;
				int n2;
				if (frameList != null) {
					// The first character of frameList is read as a digit font id: "2,5" gives 2.
					n2 = frameList.charAt(0) - '0';
				} else {
					n2 = 0;
				}
				ellipsizedItem.setStr(this.ellipsize(n2, defaultName, info.pageId, info.maxWidth + 1));
			}
			defaultName = ellipsizedItem.getStr();
			n3 = 0;
		}
		// Cache slots: 0 callback argument, 1 ImageRef (only for image text, built from the name
		// seen on the first call), 2 text or number, 3 targetId.
		ScriptObj cache = info.cache;
		if (cache == null) {
			final ObjVector ary2 = new ObjVector();
			for (int j = 0; j < 4; ++j) {
				ary2.append(new ScriptObj());
			}
			cache = new ScriptObj(ary2);
			if (info.resourceName != null) {
				getAryItem(cache, 1).setObj(new ImageRef(defaultName, info.variant == 1, 1.0f, info.extra));
			}
			info.cache = cache;
		}
		ScriptObj funcObj = null;
		ScriptObj argItem = null;
		if (hasState) {
			funcObj = getOrCreateItem(refAt, 4);
			if (funcObj.type() != 0) {
				argItem = getOrCreateItem(refAt, 3);
			}
		}
		// Dropping the local cache reference when there is no callback selects the direct drawing
		// calls below; info.cache itself is kept.
		if (funcObj == null || funcObj.type() == 0) {
			cache = null;
		}
		if (cache != null) {
			final ScriptObj aryItem = getAryItem(cache, 2);
			if (defaultName != null) {
				aryItem.setStr(defaultName);
			} else {
				aryItem.setNum(n3);
			}
			getAryItem(cache, 0).set(argItem);
			getAryItem(cache, 3).setNum(targetId);
		}
		final String resourceName = info.resourceName;
		if (resourceName != null) {
			final GsImage image = GsImage.load(resourceName);
			if (cache == null) {
				RenderState.drawGlyphs(image, defaultName, n3, info.variant == 1, 1.0f, info.extra, 0.0f, 0.0f, targetId);
			} else {
				RenderState.callScript(funcObj.getStr(), cache);
			}
		} else {
			// A font size digit in frameList is applied only for this draw and reset to 0
			// afterwards, so later text uses the default size.
			final String frameList2 = info.frameList;
			int n4;
			if (frameList2 != null) {
				n4 = frameList2.charAt(0) - '0';
			} else {
				n4 = 0;
			}
			int num;
			if (scriptObj2 != null) {
				num = scriptObj2.getNum();
			} else {
				num = info.defaultNum;
			}
			RenderState.setTextStyle(info.pageId, num, info.offset, info.mode == 1, info.angle);
			if (n4 > 0) {
				RenderState.setTextSize(n4);
			}
			if (cache == null) {
				RenderState.drawText(defaultName, n3, 0.0f, 0.0f, targetId);
			} else {
				RenderState.callScript(funcObj.getStr(), cache);
			}
			if (n4 > 0) {
				RenderState.setTextSize(0);
			}
		}
	}

	/**
	 * n is a 1-based index into animNames. The resolved source animation is loaded or fetched from
	 * the cache, and its clip plays with the resolved child list as replacements and ary2 as
	 * state. The target script runs afterwards with the values copied before the nested play.
	 */
	public final void playNested(final int n, final int n2, final int n3, final UniPath uniPath, final int n4, final int n5, final ObjVector ary, final ObjVector ary2) {
		ReplaceRule.linkReplacement(this.animNames[n - 1], n2, ary, Animation2.callState);
		final ScriptObj targetObj = Animation2.callState.targetObj;
		final String targetKey = Animation2.callState.targetKey;
		final String sourceText = Animation2.callState.sourceText;
		if (sourceText != null) {
			final Animation2 nested = load(sourceText);
			nested.playFrame(Animation2.callState.sourceIndex, n3, uniPath, n4, n5, Animation2.callState.childList, ary2, null, null);
		}
		if (targetKey != null) {
			RenderState.callScript(targetKey, targetObj);
		}
	}

	/**
	 * Resolves external name n; a resolved source draws as an image icon at the resolved index,
	 * then the target script, if any, runs.
	 */
	public final void playEffect(final int n, final int n2, final ObjVector ary) {
		ReplaceRule.linkReplacement(this.externalNames[n], n2, ary, Animation2.callState);
		final String sourceText = Animation2.callState.sourceText;
		if (sourceText != null) {
			RenderState.drawIcon(GsImage.load(sourceText), Animation2.callState.sourceIndex);
		}
		final String targetKey = Animation2.callState.targetKey;
		if (targetKey != null) {
			RenderState.callScript(targetKey, Animation2.callState.targetObj);
		}
	}

	/**
	 * The tag is pushed only to find this layer's emitter and popped right away, leaving uniPath
	 * unchanged. The array is the action's keyData, so the child time n3 is used only when the
	 * first key starts at 0 with type 2.
	 */
	public final void applyLayer(final int n, final int n2, final UniPath uniPath, final int n3, final float[] array) {
		uniPath.pushTag(n);
		final ParticleEmitter emitter = ParticleEmitter.acquireEmitter(uniPath);
		uniPath.pop();
		emitter.renderAt((array[0] == 0.0f && array[1] == 2.0f)? n3 : n2, true);
	}

	/**
	 * State slots: 0 enable flag, 1 override, 2 callback argument, 3 callback function. A type 4
	 * override draws its Actor or ImageRef. A type 2 number replaces the variant, and -1
	 * suppresses drawing. Other override types draw nothing. The callback runs after any drawing.
	 */
	public final void drawIconAction(final Action action, final int n, final UniPath uniPath, final int n2, final ObjVector ary) {
		final ScriptObj refAt = ReplaceRule.getRefAt(action.argIndex, ary);
		final boolean hasState = refAt != null && refAt.type() != 0;
		ScriptObj stateItem = null;
		ScriptObj argItem;
		ScriptObj funcItem;
		if (hasState) {
			final boolean bol = getOrCreateItem(refAt, 0).getBol();
			if (!bol) {
				return;
			}
			stateItem = getOrCreateItem(refAt, 1);
			if (stateItem.type() == 0) {
				stateItem = null;
			}
			argItem = getOrCreateItem(refAt, 2);
			funcItem = getOrCreateItem(refAt, 3);
			if (funcItem.getStr() == null) {
				funcItem = null;
			}
		} else {
			funcItem = null;
			argItem = null;
		}
		if (stateItem != null && stateItem.type() != 2) {
			if (stateItem.type() == 4) {
				if (stateItem.getObj() instanceof Actor) {
					final Actor actor = (Actor)stateItem.getObj();
					actor.draw(0.0f, 0.0f, 0.0f);
				} else {
					final ImageRef imageRef = (ImageRef)stateItem.getObj();
					RenderState.drawIcon(GsImage.load(imageRef.name), imageRef.count);
				}
			}
		} else {
			final Descriptor info = action.info;
			if (info.resourceName != null && (stateItem == null || stateItem.getNum() != -1)) {
				final int n3 = (stateItem != null)?stateItem.getNum():info.variant;
				// Mode 1 treats the resource as an animation and plays the chosen clip at time n;
				// other modes draw it as an image icon.
				if (info.mode == 1) {
					load(info.resourceName).playFrame(n3, n, uniPath, n2, 0, null, null, null, null);
				} else {
					RenderState.drawIcon(GsImage.load(info.resourceName), n3);
				}
			}
		}
		if (funcItem != null) {
			RenderState.callScript(funcItem.getStr(), argItem);
		}
	}

	/**
	 * State slots: 0 enable flag, 1 label or rule array, 2 callback argument, 3 callback function,
	 * 4 down flag, 5 call-always flag, 6 cached Button2, 7 last seen down flag. The button is
	 * built once per state object.
	 */
	public final void updateButton(final Action action, final ObjVector ary) {
		ScriptObj scriptObj = ReplaceRule.getRefAt(action.argIndex, ary);
		if (scriptObj == null || scriptObj.type() == 0) {
			scriptObj = action.defaultState;
		} else {
			final boolean bol = getOrCreateItem(scriptObj, 0).getBol();
			if (!bol) {
				return;
			}
		}
		Button2 button = (Button2)getOrCreateItem(scriptObj, 6).getObj();
		if (button == null) {
			final Descriptor info = action.info;
			if (info.resourceName != null) {
				final ScriptObj nameItem = getOrCreateItem(scriptObj, 1);
				button = new Button2(info.resourceName, 4);
				if (nameItem.type() == 0 && info.defaultName != null) {
					nameItem.setStr(info.defaultName);
				}
				// A type 5 slot is used directly as the rule list. Anything else is wrapped as one
				// rule [true, reference to slot 1], so the button follows later changes to slot 1.
				if (nameItem.type() == 5) {
					button.getAnimation().setRules(nameItem.getAry());
				} else {
					final ObjVector entry = new ObjVector();
					entry.append(new ScriptObj(true));
					final ScriptObj ref = new ScriptObj();
					ref.setRef(nameItem);
					entry.append(ref);
					final ObjVector args = new ObjVector();
					args.append(new ScriptObj(entry));
					button.getAnimation().setRules(args);
				}
			} else {
				button = new Button2(info.mode, info.variant, 8);
			}
			getOrCreateItem(scriptObj, 6).setObj(button);
		}
		// Slot 7 mirrors slot 4, so setDown is called only when the flag changes and not on every
		// frame.
		final ScriptObj downItem = getOrCreateItem(scriptObj, 4);
		final ScriptObj lastDownItem = getOrCreateItem(scriptObj, 7);
		if (!downItem.equals(lastDownItem)) {
			lastDownItem.set(downItem);
			button.setDown(!lastDownItem.getBol());
		}
		final int buttonState = button.updateState(RenderState.getVm().canRun());
		button.draw(0.0f, 0.0f, false);
		final ScriptObj argItem = getOrCreateItem(scriptObj, 2);
		final ScriptObj funcItem = getOrCreateItem(scriptObj, 3);
		final ScriptObj callAlways = getOrCreateItem(scriptObj, 5);
		// With slot 5 set, the callback runs every frame with the button state; otherwise only
		// result 3 calls it and result 2 releases the active button.
		if (funcItem != null && callAlways.getBol()) {
			final Descriptor info = action.info;
			ScriptObj cache = info.cache;
			if (cache == null) {
				final ObjVector ary2 = new ObjVector();
				ary2.append(new ScriptObj());
				ary2.append(new ScriptObj());
				cache = new ScriptObj(ary2);
				info.cache = cache;
			}
			getAryItem(cache, 0).set(argItem);
			getAryItem(cache, 1).setNum(buttonState);
			RenderState.callScript(funcItem.getStr(), cache);
		} else {
			if (buttonState == 3 && funcItem.type() == 3) {
				RenderState.callScript(funcItem.getStr(), argItem);
			}
			if (buttonState == 2) {
				Button2.releaseActive();
			}
		}
	}

	/**
	 * Unlike getOrCreateItem this does not grow the array; the cache arrays are built with the
	 * slot count each caller reads.
	 */
	public final ScriptObj getAryItem(final ScriptObj obj, final int index) {
		return (ScriptObj)obj.getAry().get(index);
	}

	public boolean isLooping(final int n) {
		return this.clips[n].looping;
	}

	/**
	 * n and n2 are the key's scale values, used as a size in hundredths: 1.5 becomes 150. Without
	 * a callback only an image resource is drawn. With a callback, a resource-less action first
	 * draws an aligned rect and closes the layer after the script.
	 */
	public final void drawPositioned(final Action action, final float n, final float n2, final ObjVector ary) {
		final ScriptObj refAt = ReplaceRule.getRefAt(action.argIndex, ary);
		final boolean hasState = refAt != null && refAt.type() != 0;
		ScriptObj argItem;
		ScriptObj funcItem;
		if (hasState) {
			final boolean bol = getOrCreateItem(refAt, 0).getBol();
			if (!bol) {
				return;
			}
			argItem = getOrCreateItem(refAt, 1);
			funcItem = getOrCreateItem(refAt, 2);
			if (funcItem.getStr() == null) {
				funcItem = null;
			}
		} else {
			argItem = null;
			funcItem = null;
		}
		final Descriptor info = action.info;
		final int widthPx = (int)(n * 100.0f);
		final int heightPx = (int)(n2 * 100.0f);
		final String resourceName = info.resourceName;
		if (resourceName != null && funcItem == null) {
			RenderState.drawSpriteRect(GsImage.load(resourceName), 0.0f, 0.0f, widthPx, heightPx, info.targetId);
			return;
		}
		if (funcItem == null) {
			return;
		}
		if (resourceName == null) {
			final float width = widthPx;
			// The y alignment changes sign when the view is neither billboard nor active, matching
			// the y flip applied in play.
			RenderState.drawRect(GsImage.alignOffsetX(info.targetId, width), RenderState.isBillboardOrActive()?GsImage.alignOffsetY(info.targetId, heightPx):(-GsImage.alignOffsetY(info.targetId, heightPx)), width, heightPx);
		}
		ScriptObj cache = info.cache;
		if (cache == null) {
			final ObjVector ary2 = new ObjVector();
			for (int i = 0; i < 4; ++i) {
				ary2.append(new ScriptObj());
			}
			cache = new ScriptObj(ary2);
			info.cache = cache;
		}
		getAryItem(cache, 0).set(argItem);
		getAryItem(cache, 1).setStr(info.resourceName);
		getAryItem(cache, 2).setNum(widthPx);
		getAryItem(cache, 3).setNum(heightPx);
		RenderState.callScript(funcItem.getStr(), cache);
		if (info.resourceName == null) {
			RenderState.emitEndLayer();
		}
	}

	/**
	 * Returns null for a null list, an index past the end, or an entry that is null or of type 0.
	 */
	public final ObjVector getNestedAry(final ObjVector ary, final int n) {
		if (ary == null || ary.size() <= n) {
			return null;
		}
		final ScriptObj scriptObj = (ScriptObj)ary.get(n);
		if (scriptObj != null && scriptObj.type() != 0) {
			return scriptObj.getAry();
		}
		return null;
	}

	/**
	 * Grows the array with empty objects until index i exists, so asking for slot 6 of an empty
	 * array appends seven. The entry is returned through getRef.
	 */
	public final ScriptObj getOrCreateItem(final ScriptObj obj, final int i) {
		final ObjVector ary = obj.getAry();
		while (ary.size() <= i) {
			ary.append(new ScriptObj());
		}
		return ((ScriptObj)ary.get(i)).getRef();
	}

	/**
	 * Glyph widths are scaled by textSize / canvas size and added until they reach the limit, which is
	 * the max width minus the ellipsis width. With width 100 and ellipsis 12, characters are kept
	 * while the running width stays below 88.
	 */
	public final String ellipsize(final int fontId, final String text, final int textSize, final int maxWidth) {
		final StringBuffer sb = new StringBuffer();
		final BitmapFont font = BitmapFont.getFont(fontId);
		final float limitWidth = maxWidth;
		// Text that already fits is returned as the same string.
		if (font.measureText(text, 0, textSize) <= limitWidth) {
			return text;
		}
		final float glyphScale = (float) textSize / font.getCanvasSize();
		final String ellipsis = EngineConfig.readString("Ellipsis");
		final int limit = (int)(limitWidth - font.measureText(ellipsis, 0, textSize));
		float runningWidth = 0.0f;
		for (int i = 0; i < text.length(); ++i) {
			final char ch = text.charAt(i);
			runningWidth += font.measureGlyph(ch) * glyphScale;
			// The character that crosses the limit is replaced by the ellipsis and nothing after
			// it is kept.
			if (!(runningWidth < limit)) {
				sb.append(ellipsis);
				break;
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * The translation and y flip are applied only when needed, and each is paired with
	 * endCurrentPass. adjustUsage brackets the whole frame.
	 */
	public void play(final int n, final int n2, final float n3, final float n4, final UniPath uniPath, final int n5, final int n6, final ObjVector ary, final ObjVector ary2, final ScriptObj scriptObj, final String s) {
		final boolean hasOffset = n3 != 0.0f || n4 != 0.0f;
		final boolean billboard = RenderState.isBillboardOrActive();
		if (hasOffset || !billboard) {
			RenderState.endFrameBatch();
			if (hasOffset) {
				RenderState.translateView(n3, n4, 0.0f);
			}
			if (!billboard) {
				RenderState.scaleView(1.0f, -1.0f, 1.0f);
			}
		}
		RenderState.adjustUsage(true);
		this.playFrame(n, n2, uniPath, n5, n6, ary, ary2, scriptObj, s);
		RenderState.adjustUsage(false);
		if (hasOffset || !billboard) {
			RenderState.endCurrentPass();
		}
	}

	/**
	 * n is the clip, n2 the time in hundredths of a frame, n3 the child time, n4 the remaining
	 * nesting depth, ary the replacement list, ary2 the state list, and scriptObj and s the
	 * callback data. It draws when rendering is enabled, or when any list or callback is given.
	 */
	public void playFrame(int n, int n2, final UniPath uniPath, int n3, final int n4, final ObjVector ary, final ObjVector ary2, final ScriptObj scriptObj, final String s) {
		if (this.simpleFormat || this.clips == null) {
			return;
		}
		if (RenderState.isEnabled() || ary != null || ary2 != null || s != null) {
			if (n < 0 || n >= this.clips.length) {
				throw new EngineException("Animation index error " + this.resourceName + ":" + n);
			}
			final boolean looping = this.clips[n].looping;
			// In auto test, looping clips with more than one frame are frozen at time 0.
			if (RenderState.autoTest && looping && this.clips[n].frameCount > 1) {
				n2 = (n3 = 0);
			}
			// Layer, scale and depth offset are saved here and restored after the action loop.
			final int n5 = RenderState.getLayer();
			if (this.clips[n].reverse) {
				RenderState.setLayer(2);
			}
			final int n6 = RenderState.getTimeScale();
			if (this.clips[n].blendMode != 0) {
				RenderState.setLodScale(this.clips[n].blendMode);
			}
			final int stackValue = RenderState.getStackValue();
			// The epsilon keeps exact times from rounding down: 1234 gives frame 12 and fraction
			// about .34, and 700 stays frame 7.
			final float n7 = 1.0E-6f + n2 * 0.01f;
			final int n8 = (int)n7;
			final float n9 = n7 - n8;
			// When the depth reaches below zero the replacement list is no longer passed to
			// children.
			final int childDepth = n4 - 1;
			ObjVector ary4;
			if (childDepth < 0) {
				ary4 = null;
			} else {
				ary4 = ary;
			}
			final int quality = EngineConfig.readInt("Quality");
			final Action[] actions = this.clips[n].actions;
			// Actions run from last to first, and actions above the configured quality are
			// skipped.
			for (int i = actions.length - 1; i >= 0; --i) {
				final Action action = actions[i];
				if (action.minQuality <= quality) {
					final int n10 = action.frameSpan - 1;
					int n11;
					// Looping actions wrap by span - 1 (span 5, frame 12 gives 0). Others clamp to
					// it (frame 12 gives 4).
					if (looping && n10 > 0) {
						n11 = n8 % n10;
					} else {
						n11 = Math.min(n8, n10);
					}
					// Each key frame holds 14 floats
					final int keyOffset = Actor.searchFloats(action.keyData, n11, 14);
					if (keyOffset >= 0) {
						// Key layout: start, type, arg1, arg2, x, y, scale x, scale y, rotation,
						// alpha, time offset, delta index, path index, child time offset. A
						// negative type draws nothing.
						final int keyStart = (int)action.keyData[keyOffset];
						final int keyType = (int)action.keyData[keyOffset + 1];
						final int arg1 = (int)action.keyData[keyOffset + 2];
						final int arg2 = (int)action.keyData[keyOffset + 3];
						if (keyType >= 0) {
							float dx = action.keyData[keyOffset + 4];
							float dy = action.keyData[keyOffset + 5];
							float scaleX = action.keyData[keyOffset + 6];
							float scaleY = action.keyData[keyOffset + 7];
							float rotation = action.keyData[keyOffset + 8];
							float alpha = action.keyData[keyOffset + 9];
							final int timeOffset = (int)action.keyData[keyOffset + 10];
							final int deltaIdx = (int)action.keyData[keyOffset + 11];
							final int pathIdx = (int)action.keyData[keyOffset + 12];
							final int childTimeOffset = (int)action.keyData[keyOffset + 13];
							// elapsed is the time since this key started, with the fractional frame
							// included; halfElapsedSq = elapsed² / 2 feeds the acceleration terms. A key at 4
							// with frame 6 and n9 .25 gives elapsed = 2.25 and halfElapsedSq ≈ 2.53.
							final float elapsed = n11 - keyStart + n9;
							// A negative delta index leaves the key's values as stored.
							if (deltaIdx >= 0) {
								boolean useDeltaXY = true;
								boolean useDeltaRotation = true;
								final float halfElapsedSq = elapsed * elapsed * 0.5f;
								// A valid path entry replaces the x/y deltas (useDeltaXY becomes false),
								// and opacityData replaces the deltas on rotation. hasNextIndex requires the
								// following index entry to exist as well.
								if (action.interpolated && pathIdx >= 0) {
									final float[] pathData = action.pathData;
									final short[] indexData = action.indexData;
									final short[] opacityData = action.opacityData;
									// pathData[pathIdx] is the base into indexData, offset by the
									// elapsed time. Each index value is scaled by the constant
									// into the curve parameter for interpolateCubic.
									final int n28 = (int)(pathData[pathIdx] + elapsed);
									final boolean hasNextIndex = n28 >= 0 && n28 + 1 < indexData.length;
									if (hasNextIndex) {
										final short n29 = indexData[n28];
										if (n29 >= 0) {
											interpolateCubic(pathData, pathIdx + 1, dx, dy, tempVecA, n29 * 3.051851e-05F);
											final short n30 = indexData[n28 + 1];
											if (n30 > n29) {
												interpolateCubic(pathData, pathIdx + 1, dx, dy, tempVecB, n30 * 3.051851e-05F);
											} else {
												tempVecB.set(action.keyData[keyOffset + 4], action.keyData[keyOffset + 5]);
											}
											// Blends the two curve points by the frame fraction:
											// (1 - n9) * A + n9 * B. When the next index is not
											// greater, B is the key's own x and y.
											tempVecA.mul(1.0f - n9);
											tempVecB.mul(n9);
											tempVecA.add(tempVecB);
											dx = tempVecA.x;
											dy = tempVecA.y;
											useDeltaXY = false;
										}
									}
									// Rotation comes from opacityData at the same index, moved
									// toward the next entry by the frame fraction when one exists.
									if (action.clampOpacity) {
										float n31 = opacityData[n28];
										if (hasNextIndex) {
											n31 += (opacityData[n28 + 1] - n31) * n9;
										}
										rotation = n31;
										useDeltaRotation = false;
									}
								}
								// deltaData holds (rate, acceleration) pairs from deltaIdx: x, y, scale
								// x, scale y, the rotation value, then alpha. Rate 2 and
								// acceleration 4 at elapsed 2.25 add 4.5 + 10.1.
								if (useDeltaXY) {
									if (action.deltaData[deltaIdx] != 0.0f) {
										dx += action.deltaData[deltaIdx] * elapsed;
									}
									if (action.deltaData[deltaIdx + 1] != 0.0f) {
										dx += action.deltaData[deltaIdx + 1] * halfElapsedSq;
									}
									if (action.deltaData[deltaIdx + 2] != 0.0f) {
										dy += action.deltaData[deltaIdx + 2] * elapsed;
									}
									if (action.deltaData[deltaIdx + 3] != 0.0f) {
										dy += action.deltaData[deltaIdx + 3] * halfElapsedSq;
									}
								}
								if (useDeltaRotation) {
									if (action.deltaData[deltaIdx + 8] != 0.0f) {
										rotation += action.deltaData[deltaIdx + 8] * elapsed;
									}
									if (action.deltaData[deltaIdx + 9] != 0.0f) {
										rotation += action.deltaData[deltaIdx + 9] * halfElapsedSq;
									}
								}
								if (action.deltaData[deltaIdx + 4] != 0.0f) {
									scaleX += action.deltaData[deltaIdx + 4] * elapsed;
								}
								if (action.deltaData[deltaIdx + 5] != 0.0f) {
									scaleX += action.deltaData[deltaIdx + 5] * halfElapsedSq;
								}
								if (action.deltaData[deltaIdx + 6] != 0.0f) {
									scaleY += action.deltaData[deltaIdx + 6] * elapsed;
								}
								if (action.deltaData[deltaIdx + 7] != 0.0f) {
									scaleY += action.deltaData[deltaIdx + 7] * halfElapsedSq;
								}
								if (action.deltaData[deltaIdx + 10] != 0.0f) {
									alpha += action.deltaData[deltaIdx + 10] * elapsed;
								}
								if (action.deltaData[deltaIdx + 11] != 0.0f) {
									alpha += action.deltaData[deltaIdx + 11] * halfElapsedSq;
								}
							}
							// Nearly invisible keys are skipped before any colour or transform is
							// pushed, so nothing needs undoing.
							if (alpha < 0.01f) {
								continue;
							}
							// The scaled colour pushed here is undone by popColor
							// after the pass, under the same alpha < 1 test.
							if (alpha < 1.0f) {
								RenderState.pushScaledColor(-1, alpha);
							}
							// Closing the batch starts a new pass for this key's transforms;
							// endCurrentPass below closes it.
							RenderState.endFrameBatch();
							if (dx != 0.0f || dy != 0.0f) {
								RenderState.translateView(dx, dy, 0.0f);
							}
							if (rotation != 0.0f) {
								RenderState.rotateView(rotation, 0.0f, 0.0f, 1.0f);
							}
							// Type 14 keys skip the scale because drawPositioned uses scale x and
							// y as the size.
							if ((scaleX != 1.0f || scaleY != 1.0f) && keyType != 14) {
								RenderState.scaleView(scaleX, scaleY, 1.0f);
							}
							int n31;
							if (looping && n10 > 0) {
								n31 = n11;
							} else {
								n31 = n8;
							}
							// Child time in hundredths: frame 6, start 4, offset 1 and fraction
							// .25 give 325.
							final int n32 = (int)((n31 - keyStart + timeOffset + n9) * 100.0f);
							int n33;
							// Looping with a negative child offset bases the child time on the
							// frame (frame 3, offset -50 gives 250); otherwise it offsets n3.
							if (looping && childTimeOffset < 0) {
								n33 = n31 * 100 + childTimeOffset;
							} else {
								n33 = n3 + childTimeOffset;
							}
							// Depth is the saved stack value plus the action's zOrder, and is
							// restored after the loop.
							RenderState.setDepthOffset(stackValue + action.zOrder);
							// The key pushed for this action is popped after dispatch, so nested
							// plays see it only while they run.
							uniPath.pushKey(this.resourceName, n, i);
							String callbackName;
							if (action.useName) {
								callbackName = s;
							} else {
								callbackName = null;
							}
							ObjVector ary5;
							// Actions with a negative argIndex get no state list.
							if (action.argIndex < 0) {
								ary5 = null;
							} else {
								ary5 = ary2;
							}
							if (callbackName == null) {
								switch (keyType) {
									default: {
										break;
									}
									case 3: {
										this.playEffect(arg1, arg2, ary4);
										break;
									}
									case 2: {
										this.applyLayer(arg1, n32, uniPath, n33, action.keyData);
										break;
									}
									case 10: {
										this.drawIconAction(action, n32, uniPath, n33, ary5);
										break;
									}
									case 20: {
										final ObjVector nestedAry = getNestedAry(ary5, action.argIndex);
										// An empty nested list skips the child, while a null list
										// still plays it.
										if (nestedAry == null || nestedAry.size() > 0) {
											this.playFrame(arg2, n32, uniPath, n33, childDepth, ary4, nestedAry, null, null);
										}
										break;
									}
									case 13: {
										this.updateButton(action, ary5);
										break;
									}
									case 21: {
										final ObjVector nestedAry2 = getNestedAry(ary5, action.argIndex);
										if (nestedAry2 == null || nestedAry2.size() > 0) {
											this.playNested(arg1, arg2, n32, uniPath, n33, childDepth, ary4, nestedAry2);
										}
										break;
									}
									case 0: {
										// Types 0 and 20 play another clip of this animation;
										// types 1 and 21 play a clip of a named animation.
										this.playFrame(arg2, n32, uniPath, n33, childDepth, ary4, ary5, null, null);
										break;
									}
									case 12: {
										this.updateTextAction(action, ary5);
										break;
									}
									case 11: {
										this.updateSpriteAction(action, ary5);
										break;
									}
									case 14: {
										this.drawPositioned(action, scaleX, scaleY, ary5);
										break;
									}
									case 1: {
										this.playNested(arg1, arg2, n32, uniPath, n33, childDepth, ary4, null);
										break;
									}
								}
							} else {
								// scratchPool is a shared array that is overwritten on every call,
								// with four slots used here.
								final ObjVector ary6 = Actor.scratchPool.getAry();
								String targetName;
								// Only types 0, 1 and 3 can be reported to a callback; any other
								// type throws.
								switch (keyType) {
									case 0: {
										targetName = this.resourceName;
										break;
									}
									case 1: {
										targetName = this.animNames[arg1 - 1];
										break;
									}
									case 3: {
										targetName = this.externalNames[arg1];
										break;
									}
									default: {
										throw new EngineException("Invaild frame type");
									}
								}
								((ScriptObj)ary6.get(0)).setNum(action.numArg);
								((ScriptObj)ary6.get(1)).setStr(targetName);
								((ScriptObj)ary6.get(2)).setNum(arg2);
								((ScriptObj)ary6.get(3)).set(scriptObj);
								RenderState.callScript(callbackName, Actor.scratchPool);
							}
							uniPath.pop();
							RenderState.endCurrentPass();
							if (alpha < 1.0f) {
								RenderState.popColor();
							}
						}
					}
				}
			}
			RenderState.setDepthOffset(stackValue);
			RenderState.setLodScale(n6);
			RenderState.setLayer(n5);
		}
	}

	/**
	 * Evaluates a cubic with no constant term per axis plus the given origin: x uses coefficients
	 * n..n+2 and y uses n+3..n+5. With coefficients 1, 2, 4 and t .5, x gets .5 + .5 + .5 = 1.5.
	 */
	public final void interpolateCubic(final float[] array, final int n, final float n2, final float n3, final Vector2 vector2, final float n4) {
		final float n5 = n4 * n4;
		final float n6 = n5 * n4;
		vector2.x = array[n + 2] * n6 + array[n + 1] * n5 + array[n] * n4 + n2;
		vector2.y = array[n + 5] * n6 + array[n + 4] * n5 + array[n + 3] * n4 + n3;
	}

	/**
	 * n is a clip index, or -1 for all clips. Keys of each quality-eligible action are scanned,
	 * then the clip's flag keys go through applyFrameFlags. The map collects images keyed by name.
	 */
	public void collectResources(final HashMap hashMap, final int n, final ObjVector ary) {
		final int quality = EngineConfig.readInt("Quality");
		for (int n2 = 0; n2 < this.clips.length; ++n2) {
			if (n == n2 || n == -1) {
				final Action[] actions = this.clips[n2].actions;
				for (int i = 0; i < actions.length; ++i) {
					if (actions[i].minQuality <= quality) {
						this.preloadFrames(hashMap, actions[i].keyData, ary);
					}
				}
				this.applyFrameFlags(n2);
			}
		}
	}

	/**
	 * Steps through the 14-float keys. Type 3 loads each resolved image once per name. Type 1
	 * loads the named animation and collects its resolved clip. Type 0 collects this animation's
	 * clip arg2. Negative and other types are ignored.
	 */
	public final void preloadFrames(final HashMap hashMap, final float[] array, final ObjVector ary) {
		for (int n = 0; n < array.length; n += 14) {
			final int n2 = (int)array[n + 1];
			final int n3 = (int)array[n + 2];
			final int n4 = (int)array[n + 3];
			if (n2 >= 0) {
				switch (n2) {
					case 3: {
						ReplaceRule.linkReplacement(this.externalNames[n3], n4, ary, Animation2.callState);
						final String sourceText = Animation2.callState.sourceText;
						if (sourceText == null) {
							break;
						}
						if (hashMap.containsKey(sourceText)) {
							break;
						}
						hashMap.put(Animation2.callState.sourceText, GsImage.load(Animation2.callState.sourceText));
						break;
					}
					case 1: {
						ReplaceRule.linkReplacement(this.animNames[n3 - 1], n4, ary, Animation2.callState);
						final String sourceText2 = Animation2.callState.sourceText;
						if (sourceText2 == null) {
							break;
						}
						load(sourceText2).collectResources(hashMap, Animation2.callState.sourceIndex, ary);
						break;
					}
					case 0: {
						this.collectResources(hashMap, n4, ary);
						break;
					}
				}
			}
		}
	}

	public int getFrameCount(final int n) {
		return this.clips[n].frameCount;
	}

	@Override
	public boolean isDiscardable() {
		return true;
	}

	/**
	 * Layout: string count and strings (passed through StringTable), animation name indices,
	 * external name indices, then clips. Each string adds length * 2 + 16 to memory, so "abc" adds
	 * 22. Any failure is reported as an EngineException naming the resource.
	 */
	public Animation2(final String resourceName) {
		try (final DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resourceName)))) {
			Toolkit.logResource(resourceName);
			final short stringCount = dataInputStream.readShort();
			final String[] array = new String[stringCount];
			for (int i = 0; i < stringCount; ++i) {
				final String s = array[i] = StringTable.translate(dataInputStream.readUTF());
				this.memory += s.length() * 2 + 16;
			}
			this.animNames = new String[dataInputStream.readShort()];
			for (int l = 0; l < this.animNames.length; ++l) {
				this.animNames[l] = array[dataInputStream.readShort()];
			}
			this.externalNames = new String[dataInputStream.readShort()];
			for (int k = 0; k < this.externalNames.length; ++k) {
				this.externalNames[k] = array[dataInputStream.readShort()];
			}
			this.clips = new Clip[dataInputStream.readShort()];
			for (int j = 0; j < this.clips.length; ++j) {
				this.clips[j] = new Clip(dataInputStream, array);
				this.memory += 256;
			}
			this.resourceName = resourceName;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new EngineException("Don't load animation " + resourceName);
		}
	}

	/**
	 * Outline layout: clip count, outline clips, then the memory size as an int.
	 */
	public Animation2(final String resourceName, final boolean b) {
		try (final DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resourceName)))) {
			this.clips = new Clip[dataInputStream.readShort()];
			for (int i = 0; i < this.clips.length; ++i) {
				this.clips[i] = new Clip(dataInputStream);
			}
			this.memory = dataInputStream.readInt();
			this.simpleFormat = true;
			Toolkit.loadResource(resourceName);
			this.resourceName = resourceName;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new EngineException("Don't load animation outline " + resourceName);
		}
	}

	/**
	 * Full layout: frame indices, flag keys, value keys, actions, looping, frame count, reverse,
	 * blend mode. Each short adds 2 bytes to memory.
	 */
	public final class Clip
	{
		public short[] valueKeys;
		public short[] frameIndices;
		public boolean looping;
		public int frameCount;
		public Action[] actions;
		public short[] flagKeys;
		/**
		 * Makes playFrame switch to layer 2 while this clip plays.
		 */
		public boolean reverse;
		/**
		 * A non-zero value is passed to setLodScale during playFrame.
		 */
		public int blendMode;

		public Clip(final DataInputStream dataInputStream, final String[] array) throws IOException {
			final short frameIndexCount = dataInputStream.readShort();
			Animation2.addMemory(Animation2.this, frameIndexCount * 2);
			this.frameIndices = new short[frameIndexCount];
			for (int i = 0; i < frameIndexCount; ++i) {
				this.frameIndices[i] = dataInputStream.readShort();
			}
			final short flagKeyCount = dataInputStream.readShort();
			Animation2.addMemory(Animation2.this, flagKeyCount * 2);
			this.flagKeys = new short[flagKeyCount];
			for (int j = 0; j < flagKeyCount; ++j) {
				this.flagKeys[j] = dataInputStream.readShort();
			}
			final short valueKeyCount = dataInputStream.readShort();
			Animation2.addMemory(Animation2.this, valueKeyCount * 2);
			this.valueKeys = new short[valueKeyCount];
			for (int k = 0; k < valueKeyCount; ++k) {
				this.valueKeys[k] = dataInputStream.readShort();
			}
			this.actions = new Action[dataInputStream.readShort()];
			for (int l = 0; l < this.actions.length; ++l) {
				this.actions[l] = new Action(dataInputStream, array);
			}
			this.looping = dataInputStream.readBoolean();
			this.frameCount = dataInputStream.readShort();
			this.reverse = dataInputStream.readBoolean();
			this.blendMode = dataInputStream.readShort();
		}

		/**
		 * The outline layout reads value keys before frame indices and has no actions or flags;
		 * the empty arrays make those loops do nothing.
		 */
		public Clip(final DataInputStream dataInputStream) throws IOException {
			this.valueKeys = new short[dataInputStream.readShort()];
			for (int i = 0; i < this.valueKeys.length; ++i) {
				this.valueKeys[i] = dataInputStream.readShort();
			}
			final short frameIndexCount = dataInputStream.readShort();
			this.frameIndices = new short[frameIndexCount];
			for (int j = 0; j < frameIndexCount; ++j) {
				this.frameIndices[j] = dataInputStream.readShort();
			}
			this.looping = dataInputStream.readBoolean();
			this.frameCount = dataInputStream.readShort();
			this.actions = new Action[0];
			this.flagKeys = new short[0];
		}
	}

	public final class Action
	{
		/**
		 * Used by the text and button actions when no state reference is passed, so their widgets
		 * persist across frames.
		 */
		public ScriptObj defaultState;
		public boolean interpolated;
		public boolean clampOpacity;
		public int minQuality;
		public int argIndex;
		public int zOrder;
		public Descriptor info;
		public int frameSpan;
		public boolean useName;
		public int numArg;
		public float[] keyData;
		public float[] deltaData;
		public float[] pathData;
		public short[] indexData;
		public short[] opacityData;

		public Action(final DataInputStream dataInputStream, final String[] array) throws IOException {
			this.defaultState = new ScriptObj(new ObjVector());
			this.interpolated = dataInputStream.readBoolean();
			this.clampOpacity = dataInputStream.readBoolean();
			this.minQuality = dataInputStream.readShort();
			this.argIndex = dataInputStream.readShort();
			this.zOrder = dataInputStream.readShort();
			// A descriptor is read only for actions with an argIndex, otherwise info stays null.
			if (this.argIndex >= 0) {
				this.info = new Descriptor(dataInputStream, array);
			}
			this.frameSpan = dataInputStream.readShort();
			this.useName = dataInputStream.readBoolean();
			this.numArg = dataInputStream.readShort();
			final short keyCount = dataInputStream.readShort();
			// Each key is 14 floats of 4 bytes, so 3 keys add 168.
			Animation2.addMemory(Animation2.this, keyCount * 14 * 4);
			this.keyData = new float[keyCount * 14];
			for (int i = 0; i < this.keyData.length; ++i) {
				this.keyData[i] = dataInputStream.readFloat();
			}
			final short deltaCount = dataInputStream.readShort();
			Animation2.addMemory(Animation2.this, deltaCount * 4);
			this.deltaData = new float[deltaCount];
			for (int j = 0; j < this.deltaData.length; ++j) {
				this.deltaData[j] = dataInputStream.readFloat();
			}
			final short pathCount = dataInputStream.readShort();
			Animation2.addMemory(Animation2.this, pathCount * 4);
			this.pathData = new float[pathCount];
			for (int k = 0; k < this.pathData.length; ++k) {
				this.pathData[k] = dataInputStream.readFloat();
			}
			final short indexCount = dataInputStream.readShort();
			Animation2.addMemory(Animation2.this, indexCount * 2);
			this.indexData = new short[indexCount];
			for (int l = 0; l < this.indexData.length; ++l) {
				this.indexData[l] = dataInputStream.readShort();
			}
			final short opacityCount = dataInputStream.readShort();
			Animation2.addMemory(Animation2.this, opacityCount * 2);
			this.opacityData = new short[opacityCount];
			for (int n = 0; n < this.opacityData.length; ++n) {
				this.opacityData[n] = dataInputStream.readShort();
			}
		}
	}

	/**
	 * A negative string index leaves the field null. cache is built lazily by the action methods
	 * and shared by every draw of the action.
	 */
	public final class Descriptor
	{
		public ScriptObj cache;
		public String frameList;
		public String defaultName;
		public String resourceName;
		public int targetId;
		public int mode;
		public int variant;
		public int extra;
		public int pageId;
		public int defaultNum;
		public int offset;
		public int angle;
		public int maxWidth;

		public Descriptor(final DataInputStream dataInputStream, final String[] array) throws IOException {
			final short frameListIndex = dataInputStream.readShort();
			if (frameListIndex >= 0) {
				this.frameList = array[frameListIndex];
			}
			final short defaultNameIndex = dataInputStream.readShort();
			if (defaultNameIndex >= 0) {
				this.defaultName = array[defaultNameIndex];
			}
			final short resourceNameIndex = dataInputStream.readShort();
			if (resourceNameIndex >= 0) {
				this.resourceName = array[resourceNameIndex];
			}
			this.targetId = dataInputStream.readShort();
			this.mode = dataInputStream.readShort();
			this.variant = dataInputStream.readShort();
			this.extra = dataInputStream.readShort();
			this.pageId = dataInputStream.readShort();
			this.defaultNum = dataInputStream.readShort();
			this.offset = dataInputStream.readShort();
			this.angle = dataInputStream.readShort();
			this.maxWidth = dataInputStream.readShort();
		}
	}
}
