package common;

import adapter.AdaIO;

import core.HashMap;
import core.Matrix4;
import core.NumObj;
import core.NumVector;
import core.ObjQueue;
import core.ObjVector;
import core.Quaternion;
import core.Vector2;
import core.Vector3;

import engine.Composite;
import engine.EngineConfig;
import engine.EngineException;
import engine.GsMMC;
import engine.GsManager;
import engine.RenderState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

//Skeletal animation resource: sequences, bones and the pose matrices sampled from them.
public final class Skeleton implements MemoryC {
	/**
	 * These are channel bit flags, and CH_ALL is 7.
	 */
	private static final int CH_TRANSLATE = 1;
	private static final int CH_ROTATE = 2;
	private static final int CH_SCALE = 4;
	private static final int CH_ALL = CH_TRANSLATE | CH_ROTATE | CH_SCALE;

	private static final int MATRIX_STRIDE = 12;

	public static MemoryBuffer skeletonBuffer;
	public static Skeleton activeSkeleton;
	public static ObjQueue pendingQueue = new ObjQueue();

	//Shared output of sampled bone matrices, 12 floats per bone
	public static float[] matrixBuffer = new float[3060];
	/**
	 * These scratch objects are shared by all skeletons, so sampling calls must not overlap.
	 */
	public static Quaternion rotationA = new Quaternion();
	public static Quaternion rotationB = new Quaternion();
	public static Quaternion rotationC = new Quaternion();

	public static ReplaceRule lookupResult = new ReplaceRule();
	public static Matrix4 baseMatrix = new Matrix4();
	public static Matrix4 pivotMatrix = new Matrix4();
	public static Matrix4 workMatrix = new Matrix4();
	public static Matrix4 invMatrix = new Matrix4();

	public static Vector2 frameA = new Vector2();
	public static Vector2 frameB = new Vector2();

	public static float[] keyValueA = new float[4];
	public static float[] keyValueB = new float[4];
	public static float[] emptyFloats = new float[0];
	public static ObjVector boneChain = new ObjVector();
	/**
	 * keyHolder is reused for every matrixCache lookup to avoid allocating a key each time.
	 */
	public static NumObj keyHolder = new NumObj(0);

	public int lastUsedTick;
	public HashMap matrixCache = new HashMap();
	/**
	 * [0] and [1] hold the last requested sequence and frame. [2] holds the pivot bone set by
	 * renderSkeleton. [3] holds the pivot the chain was last built for.
	 */
	public int[] cacheKey = new int[4];
	public String scriptName;
	public Sequence[] segments;
	public int memorySize;
	public Bone[] bones;
	public float timeScale;
	public String resourcePath;
	public boolean isPlaceholder;

	public Skeleton(String path) {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(path)));
			Toolkit.logResource(path);

			this.scriptName = stream.readBoolean() ? stream.readUTF() : null;
			short sq = stream.readShort();
			this.segments = new Sequence[sq];
			for (int i = 0; i < sq; i++) {
				this.segments[i] = new Sequence(stream);
				// Each sequence adds a fixed 128 bytes to the memory estimate.
				memorySize += 0x80;
			}

			short bo = stream.readShort();
			this.bones = new Bone[bo];
			for (int i = 0; i < bo; i++) {
				Bone b = new Bone(stream);
				this.bones[i] = b;
				memorySize += b.memorySize;
			}
			// Until this loop each worldMatrix holds the bind matrix, because every child builds
			// its own from its parent's. After it, each one holds the inverse bind matrix, which
			// updateMatrixBuffer and cacheMatrices depend on.
			for (int i = 0; i < bo; i++) {
				this.bones[i].worldMatrix.invert();
			}

			this.timeScale = stream.readFloat();
			stream.close();
			this.resourcePath = path;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException closeEx) {
				}
			}
			throw new EngineException("Don't load skeleton " + path);
		}
	}

	public Skeleton(String path, boolean dummy) {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(path)));
			this.scriptName = stream.readBoolean() ? stream.readUTF() : null;

			this.segments = new Sequence[stream.readShort()];
			for (int i = 0; i < this.segments.length; i++) {
				this.segments[i] = new Sequence(stream, true);
			}
			this.timeScale = stream.readFloat();
			this.memorySize = stream.readInt();
			// For a placeholder, updatePose and blendPose return an empty array and renderSkeleton
			// returns at once. Its sequences have no endFrames.
			this.isPlaceholder = true;
			stream.close();
			Toolkit.loadResource(path);
			this.resourcePath = path;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException closeEx) {
				}
			}
			throw new EngineException("Don't load skeleton outline " + path);
		}
	}

	public static Bone[] bonesOf(Skeleton s) {
		return s.bones;
	}

	//Scratch vector written by the translation and scale samplers.
	public static float[] getKeyValueA() {
		return keyValueA;
	}

	//Scratch quaternion written by the rotation sampler.
	public static Quaternion getRotationA() {
		return rotationA;
	}

	//Holds the first rotation while blending two samples.
	public static Quaternion getRotationB() {
		return rotationB;
	}

	//Second key rotation during interpolation.
	public static Quaternion getRotationC() {
		return rotationC;
	}

	public static void processPending() {
		synchronized (pendingQueue) {
			while (pendingQueue.size() > 0) {
				Skeleton s = (Skeleton) pendingQueue.removeFirst();
				// Deleting first replaces any entry already stored under the same path.
				skeletonBuffer.del(s.resourcePath);
				skeletonBuffer.put(s);
				GsMMC.applyMemory(s.memorySize);
				//Mark active to prevent eviction in the same cycle
				s.lastUsedTick = GsManager.getFrameTick();
			}
		}
	}

	public static void releaseAll() {
		if (skeletonBuffer != null) {
			skeletonBuffer.freeAll();
		}
		synchronized (pendingQueue) {
			pendingQueue.clear();
		}
	}

	public static void initMemory() {
		// SkeletonMemory is read in kilobytes, and 0 means 0x2000. Example: 8192 KB gives 8388608
		// bytes, and the first argument becomes 4194304.
		int mem = (EngineConfig.readInt("SkeletonMemory") == 0 ? 0x2000 : EngineConfig.readInt("SkeletonMemory")) * 1024;
		skeletonBuffer = new MemoryBuffer("skeleton", mem / 2, mem);
		GsMMC.appendBuffer(skeletonBuffer);
	}

	@Override
	public void dispose() {
		this.segments = null;
		this.bones = null;
		// The memory goes back to GsMMC, and memorySize is zeroed so a second dispose frees
		// nothing more.
		GsMMC.freeMemory(this.memorySize);
		this.memorySize = 0;
	}

	@Override
	public boolean equals(Object s) {
		String str = s instanceof Skeleton ? ((Skeleton) s).resourcePath : (String) s;
		// This accepts either a Skeleton or a path String, and compares the paths.
		return str.equals(this.resourcePath);
	}

	@Override
	public int getMemory() {
		return this.memorySize;
	}

	public int getBoneCount() {
		return this.bones.length;
	}

	@Override
	public int hashCode() {
		return this.resourcePath.hashCode();
	}

	public short[] getTableFrames() {
		return this.segments[0].tableFrames;
	}

	@Override
	public boolean isDiscardable() {
		// The skeleton becomes discardable once it has not been used in the current frame tick.
		return this.lastUsedTick < GsManager.getFrameTick();
	}

	public String getScriptName() {
		return this.scriptName;
	}

	//Writes each bone's pose matrix times its inverse bind matrix into matrixBuffer
	public final void updateMatrixBuffer() {
		for (int i = 0, offset = 0; i < this.bones.length; i++, offset += MATRIX_STRIDE) {
			workMatrix.fromMatrix(this.bones[i].poseMatrix);
			workMatrix.mul(this.bones[i].worldMatrix);
			workMatrix.toGLArray(matrixBuffer, offset);
		}
	}

	//Holds the first sample while blending two samples.
	public static float[] getKeyValueB() {
		return keyValueB;
	}

	public static void preload(String id) {
		// The file is read on the calling thread outside the lock. Only appending to the queue is
		// synchronized.
		Skeleton skeleton = new Skeleton(id);
		synchronized (pendingQueue) {
			pendingQueue.appendLast(skeleton);
		}
	}

	//Apply the sequence frame state.
	public void applySequenceFrame(int start, int frame) {
		Sequence sequence = segments[start];
		short[] v = sequence.stepFrames;
		if (v.length < 1) {
			return;
		}
		int length = sequence.endFrame - sequence.startFrame;
		// Here the frame is wrapped as a whole number, not in hundredths: frame 25 with length 10
		// gives 5. A non-looping sequence passes the frame unchanged.
		Actor.playSfxFor(v, (sequence.loop && length > 0) ? (frame % length) : frame);
	}

	//Samples all bones for the given sequence and frame.
	//Returns the shared matrixBuffer, 12 floats per bone in bone order.
	public float[] updatePose(int segment, int frame) {
		if (isPlaceholder) {
			return emptyFloats;
		}
		if (segment < 0 || segment >= segments.length) {
			throw new EngineException("Skeleton update error " + resourcePath + ":" + segment);
		}

		//Decide whether the matrix cache may be used for this sequence
		boolean cached = MatrixCache.fitsLimit(getFrameCount(segment), isLooping(segment));
		// The cache is turned off when the time step Actor.getSoundLevel() is below 100.
		if (Actor.getSoundLevel() < 100) {
			cached = false;
		}

		computeFrame(segment, frame, frameA);
		this.cacheKey[0] = segment;
		this.cacheKey[1] = frame;

		// The cache is read and written by the whole frame index y, so cached poses ignore the
		// fractional frame position.
		if (cached && MatrixCache.read(this.resourcePath, segment, (int) frameA.y, matrixBuffer)) {
			return matrixBuffer;
		}

		// timeScale turns the frame position into key time units, then the result is truncated,
		// e.g. timeScale 2 and x 12.5 give 25.
		int dilated = (int) (timeScale * frameA.x);
		for (int i = 0; i < bones.length; i++) {
			bones[i].sampleBone(dilated);
		}
		updateMatrixBuffer();
		if (cached) {
			MatrixCache.write(this.resourcePath, segment, (int) frameA.y, matrixBuffer);
		}
		return matrixBuffer;
	}

	public static Skeleton load(String path) {
		Skeleton ska = (Skeleton) skeletonBuffer.get(path);
		if (ska == null) {
			// When resourceIsExist reports false, the outline constructor builds a placeholder.
			ska = AdaIO.resourceIsExist(path, false) ? (new Skeleton(path)) : (new Skeleton(path, true));
			skeletonBuffer.put(ska);
			GsMMC.applyMemory(ska.memorySize);
		}
		ska.lastUsedTick = GsManager.getFrameTick();
		return ska;
	}

	public boolean isLooping(int segment) {
		return this.segments[segment].loop;
	}

	public NumVector getFrameVector(int segment, int frame) {
		Sequence sequence = segments[segment];
		short[] v = sequence.frames;
		if (v.length < 1) {
			return Actor.emptyVector;
		}
		int length = sequence.endFrame - sequence.startFrame;
		return Actor.findEntry(v, (sequence.loop && length > 0) ? (frame % length) : frame);
	}

	public NumVector getTableVector(int segment, int frame) {
		Sequence sequence = segments[segment];
		short[] v = sequence.tableFrames;
		if (v.length < 1) {
			return Actor.emptyVector;
		}
		int length = sequence.endFrame - sequence.startFrame;
		// Here the frame is in hundredths and is always wrapped: 1250 with length 10 gives 12 % 10
		// = 2.
		return Actor.findShortBlock(v, length > 0 ? (int) (frame * 0.01f) % length : (int) (frame * 0.01f), CH_ALL);
	}

	//Collects the resources of every animation of the linked composite into the given map
	public void attachBones(String linkedBin, HashMap set) {
		if (linkedBin == null) {
			linkedBin = this.scriptName;
		}
		if (linkedBin != null) {
			Composite bindedComp = Composite.load(linkedBin);
			for (int i = 0; i < bindedComp.getAnimationCount(); i++) {
				bindedComp.collectResources(set, i, null);
			}
		}
	}

	public int getFrameCount(int segment) {
		if (segment >= 0 && segment < this.segments.length) {
			Sequence sequence = this.segments[segment];
			return sequence.endFrame - sequence.startFrame;
		}
		return 0;
	}

	//Blends the poses of two sequences at their frames.
	//weight is the share of the first sequence, the second gets 1 - weight.
	//Returns the shared matrixBuffer, 12 floats per bone in bone order.
	public float[] blendPose(int firstSegment, int firstFrame, int secondSegment, int secondFrame, float weight) {
		if (isPlaceholder) {
			return emptyFloats;
		}
		if (firstSegment < 0 || firstSegment >= this.segments.length) {
			throw new EngineException("Skeleton update error " + resourcePath + ":" + firstSegment);
		}
		if (secondSegment < 0 || secondSegment >= this.segments.length) {
			throw new EngineException("Skeleton update error " + resourcePath + ":" + secondSegment);
		}
		computeFrame(firstSegment, firstFrame, frameA);
		computeFrame(secondSegment, secondFrame, frameB);

		int frame = (int) (frameA.x * timeScale);
		int nextFrame = (int) (frameB.x * timeScale);
		this.cacheKey[0] = secondSegment;
		this.cacheKey[1] = secondFrame;
		for (int i = 0; i < bones.length; i++) {
			bones[i].blendBone(frame, nextFrame, weight);
		}
		updateMatrixBuffer();
		return matrixBuffer;
	}

	//Model-view matrix of the pivot bone last set up by renderSkeleton,
	//sampled at the last requested frame moved back by frozenRatio frames.
	public Matrix4 computeChainMatrix(float frozenRatio) {
		if (this.cacheKey[3] != this.cacheKey[2]) {
			//The pivot changed: rebuild the chain from the pivot bone up to the root
			computeFrame(cacheKey[0], cacheKey[1], frameA);
			Bone current = bones[this.cacheKey[2]];
			boneChain.clear();
			while (true) {
				boneChain.append(current);
				if (current.parentIndex < 0) {
					break;
				}
				current = bones[current.parentIndex];
			}
		}
		// Example: timeScale 2, frameA.x 12.5 and frozenRatio 1 give 25 - 2 = 23.
		int frame = (int) (frameA.x * timeScale - timeScale * frozenRatio);
		//Sample from the root down so each parent is ready before its child
		for (int i = boneChain.size() - 1; i >= 0; i--) {
			Bone localBone = (Bone) boneChain.get(i);
			localBone.sampleBone(frame);
		}
		// Index 0 is the pivot bone itself, appended first. Its poseMatrix already includes every
		// parent up to the root.
		Bone rootBone = (Bone) boneChain.get(0);
		if (this.cacheKey[3] != this.cacheKey[2]) {
			//Matrix undoing the pivot transform applied while rendering
			invMatrix.fromMatrix(pivotMatrix);
			invMatrix.invert();
			invMatrix.mul(RenderState.currentView());
		}
		workMatrix.fromMatrix(baseMatrix);
		workMatrix.mul(rootBone.poseMatrix);
		workMatrix.mul(invMatrix);
		RenderState.currentModelView().mul(workMatrix, workMatrix);
		this.cacheKey[3] = this.cacheKey[2];
		return workMatrix;
	}

	public void blendTranslation(int firstSegment, int firstFrame, int secondSegment, int secondFrame, float weight,
			Vector3 v) {
		computeFrame(firstSegment, firstFrame, frameA);
		computeFrame(secondSegment, secondFrame, frameB);
		int frame = (int) (frameA.x * timeScale);
		int nextFrame = (int) (frameB.x * timeScale);
		// Only bones[0] is sampled here. The other bones keep whatever pose they had before.
		bones[0].blendBone(frame, nextFrame, weight);
		bones[0].poseMatrix.getTranslation(v);
	}

	public void getTranslation(int start, int frame, Vector3 buffer) {
		computeFrame(start, frame, frameA);
		int dilated = (int) (timeScale * frameA.x);
		bones[0].sampleBone(dilated);
		bones[0].poseMatrix.getTranslation(buffer);
	}

	//Maps a frame time (in hundredths) onto a sequence.
	//segment : Sequence group index
	//frame : Presentation frame time
	//Output: x = frame position in the sequence data including the fraction,
	//        y = whole frame index relative to the sequence start
	public void computeFrame(int segment, int frame, Vector2 output) {
		if (segment < 0 || segment >= segments.length) {
			throw new EngineException("Module index error " + resourcePath + ":" + segment);
		}
		Sequence seq = segments[segment];
		int from = seq.startFrame;
		int upto = seq.endFrame;
		int length = seq.endFrame - seq.startFrame;

		// The small bias stops whole values from truncating one too low, e.g. 300 * 0.01f can land
		// just under 3. Example: frame 250 in a sequence from 10 to 20 gives x = 12.5, y = 2.
		float allPart = frame * 0.01f + 0.000001f;
		int intPart = (int) allPart;
		float fltPart = allPart - intPart;

		int current = upto;
		// Past the end, a looping sequence wraps: frame 1250 in 10..20 gives intPart 12 % 10 = 2,
		// so x = 12.5 and y = 2. A non-looping one holds at x = endFrame, y = length - 1, with no
		// fraction.
		if (from + intPart >= upto) {
			if (seq.loop && upto > from) {
				intPart = intPart % length;
				current = from + intPart;
			} else {
				//Static hold at the sequence end.
				intPart = length - 1;
				fltPart = 0.0f;
			}
		} else {
			current = from + intPart;
		}
		int startFrame = from;
		float offset = 0.0f;
		// A one-frame sequence always gives x = startFrame and y = 0, and the fraction is dropped.
		if (length == 1) {
			intPart = 0;
		} else {
			offset = fltPart;
			startFrame = current;
		}
		output.x = startFrame + offset;
		output.y = intPart;
	}

	//scriptCode => An overridable script file for external binding
	//start => Sequence group index
	//sfrm, efrm => Actor presentation timelines
	//checkScript => Optional script that can skip a part
	public void renderSkeleton(String scriptCode, int start, int sfrm, UniPath batch, int efrm, ObjVector list,
			ScriptObj exParams, String checkScript) {
		if (isPlaceholder) {
			return;
		}
		//Pairs of {pivot bone, replacement index}
		short[] tables = segments[start].endFrames;
		cacheMatrices(tables);
		//Nested skeletons may be rendered inside; restore the active one afterwards
		Skeleton last = activeSkeleton;
		activeSkeleton = this;
		for (int k = 0; k < tables.length; k += 2) {
			short pivot = tables[k];
			int index = tables[k + 1];
			int partFrame;
			//Negative indices are stored as -(index + 2) and use the second timeline
			if (index < 0) {
				// Example: a stored -2 gives index 0, and -3 gives index 1.
				index = -index - 2;
				partFrame = efrm;
			} else {
				partFrame = sfrm;
			}
			// scriptCode takes precedence over the skeleton's own scriptName.
			ReplaceRule.linkReplacement(scriptCode != null ? scriptCode : scriptName, index, list, lookupResult);
			if (lookupResult.sourceText != null) {
				boolean lockBuf = RenderState.lockDepth;
				RenderState.setBillboardAxis(false);
				// The pending batch is flushed before the view matrix changes for this part.
				RenderState.endFrameBatch();
				if (pivot >= 0) {
					//Attach the part to the pivot bone
					baseMatrix.fromMatrix(RenderState.currentView());
					RenderState.currentView().mul((Matrix4) matrixCache.get(keyHolder.setValue(pivot)));
					pivotMatrix.fromMatrix(RenderState.currentView());
					this.cacheKey[2] = pivot;
					// Setting -1 forces computeChainMatrix to rebuild the chain and invMatrix for
					// this pivot.
					this.cacheKey[3] = -1;
				} else {
					efrm = partFrame;
				}
				// A true result skips drawing this part. A null checkScript never skips.
				if (!runScriptCondition(checkScript, lookupResult.sourceText, lookupResult.sourceIndex, exParams)) {
					Composite comp = Composite.load(lookupResult.sourceText);
					// Every pushTag is matched by the pop below, even when the part uses no pivot.
					batch.pushTag(pivot);
					comp.renderPart(lookupResult.sourceIndex, partFrame, batch, efrm, 1, lookupResult.childList, null,
							null);
					batch.pop();
				}
				RenderState.endCurrentPass();
				RenderState.setBillboardAxis(lockBuf);
			}
		}
		activeSkeleton = last;
	}

	public final boolean runScriptCondition(String checkScript, String srcPath, int srcIndex, ScriptObj exParams) {
		if (checkScript == null) {
			return false;
		}
		// The argument object is shared through Actor.scratchPool. Slots 0 and 2 both receive
		// srcIndex.
		ScriptObj param = Actor.scratchPool;
		param.getAVal(0).setNum(srcIndex);
		param.getAVal(1).setStr(srcPath);
		param.getAVal(2).setNum(srcIndex);
		param.getAVal(3).set(exParams);
		return RenderState.callScript(checkScript, param).checkBol();
	}

	//Builds the attachment matrix of each referenced bone from matrixBuffer,
	//with the bind pose removed.
	public final void cacheMatrices(short[] frmTable) {
		// matrixBuffer must hold this skeleton's current pose, so this must run after updatePose
		// or blendPose.
		for (int k = 0; k < frmTable.length; k += 2) {
			short boneIndex = frmTable[k];
			if (boneIndex < 0) {
				continue;
			}
			Matrix4 value = (Matrix4) matrixCache.get(keyHolder.setValue(boneIndex));
			if (value == null) {
				value = new Matrix4();
				// A new key object is stored because keyHolder is reused for every lookup and
				// would change under the map.
				matrixCache.put(new NumObj(boneIndex), value);
			}
			int offset = boneIndex * MATRIX_STRIDE;
			value.m00 = matrixBuffer[offset];
			value.m10 = matrixBuffer[offset + 1];
			value.m20 = matrixBuffer[offset + 2];
			value.m03 = matrixBuffer[offset + 3];
			value.m01 = matrixBuffer[offset + 4];
			value.m11 = matrixBuffer[offset + 5];
			value.m21 = matrixBuffer[offset + 6];
			value.m13 = matrixBuffer[offset + 7];
			value.m02 = matrixBuffer[offset + 8];
			value.m12 = matrixBuffer[offset + 9];
			value.m22 = matrixBuffer[offset + 10];
			value.m23 = matrixBuffer[offset + 11];
			// Only 12 floats per bone are stored, so the bottom row is reset to 0, 0, 0, 1.
			value.m30 = 0.0F;
			value.m31 = 0.0F;
			value.m32 = 0.0F;
			value.m33 = 1.0F;
			workMatrix.fromMatrix(bones[boneIndex].worldMatrix);
			// worldMatrix holds the inverse bind matrix, so inverting a copy gives the bind
			// matrix. Multiplying by it cancels the inverse bind that updateMatrixBuffer applied,
			// leaving the bone's pose as it stood when matrixBuffer was written.
			value.mul(workMatrix.invert());
		}
	}

	//One bone: bind matrices and keyframe channels for translation, rotation and scale.
	//Keys are packed as [time, values...] with stride 4 (translation, scale) or 5 (rotation).
	public final class Bone {

		public Matrix4 worldMatrix = new Matrix4();
		public Matrix4 localMatrix = new Matrix4();
		public Matrix4 poseMatrix = new Matrix4();
		public int parentIndex;
		public float[] translationKeys;
		public float[] rotationKeys;
		public float[] scaleKeys;
		public int memorySize;

		public Bone(DataInputStream stream) throws IOException {
			this.parentIndex = stream.readShort();
			this.localMatrix.setTranslation(stream.readFloat(), stream.readFloat(), stream.readFloat());
			this.localMatrix.setRotation(stream.readFloat(), stream.readFloat(), stream.readFloat());
			this.localMatrix.setScale(stream.readFloat(), stream.readFloat(), stream.readFloat());

			if (this.parentIndex != -1) {
				// This reads the bones array while the outer constructor is still filling it, so a
				// parent must be stored before its children. A parentIndex of -1 marks a root.
				Skeleton.bonesOf(Skeleton.this)[parentIndex].worldMatrix.mul(this.localMatrix, this.worldMatrix);
			} else {
				this.worldMatrix.fromMatrix(this.localMatrix);
			}

			float[] min = new float[3];
			float[] max = new float[3];
			for (int i = 0; i < 3; i++) {
				min[i] = stream.readFloat();
				max[i] = stream.readFloat();
			}
			short tm = stream.readShort();
			this.translationKeys = new float[tm * 4];
			for (int j = 0; j < tm * 4;) {
				// Key times are unsigned 16-bit values doubled, so raw 0..65535 become 0..131070
				// and are always even.
				this.translationKeys[j++] = (stream.readShort() & 0xffff) << 1;
				for (int i = 0; i < 3; i++, j++) {
					// Each value is the first float of its pair plus the second float times a
					// signed short.
					this.translationKeys[j] = min[i] + max[i] * stream.readShort();
				}
			}

			short rtm = stream.readShort();
			this.rotationKeys = new float[rtm * 5];
			for (int j = 0; j < rtm * 5;) {
				this.rotationKeys[j++] = (stream.readShort() & 0xffff) << 1;
				for (int i = 0; i < 4; i++, j++) {
					// 3.051851e-05 is about 1/32767, so stored shorts from -32767 to 32767 map to
					// components from -1 to 1.
					this.rotationKeys[j] = stream.readShort() * 3.051851e-05F;
				}
			}
			for (int i = 0; i < 3; i++) {
				min[i] = stream.readFloat();
				max[i] = stream.readFloat();
			}

			short stm = stream.readShort();
			this.scaleKeys = new float[stm * 4];
			for (int j = 0; j < stm * 4;) {
				this.scaleKeys[j++] = (stream.readShort() & 0xffff) << 1;
				for (int i = 0; i < 3; i++, j++) {
					this.scaleKeys[j] = min[i] + max[i] * stream.readShort();
				}
			}
			this.memorySize = tm * 16 + rtm * 25 + 0x80;
		}

		public void blendBone(float s1, float s2, float weight) {
			float a1 = (1.0f - weight);
			this.poseMatrix.loadIdentity();
			if (this.translationKeys.length > 0) {
				this.sampleTranslation(s1);
				// The first sample is kept in keyValueB before the second sample overwrites
				// keyValueA. The result is weight * first + (1 - weight) * second.
				getKeyValueB()[0] = getKeyValueA()[0];
				getKeyValueB()[1] = getKeyValueA()[1];
				getKeyValueB()[2] = getKeyValueA()[2];
				this.sampleTranslation(s2);
				this.poseMatrix.setTranslation(getKeyValueA()[0] * a1 + getKeyValueB()[0] * weight,
						getKeyValueA()[1] * a1 + getKeyValueB()[1] * weight,
						getKeyValueA()[2] * a1 + getKeyValueB()[2] * weight);
			}
			if (this.rotationKeys.length > 0) {
				this.sampleRotation(s1);
				getRotationB().set(getRotationA());
				this.sampleRotation(s2);
				// nlerp moves the second rotation toward the first by weight, matching the
				// translation and scale blends.
				getRotationA().nlerp(getRotationB(), weight);
				this.poseMatrix.setRotation(getRotationA());
			}
			if (this.scaleKeys.length > 0) {
				this.sampleScale(s1);
				getKeyValueB()[0] = getKeyValueA()[0];
				getKeyValueB()[1] = getKeyValueA()[1];
				getKeyValueB()[2] = getKeyValueA()[2];
				this.sampleScale(s2);
				this.poseMatrix.scale(getKeyValueA()[0] * a1 + getKeyValueB()[0] * weight,
						getKeyValueA()[1] * a1 + getKeyValueB()[1] * weight,
						getKeyValueA()[2] * a1 + getKeyValueB()[2] * weight);
			}
			this.localMatrix.mul(this.poseMatrix, this.poseMatrix);
			if (this.parentIndex != -1) {
				Skeleton.bonesOf(Skeleton.this)[this.parentIndex].poseMatrix.mul(this.poseMatrix, this.poseMatrix);
			}
		}

		//Sample the scale channel and write the result to keyValueA.
		public final void sampleScale(float time) {
			int index = this.findKeyIndex(this.scaleKeys, 4, time);
			if (index >= 0) {
				getKeyValueA()[0] = this.scaleKeys[index + 1];
				getKeyValueA()[1] = this.scaleKeys[index + 2];
				getKeyValueA()[2] = this.scaleKeys[index + 3];
				return;
			}
			int endKey = Math.min(this.scaleKeys.length - 4, -index);
			int startKey = endKey - 4;
			float lerp = (time - this.scaleKeys[startKey]) / (this.scaleKeys[endKey] - this.scaleKeys[startKey]);
			this.lerpScale(this.scaleKeys, startKey, endKey, lerp);
		}

		//Sample the translation channel and write the result to keyValueA.
		public final void sampleTranslation(float time) {
			int index = this.findKeyIndex(this.translationKeys, 4, time);
			if (index >= 0) {
				getKeyValueA()[0] = translationKeys[index + 1];
				getKeyValueA()[1] = translationKeys[index + 2];
				getKeyValueA()[2] = translationKeys[index + 3];
				return;
			}
			//Find the enclosing key pair for lerp interpolation.
			int endKey = Math.min(this.translationKeys.length - 4, -index);
			int startKey = endKey - 4;
			float lerp = (time - this.translationKeys[startKey]) / (this.translationKeys[endKey]
					- this.translationKeys[startKey]);
			this.lerpScale(this.translationKeys, startKey, endKey, lerp);
		}

		public void sampleBone(float time) {
			this.poseMatrix.loadIdentity();
			if (this.translationKeys.length > 0) {
				this.sampleTranslation(time);
				this.poseMatrix.setTranslation(getKeyValueA()[0], getKeyValueA()[1], getKeyValueA()[2]);
			}
			if (this.rotationKeys.length > 0) {
				this.sampleRotation(time);
				this.poseMatrix.setRotation(getRotationA());
			}
			if (this.scaleKeys.length > 0) {
				this.sampleScale(time);
				this.poseMatrix.scale(getKeyValueA()[0], getKeyValueA()[1], getKeyValueA()[2]);
			}
			this.localMatrix.mul(this.poseMatrix, this.poseMatrix);
			if (this.parentIndex != -1) {
				// This uses the parent's poseMatrix from the current pass, so parents must be
				// sampled before their children. updatePose does this by walking bones in stored
				// order.
				Skeleton.bonesOf(Skeleton.this)[this.parentIndex].poseMatrix.mul(this.poseMatrix, this.poseMatrix);
			}
		}

		//Linearly interpolate two key entries [time, x, y, z] into keyValueA.
		public final void lerpScale(float[] values, int startKey, int endKey, float blendFactor) {
			Skeleton.getKeyValueA()[0] = values[startKey + 1] * (1.0f - blendFactor) + values[endKey + 1] * blendFactor;
			Skeleton.getKeyValueA()[1] = values[startKey + 2] * (1.0f - blendFactor) + values[endKey + 2] * blendFactor;
			Skeleton.getKeyValueA()[2] = values[startKey + 3] * (1.0f - blendFactor) + values[endKey + 3] * blendFactor;
		}

		//Sample the quaternion rotation stream.
		public final void sampleRotation(float time) {
			int index = this.findKeyIndex(this.rotationKeys, 5, time);
			if (index >= 0) {
				getRotationA().set(this.rotationKeys[index + 1], this.rotationKeys[index + 2], this.rotationKeys[index + 3],
						this.rotationKeys[index + 4]);
				return;
			}
			//Find the enclosing key pair.
			int endKey = Math.min(this.rotationKeys.length - 5, -index);
			int startKey = endKey - 5;
			float blend = (time - this.rotationKeys[startKey]) / (this.rotationKeys[endKey] - this.rotationKeys[startKey]);
			this.slerpRotation(this.rotationKeys, startKey, endKey, blend);
		}

		//NLerp between two quaternion key entries [t, x, y, z, w].
		public final void slerpRotation(float[] keys, int startKey, int endKey, float blendFactor) {
			//cache rotation from left keyFrame
			getRotationA().set(keys[startKey + 1], keys[startKey + 2], keys[startKey + 3], keys[startKey + 4]);
			getRotationC().set(keys[endKey + 1], keys[endKey + 2], keys[endKey + 3], keys[endKey + 4]);
			getRotationA().nlerp(getRotationC(), blendFactor);
		}

		//Binary search by key time: returns the entry offset on an exact match,
		//otherwise minus the offset of the first later entry. A single key holds for every time.
		public final int findKeyIndex(float[] array, int itemLength, float time) {
			if (array.length == itemLength) {
				return 0;
			}
			int low = 0;
			int high = array.length / itemLength - 1;
			while (high >= low) {
				int mid = low + ((high - low) >> 1);
				int index = mid * itemLength;
				if (time == array[index]) {
					return index;
				}
				if (time > array[index]) {
					low = mid + 1;
				} else {
					high = mid - 1;
				}
			}
			// A time before the first key leaves low at 0, so this returns 0. The samplers read
			// that as an exact hit on the first entry, so earlier times hold the first key.
			return -low * itemLength;
		}
	}

	//Frame range and per-frame data of one sequence.
	public final class Sequence {

		public short[] frames;
		public short[] stepFrames;
		public short[] tableFrames;
		public short[] endFrames;
		public int startFrame;
		public int endFrame;
		public boolean loop;

		//Outline form: reads only the table and frame data
		public Sequence(DataInputStream stream, boolean flag) throws IOException {
			// The outline form reads tableFrames before frames. The full form reads frames first,
			// with stepFrames and endFrames between and after.
			short len = stream.readShort();
			this.tableFrames = new short[len];
			for (int i = 0; i < len; i++) {
				this.tableFrames[i] = stream.readShort();
			}

			len = stream.readShort();
			this.frames = new short[len];
			for (int i = 0; i < len; i++) {
				this.frames[i] = stream.readShort();
			}
			this.startFrame = stream.readShort();
			this.endFrame = stream.readShort();
			this.loop = stream.readBoolean();
			this.stepFrames = new short[0];
		}

		public Sequence(DataInputStream stream) throws IOException {

			short len = stream.readShort();
			this.frames = new short[len];
			for (int i = 0; i < len; i++) {
				this.frames[i] = stream.readShort();
			}

			len = stream.readShort();
			this.stepFrames = new short[len];
			for (int i = 0; i < len; i++) {
				this.stepFrames[i] = stream.readShort();
			}

			len = stream.readShort();
			this.tableFrames = new short[len];
			for (int i = 0; i < len; i++) {
				this.tableFrames[i] = stream.readShort();
			}

			len = stream.readShort();
			this.endFrames = new short[len];
			for (int i = 0; i < len; i++) {
				this.endFrames[i] = stream.readShort();
			}

			this.startFrame = stream.readShort();
			this.endFrame = stream.readShort();
			this.loop = stream.readBoolean();
		}
	}
}
