/*
 * Holds, in static fields, the state used while a script records a frame of draw commands into a
 * RenderPipeline, and hands finished pipelines to a rendering side under a shared lock.
 * acquireBatch takes a pipeline and resetState clears the per-frame stacks. The draw and emit
 * methods then allocate RenderCommands from that pipeline and let fillCommand stamp the shared
 * state (view matrix, top colour, sort key, render order, depth bias) before adding them to
 * currentPass, the selected RenderQueue layer. flushBatches finishes the layers and queues the
 * pipeline; takePendingBatch, dispatchAdapter and releasePendingBatch then render it and return it
 * to the pool. Offscreen passes, colours, clip rectangles, render orders and per-level reference
 * values are kept as index-based stacks in fixed arrays, so push and pop calls must pair.
 */
package engine;

import common.ColorRgba;
import common.DrawState;
import common.MaterialDef;
import common.MeshData;
import common.RenderCommand;
import common.RenderPipeline;
import common.RenderQueue;
import common.ScriptObj;
import common.Toolkit;

import core.Matrix4;
import core.ObjVector;
import core.Quaternion;
import core.Vector3;

import drawable.BitmapText;
import drawable.ImageSpace;
import drawable.Shape;
import drawable.TextArea;

import math.Camera;
import math.Terrain;

import adapter.GlRenderer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * 渲染系统状态总控，维护渲染栈、矩阵、批次、混合表与命令队列的装配。
 */
public final class RenderState {
    /**
     * True between enterBillboard and exitBillboard; a second enterBillboard throws while it is
     * set.
     */
    public static boolean inBillboard;
    public static int depthOffset;
    /**
     * Sequence number that fillCommand writes to each command's sortIndex; it advances per command
     * unless lockDepth is set, and pushPass saves and zeroes it for each offscreen pass.
     */
    public static int sortCounter;
    /**
     * Nesting count kept by adjustUsage; while it is above zero, fillCommand uses savedDepth as
     * every command's depthBias.
     */
    public static int billboardDepth;
    /**
     * The view matrix m23 captured when billboardDepth goes from 0 to 1 outside an ortho pass.
     */
    public static float savedDepth;
    /**
     * Number of open pushPass levels and the index into savedDepths, savedStates and savedPasses;
     * those arrays hold four levels.
     */
    public static int passDepth;
    /**
     * Count of levels opened through assignBlendFields; it selects the batchCounts slot and the
     * passIds and bitTable entries used next.
     */
    public static int layerDepth;
    public static int lastBatchId;
    public static int textAlign;
    /**
     * Index of the top of stackValues, whose entry becomes each command's renderOrder.
     */
    public static int stackTop;
    public static boolean resetFlag = true;
    /**
     * Number of entries in matrixStack, which holds RGBA colour arrays rather than matrices; entry
     * 0 is the root white set by resetState.
     */
    public static int matrixDepth;
    /**
     * Offset in clipRects of the innermost clip rectangle; it steps by 4 and is 0 when no
     * rectangle is open.
     */
    public static int clipCount;
    public static int textSize;
    /**
     * When true, fillCommand stops advancing sortCounter so the following commands share one
     * sortIndex; it is also copied into each command's clipped flag.
     */
    public static boolean lockDepth;
    public static int textStyleA;
    public static int textStyleB;
    public static int textStyleC;
    public static boolean textStyleFlag;
    public static int textStyleMode;
    /**
     * Pipeline being recorded, set by acquireBatch and queued by flushBatches; most methods
     * dereference it without a null check, so they need an acquired batch.
     */
    public static RenderPipeline currentBatch;
    /**
     * Layer that receives added commands; changed by selectPass, switchBatch, emitObjectPass and
     * the pushPass and popMatrix pair.
     */
    public static RenderQueue currentPass;
    /**
     * Copied from the VM state machine in setVm; together with paused it gates recording in
     * isEnabled.
     */
    public static boolean enabled;
    public static boolean paused;
    /**
     * Style returned by currentStyle and stamped as material by fillCommand; null until
     * currentStyle allocates one after clearStyle.
     */
    public static DrawState cachedStyle;
    public static boolean mirrored;
    public static String shaderKey;
    /**
     * Value that fillCommand writes to each command's instanceCount; set by setLodScale and reset
     * to 0 for each frame.
     */
    public static int lodSize;
    public static GsVM currentVm;
    public static DrawState defaultStyle;
    public static int drawMode;
    public static int renderLayer;
    public static int sortKey;
    public static ImageSpace post2Image;
    public static ImageSpace screenImage;
    /**
     * Read once at class load; when set, setLodScale does nothing and drawTexturedMesh forces
     * frameTime to 0.
     */
    public static final boolean autoTest = EngineConfig.readBool("AutoTest");

    public static final float[] whiteColor = {1.0f, 1.0f, 1.0f, 1.0f};
    // 批次复用池
    public static ObjVector batchPool = new ObjVector();
    /**
     * Pipelines that flushBatches has finished and that wait for takePendingBatch; acquireBatch
     * falls back to the newest one when batchPool is empty.
     */
    public static ObjVector freeBatches = new ObjVector();
    /**
     * The two pipelines the pool starts with; resetAll clears them and puts them back.
     */
    public static RenderPipeline pendingBatchA = new RenderPipeline();
    public static RenderPipeline pendingBatchB = new RenderPipeline();
    /**
     * Pipeline currently taken for rendering; takePendingBatch refuses another until
     * releasePendingBatch clears it.
     */
    public static RenderPipeline pendingBatch;

    /**
     * Guards batchPool, freeBatches and pendingBatch, which the recording side and the rendering
     * side both change.
     */
    public static final Object lock = new Object();
    // 渲染栈与矩阵池
    public static float[] savedDepths = new float[4];
    public static int[] savedStates = new int[24];
    public static RenderQueue[] savedPasses = new RenderQueue[4];
    /**
     * Render-order stack; pushStack stores the new value plus the one below it, so entries are
     * running totals.
     */
    public static int[] stackValues = new int[64];
    /**
     * Six one-element argument arrays that callScript uses in turn.
     */
    public static ScriptObj[][] scriptSlots = new ScriptObj[6][];
    public static float[][] matrixStack = new float[16][];
    /**
     * Clip rectangles as left, top, width, height groups of four; the first group is never
     * written, so three rectangles fit.
     */
    public static float[] clipRects = new float[16];
    /**
     * Set by resetState to 1 << 18, 1 << 12, 1 << 6 and 1, the place values of the four 6-bit
     * fields of sortKey.
     */
    public static int[] sortBits = new int[4];
    /**
     * Per-level counters that form the upper fields of sortKey; each emitBeginLayer or drawRect
     * raises the current level's count.
     */
    public static int[] batchCounts = new int[4];
    /**
     * Two ints per level: at index * 2 the rolling reference counter, at index * 2 + 1 that
     * counter shifted and combined with the parent level's value.
     */
    public static int[] passIds = new int[8];
    /**
     * Three ints per level, set by setLightTable: counter limit, left shift and byte mask.
     */
    public static int[] bitTable = new int[9];

    static {
        batchPool.append(pendingBatchA);
        batchPool.append(pendingBatchB);
        for (int i = 0; i < scriptSlots.length; i++) {
            scriptSlots[i] = new ScriptObj[]{new ScriptObj()};
        }
    }

    public static void initialize() {
        System.out.println("GsRM initialize");
    }


    /**
     * 是否处于正交渲染pass
     */
    public static boolean isPassActive() {
        return currentPass.usesOrtho;
    }

    /**
     * 是否处于广告牌渲染pass计数或正交渲染pass
     */
    public static boolean isBillboardOrActive() {
        // True inside enterBillboard, inside any adjustUsage nesting or in an ortho pass; text,
        // icon and label commands then skip their Y flip, and sprite and image commands store it
        // as visibleFlag.
        return inBillboard || billboardDepth > 0 || currentPass.usesOrtho;
    }

    /**
     * 同步当前批次的偏移
     */
    public static void syncBatchOffset() {
        // Pairs with batchChanged, which reports whether the pipeline's node cursor has moved
        // since this call.
        lastBatchId = currentBatch.nodeCursor;
    }

    /**
     * Pops the matrix that endFrameBatch pushed; exitBillboard uses it to undo the view changes of
     * enterBillboard.
     */
    public static void endCurrentPass() {
        currentPass.popMatrix();
    }

    /**
     * Drops the top of stackValues without clearing it; the next pushStack overwrites the slot.
     */
    public static void popDepth() {
        stackTop--;
    }

    /**
     * Pushes the current pass matrix; enterBillboard calls it before changing the view.
     */
    public static void endFrameBatch() {
        currentPass.pushMatrix();
    }

    /**
     * Replaces baseMatrix with a copy of modelViewMatrix, discarding the translations, rotations
     * and scales applied to baseMatrix since.
     */
    public static void resetMatrix() {
        currentPass.baseMatrix.fromMatrix(currentPass.modelViewMatrix);
    }

    /**
     * Example: with stackValues[0] = 0, pushStack(5) stores 5 at index 1 and pushStack(3) stores 8
     * at index 2; commands then get 8 as renderOrder until popDepth.
     */
    public static void pushStack(int v) {
        int[] arr = stackValues;
        int idx = stackTop;
        arr[++stackTop] = v + arr[idx];
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    /**
     * Recording happens only while the VM is active and the state is not paused; most emit methods
     * return early otherwise.
     */
    public static boolean isEnabled() {
        return enabled && !paused;
    }


    public static void clearResourceUploaded() {
        resourceUploaded = false;
    }

    public static boolean isResourceUploaded() {
        return resourceUploaded;
    }

    /**
     * The next currentStyle call allocates a fresh slot, so later style changes do not alter
     * commands already stamped with the old one.
     */
    public static void clearStyle() {
        cachedStyle = null;
    }

    public static void setTextSize(int size) {
        textSize = size;
    }

    public static int getTextSize() {
        return textSize;
    }

    /**
     * Leaves lodSize unchanged at quality below 1, in ortho passes and under autoTest. Otherwise
     * it is the largest axis scale of the view matrix times v: a scale of (2, 1, 1) with v = 10
     * gives 20.
     */
    public static void setLodScale(int v) {
        if (GsManager.getQuality() < 1) {
            return;
        }
        if (currentPass.usesOrtho) {
            return;
        }
        if (autoTest) {
            return;
        }
        // tempVecA is shared scratch and is overwritten here.
        currentPass.baseMatrix.getScale(tempVecA);
        float scale = Math.max(Math.max(tempVecA.x, tempVecA.y), tempVecA.z);
        lodSize = (int) (scale * v);
    }

    public static int getTimeScale() {
        return lodSize;
    }


    public static int getLayer() {
        return renderLayer;
    }

    public static void setMirrored(boolean value) {
        mirrored = value;
    }

    public static void setLayer(int value) {
        renderLayer = value;
    }

    public static void setResetFlag(boolean value) {
        resetFlag = value;
    }

    public static boolean isResetFlag() {
        return resetFlag;
    }

    public static void setDepthOffset(int value) {
        depthOffset = value;
    }

    /**
     * Prefers an idle pipeline from batchPool; otherwise it takes the most recently flushed one
     * back from freeBatches. resetState then clears the per-frame stacks, so this must come before
     * any draw call of a frame.
     */
    public static void acquireBatch() {
        synchronized (lock) {
            if (batchPool.size() > 0) {
                currentBatch = (RenderPipeline) batchPool.remove(0);
            } else {
                currentBatch = (RenderPipeline) freeBatches.removeLast();
            }
        }
        resetState();
    }

    /**
     * Returns the current pipeline to the pool without flushing it; flushBatches is the path that
     * queues it for rendering.
     */
    public static void releaseBatch() {
        synchronized (lock) {
            batchPool.append(currentBatch);
        }
    }

    public static void markResourceUploaded() {
        resourceUploaded = true;
    }

    /**
     * Called by the rendering side: takes the oldest flushed pipeline, first in first out, and
     * returns true only when one was taken, so dispatchAdapter has something to render.
     */
    public static boolean takePendingBatch() {
        synchronized (lock) {
            if (pendingBatch == null && freeBatches.size() > 0) {
                pendingBatch = (RenderPipeline) freeBatches.removeFirst();
                return true;
            }
            return false;
        }
    }

    /**
     * Follows dispatchAdapter: the rendered pipeline goes back to batchPool for acquireBatch, and
     * a call without a pending batch is ignored.
     */
    public static void releasePendingBatch() {
        synchronized (lock) {
            if (pendingBatch != null) {
                batchPool.append(pendingBatch);
                pendingBatch = null;
            }
        }

    }

    /**
     * Only layers that received commands are flushed, finished and marked; empty layers are left
     * as they are. The pipeline then joins freeBatches under the lock, and currentVm is cleared,
     * so setVm must run again before the next frame.
     */
    public static void flushBatches() {
        for (int i = 0; i < currentBatch.layerCount; i++) {
            RenderQueue qb = currentBatch.layers[i];
            if (qb.commands.size() > 0) {
                qb.stencil.flush();
                qb.finish();
                qb.markRedundant();
            }
        }
        synchronized (lock) {
            freeBatches.append(currentBatch);
        }
        currentVm = null;
    }

    /**
     * Flag set by markResourceUploaded and cleared by clearResourceUploaded and resetAll.
     */
    public static boolean resourceUploaded;

    /**
     * Returned by currentStyle while recording is disabled, so style writes then need no pipeline
     * slot.
     */
    public static DrawState fallbackStyle = new DrawState();
    /**
     * Shared target of colour pushes while recording is disabled; every such push stores this same
     * array.
     */
    public static float[] tempColor = new float[4];
    /**
     * Scratch result of currentMvp; the next call overwrites it.
     */
    public static Matrix4 tempMatrix = new Matrix4();
    /**
     * Scratch camera filled from script objects by emitObjectPass, pushPass and emitLightPass
     * before it is applied to a layer.
     */
    public static Camera tempLight = new Camera();
    public static Vector3 tempVecA = new Vector3();
    public static Vector3 tempVecB = new Vector3();

    /**
     * Packs the counters of the open levels into 6-bit fields from bit 18 downward, then a in the
     * next field. After resetState, setSortKey(2) gives 2 << 18 = 524288. After one emitBeginLayer
     * (batchCounts[0] = 2, layerDepth 1), setSortKey(0) gives 524288 and setSortKey(1) gives
     * 524288 + 4096 = 528384.
     */
    public static void setSortKey(int a) {
        // Mode 3 also includes the field of the level just closed, because the closing methods
        // lower layerDepth before calling this.
        int remaining = a == 3 ? layerDepth + 1 : layerDepth;
        sortKey = 0;
        int shift = 18;

        for (int i = 0; i < remaining; i++) {
            sortKey += batchCounts[i] << shift;
            shift -= 6;
        }
        sortKey += a << shift;
        // Closing key example: with layerDepth back at 0 and batchCounts[0] = 2, the loop gives
        // 524288, 3 << 12 adds 12288 and 3 * sortBits[0] adds 786432, for 1323008.
        if (a == 3) {
            sortKey += sortBits[layerDepth] * a;
        }
    }

    public static ByteBuffer getBatchBuffer(int a) {
        return currentBatch.sliceBytes(a);
    }

    public static FloatBuffer getFloatBuffer(int a) {
        return currentBatch.sliceFloats(a);
    }


    /**
     * Drops every pipeline reference, including one taken for rendering, and rebuilds the pool
     * from the two preset pipelines after clearing their state and commands.
     */
    public static void resetAll() {
        synchronized (lock) {
            pendingBatch = null;
            currentBatch = null;
            batchPool.clear();
            freeBatches.clear();

            pendingBatchA.reset();
            pendingBatchA.resetCommands();
            pendingBatchB.reset();
            pendingBatchB.resetCommands();

            batchPool.append(pendingBatchA);
            batchPool.append(pendingBatchB);
            resourceUploaded = false;
        }
    }

    /**
     * Called from acquireBatch with currentBatch already set; it needs that pipeline to reset it
     * and to allocate the default style and root colour.
     */
    public static void resetState() {
        screenImage = ImageSpace.obtain("screen");
        post2Image = ImageSpace.obtain("post2");
        renderLayer = 1;
        drawMode = 1;
        mirrored = false;
        lockDepth = false;
        inBillboard = false;
        depthOffset = 0;
        sortCounter = 0;
        layerDepth = 0;
        textAlign = 0;
        stackTop = 0;
        passDepth = 0;
        billboardDepth = 0;
        clipCount = 0;
        resetFlag = true;
        lodSize = 0;

        // Powers of two matching the bit positions 18, 12, 6 and 0 that setSortKey uses.
        sortBits[0] = 262144;
        sortBits[1] = 4096;
        sortBits[2] = 64;
        sortBits[3] = 1;
        // Counters start at 1, so a level's first opening makes its field 2.
        batchCounts[0] = 1;
        batchCounts[1] = 1;
        batchCounts[2] = 1;
        batchCounts[3] = 1;

        // Leaves sortKey at 2 << 18 = 524288 for ordinary commands.
        setSortKey(2);

        currentBatch.reset();
        // Until a script selects a pass, commands go to this batch's first layer.
        currentPass = currentBatch.layers[0];
        // defaultStyle is later given as material to the post2 copy in emitPost.
        defaultStyle = currentBatch.nextSlot();
        defaultStyle.name = "standard";

        // The root colour is opaque white, so a first-level pushColor multiplies by 1.
        float[] color = currentBatch.nextMatrix();
        for (int i = 0; i < 4; i++) {
            color[i] = 1.0f;
        }

        matrixStack[0] = color;
        matrixDepth = 1;
        passIds[0] = 0;
        textSize = 0;
        // Text style defaults: textStyleA goes to the font in drawText, the others into drawLabel
        // commands.
        textStyleA = 32;
        textStyleB = 1;
        textStyleC = 0;
        textStyleFlag = false;
        textStyleMode = 0;
    }

    /**
     * Opens a level: the level's counter rises before assignBlendFields so sortKey changes, the
     * opening command is keyed with mode 0 and everything drawn inside with mode 1. emitPopState
     * closes the level.
     */
    public static void emitBeginLayer() {
        if (!isEnabled()) {
            return;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 52;
        // Counted at the current level before assignBlendFields raises layerDepth.
        batchCounts[layerDepth]++;
        assignBlendFields(command);

        setSortKey(0);
        fillCommand(command);
        setSortKey(1);

        currentPass.add(command);
    }

    /**
     * Closes a level opened by drawRect: pops its clip rectangle and its level, keys the closing
     * command with mode 3 so it sorts after the content, and returns sortKey to mode 2. Width and
     * height are -1 where drawRect stores the real size.
     */
    public static void emitEndLayer() {
        if (!isEnabled()) {
            return;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 51;
        command.width = -1.0f;
        command.height = -1.0f;
        clipCount -= 4;
        if (layerDepth > 0) {
            layerDepth--;
        }
        setSortKey(3);
        fillCommand(command);
        setSortKey(2);
        currentPass.add(command);
    }

    /**
     * The root colour at index 0 is never popped.
     */
    public static void popColor() {
        if (matrixDepth > 1) {
            matrixDepth--;
        }
    }

    /**
     * Closes a level opened by emitBeginLayer, which pushed no clip rectangle, so clipCount is
     * untouched.
     */
    public static void emitPopState() {
        if (!isEnabled()) {
            return;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 54;
        if (layerDepth > 0) {
            layerDepth--;
        }

        setSortKey(3);
        fillCommand(command);
        setSortKey(2);
        currentPass.add(command);
    }

    /**
     * Reads the combined reference and mask of the innermost open level, so it needs layerDepth of
     * at least 1; the command is stamped with the sort key already in place.
     */
    public static void emitStateChange() {
        if (!isEnabled()) {
            return;
        }
        int index = layerDepth - 1;
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 53;
        command.frameIndex = passIds[index * 2 + 1];
        command.startVertex = bitTable[index * 3 + 2];
        fillCommand(command);
        setSortKey(2);
        currentPass.add(command);
    }

    public static boolean batchChanged() {
        return lastBatchId != currentBatch.nodeCursor;
    }

    /**
     * Advances the reference counter of level layerDepth, wrapping back to 1 when it reaches the
     * level's limit, shifts it into place and adds the parent level's combined value. With
     * setLightTable(2, 3, 3), level 0 has limit 4 and shift 6, so successive calls give 64, 128,
     * 192, then 64 again, with mask 0xC0 in count.
     */
    public static void assignBlendFields(RenderCommand command) {
        int index = layerDepth;
        int alphaBit = bitTable[index * 3];
        int refIndex = index * 2;
        int refVal = passIds[refIndex] + 1;
        if (refVal >= alphaBit) {
            refVal = 1;
        }
        passIds[refIndex] = refVal;
        int refCombined = refVal << bitTable[index * 3 + 1];
        // passIds[refIndex - 1] is the parent level's combined value, stored at (index - 1) * 2 +
        // 1.
        if (index > 0) {
            refCombined += passIds[refIndex - 1];
        }

        passIds[refIndex + 1] = refCombined;

        command.frameIndex = index == 0 ? 519 : 514;
        command.startVertex = refCombined;
        command.endVertex = index == 0 ? 0 : passIds[refIndex - 1];
        command.count = bitTable[index * 3 + 2];
        // Zeroing the child counter makes the child level start again at 1 each time this level
        // advances.
        passIds[refIndex + 2] = 0;

        layerDepth++;
    }

    public static int getStackValue() {
        return depthOffset;
    }

    /**
     * Throws unless enterBillboard was called, then pops the matrix pushed there.
     */
    public static void exitBillboard() {
        if (!inBillboard) {
            throw new EngineException("Not in billboard");
        }
        inBillboard = false;
        endCurrentPass();
    }

    /**
     * Allocates at most one style slot between clearStyle calls. While disabled the shared
     * fallbackStyle is cached instead, and it stays cached after recording resumes until
     * clearStyle.
     */
    public static DrawState currentStyle() {
        DrawState style = cachedStyle;
        if (style == null) {
            if (isEnabled()) {
                style = currentBatch.nextSlot();
            } else {
                style = fallbackStyle;
            }
            cachedStyle = style;
        }
        return style;
    }

    public static Camera currentLight() {
        return currentPass.viewport;
    }

    public static float[] currentColor() {
        return matrixStack[matrixDepth - 1];
    }

    public static GsVM getVm() {
        return currentVm;
    }

    public static Matrix4 currentModelView() {
        return currentPass.inverseMatrix;
    }

    /**
     * Example: size 3 and groupKey 7 give 307.
     */
    public static int currentDepthKey() {
        return currentPass.size * 100 + currentPass.groupKey;
    }

    public static MaterialDef currentCamera() {
        return currentBatch.nextVertexPool();
    }

    /**
     * Writes into the shared tempMatrix and returns it; copy the result before calling again.
     */
    public static Matrix4 currentMvp() {
        return currentPass.inverseMatrix.mul(currentPass.baseMatrix, tempMatrix);
    }

    public static RenderCommand obtainCommand() {
        return currentBatch.nextCommand();
    }

    public static int getDrawMode() {
        return drawMode;
    }

    public static Matrix4 currentView() {
        return currentPass.baseMatrix;
    }

    public static Matrix4 currentProjection() {
        return currentPass.projectionMatrix;
    }


    /**
     * Needs the child layer made by emitLightPass and runs once per pass, since it sets
     * secondaryTexture, which the check above tests. The child framebuffer is copied into the
     * image named title with an smblur material loaded from shaderKey, ordered at -85.
     */
    public static void emitBlur(String title) {
        RenderQueue child = currentPass.child;
        if (!isEnabled()) {
            return;
        }

        if (child == null) {
            return;
        }

        if (currentPass.secondaryTexture != null) {
            return;
        }
        RenderCommand finalCommand = pushNamedPassPair(child.framebuffer.getName(), title);
        currentPass.secondaryTexture = ImageSpace.obtain(title);
        DrawState smblurSlot = currentBatch.nextSlot();
        smblurSlot.loadSlot(0, shaderKey);
        finalCommand.layerIndex = 0;
        smblurSlot.name = "smblur";
        finalCommand.material = smblurSlot;
        finalCommand.renderOrder = -85;
        finalCommand.texIndex = 0;
    }

    /**
     * Selects even layer blend * 2, so blend 1 targets layer 2, and sets the current render-order
     * entry to level. The camera is refitted from character only when it is non-null, of non-zero
     * type and the VM state machine is active; type 4 objects are read as composites.
     */
    public static void emitObjectPass(int blend, int level, ScriptObj character) {
        int idx = blend * 2;
        currentPass = currentBatch.selectLayer(idx, 0);
        stackValues[stackTop] = level;

        if (character == null || character.type() == 0 || !currentVm.getContext().getStateMachine().isActive()) {
            return;
        }

        if (character.type() == 4) {
            tempLight.applyToRenderable((drawable.Composite) character.getObj(), false);
        } else {
            tempLight.fromScript(character);
        }

        // Zoom follows the manager's scale ratio, where pushPass and emitLightPass use 1.
        tempLight.setZoom(GsManager.getScaleRatio());
        currentPass.setCameraFit(tempLight);
    }

    /**
     * Adds a command referring to the given layer; it carries the root colour instead of the
     * current one and no material. Returns null while disabled.
     */
    public static RenderCommand pushPassFor(RenderQueue image, int level) {
        if (!isEnabled()) {
            return null;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 60;
        command.userData = image;
        command.frameIndex = level;
        fillCommand(command);
        command.extraFloats = matrixStack[0];
        command.material = null;
        currentPass.add(command);
        return command;
    }

    /**
     * Splits 8 bits into three non-zero widths a, b and c. Each level stores 2 to the power of its
     * width as counter limit, its shift, and a byte mask of its bits and all above. Example (2, 3,
     * 3): limits 4, 8, 8; shifts 6, 3, 0; masks 0xC0, 0xF8, 0xFF.
     */
    public static void setLightTable(int a, int b, int c) {
        if (a + b + c != 8 || a == 0 || b == 0 || c == 0) {
            throw new EngineException("Invalid arguments " + a + "," + b + "," + c);
        }
        bitTable[0] = (int) Math.pow(2.0, a);
        bitTable[1] = b + c;
        bitTable[2] = (0xFF << (byte) (b + c)) & 0xFF;
        bitTable[3] = (int) Math.pow(2.0, b);
        bitTable[4] = c;
        bitTable[5] = (0xFF << (byte) c) & 0xFF;
        bitTable[6] = (int) Math.pow(2.0, c);
        bitTable[7] = 0;
        bitTable[8] = 0xFF;
    }

    public static RenderCommand pushPassIndex(int layer, int level) {
        return pushPassFor(currentBatch.layers[layer], level);
    }

    /**
     * visibleFlag records whether the sprite was issued in billboard or ortho state; the integer
     * arguments are stored unchanged.
     */
    public static RenderCommand pushSpritePass(String title, float xPos, float yPos, int blendMode, int rot, int repeat, int flipX, int flipY) {
        if (!isEnabled()) {
            return null;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 61;
        command.userData = ImageSpace.obtain(title);
        command.frameIndex = blendMode;
        command.startVertex = rot;
        command.endVertex = repeat;
        command.count = flipX;
        command.vertexStart = flipY;
        command.offsetX = xPos;
        command.offsetY = yPos;
        command.visibleFlag = isBillboardOrActive();
        fillCommand(command);
        currentPass.add(command);
        return command;
    }

    public static RenderCommand pushSpritePassIndex(int blendMode, float a, float b, int c, int d, int e, int f, int g) {
        return pushSpritePass(currentBatch.layers[blendMode].framebuffer.getName(), a, b, c, d, e, f, g);
    }

    /**
     * The source is the image named firstName or, for null, the current pass framebuffer; the
     * destination is the image named secondName. Returns null while disabled.
     */
    public static RenderCommand pushNamedPassPair(String firstName, String secondName) {
        if (!isEnabled()) {
            return null;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 63;
        command.userData = firstName != null ? ImageSpace.obtain(firstName) : currentPass.framebuffer;
        command.payload = ImageSpace.obtain(secondName);
        fillCommand(command);
        // depthOffset is added both above the 16-bit id part of priority and to renderOrder.
        command.priority += depthOffset << 16;
        command.renderOrder += depthOffset;
        currentPass.add(command);
        return command;
    }

    /**
     * Single-image form of pushNamedPassPair, with the same depthOffset adjustment and no return
     * value.
     */
    public static void pushNamedPass(String title) {
        if (!isEnabled()) {
            return;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 62;
        command.userData = title != null ? ImageSpace.obtain(title) : currentPass.framebuffer;
        fillCommand(command);
        command.priority += depthOffset << 16;
        command.renderOrder += depthOffset;
        currentPass.add(command);
    }

    public static void selectPass(int layer, int a) {
        currentPass = currentBatch.selectLayer(layer, a);
    }

    /**
     * Selects odd layer pass * 2 + 1, the partner of the even layer chosen by emitObjectPass, and
     * builds its view on first use.
     */
    public static void switchBatch(int pass, int a) {
        currentPass = currentBatch.selectLayer(pass * 2 + 1, a);
        if (!currentPass.matrixReady) {
            currentPass.setupView();
        }
    }

    /**
     * Opens an offscreen level: allocates the layer named title, sets its camera from cameraObj or
     * only its size, saves the outer state at passDepth, pushes a white colour and gives the pass
     * fresh billboard, sequence, depth-offset and render-order state. popMatrix must follow; the
     * saved arrays hold four levels.
     */
    public static RenderQueue pushPass(String title, ScriptObj cameraObj) {
        RenderQueue image = currentBatch.allocLayer(title);
        int width = image.framebuffer.getWidth();
        int height = image.framebuffer.getHeight();
        if (cameraObj != null) {
            if (cameraObj.type() == 4) {
                tempLight.applyToRenderable((drawable.Composite) cameraObj.getObj(), false);
            } else {
                tempLight.fromScript(cameraObj);
            }
            tempLight.setZoom(1.0f);
            image.setCamera(tempLight, width, height);
        } else {
            image.setSize(width, height);
        }
        // savedDepth is kept per level because adjustUsage may overwrite it inside the pass.
        savedDepths[passDepth] = savedDepth;
        float[] tempColor = currentBatch.nextMatrix();

        for (int i = 0; i < 4; i++) {
            tempColor[i] = 1.0f;
        }

        // Commands inside the pass start from opaque white, not from the outer colour.
        matrixStack[matrixDepth++] = tempColor;
        savedStates[passDepth * 6] = billboardDepth;
        savedStates[passDepth * 6 + 1] = sortCounter;
        savedStates[passDepth * 6 + 2] = depthOffset;
        savedStates[passDepth * 6 + 3] = stackTop;

        // The viewport size is written into the array returned by getScreenInfo and restored from
        // savedStates in popMatrix. Returning early between the two calls would leave the
        // offscreen size in place.
        int[] screenSize = GsManager.getScreenInfo();
        savedStates[passDepth * 6 + 4] = screenSize[2];
        savedStates[passDepth * 6 + 5] = screenSize[3];

        screenSize[2] = width;
        screenSize[3] = height;
        billboardDepth = 0;
        sortCounter = 0;
        depthOffset = 0;
        // A new render-order entry at 0, so commands in the pass start at renderOrder 0.
        stackTop++;
        stackValues[stackTop] = 0;
        savedPasses[passDepth] = currentPass;
        currentPass = image;
        passDepth++;
        return image;
    }


    /**
     * Rotates through six argument arrays with textAlign as the index, so six calls in a row never
     * share one; the seventh reuses the first. The argument is copied into the slot's ScriptObj
     * before the VM runs.
     */
    public static ScriptObj callScript(String title, ScriptObj arg) {
        int idx = textAlign++;
        ScriptObj[] definitions = scriptSlots[idx];
        if (textAlign >= 6) {
            textAlign = 0;
        }
        definitions[0].set(arg);
        return currentVm.getContext().invokeVm(title, definitions);
    }

    public static void translateView(float x, float y, float z) {
        currentPass.baseMatrix.translate(x, y, z);
    }

    public static void rotateView(float angle, float x, float y, float z) {
        currentPass.baseMatrix.rotate(angle, x, y, z);
    }

    public static void rotateViewQuat(Quaternion q) {
        currentPass.baseMatrix.rotate(q);
    }

    public static void scaleView(float x, float y, float z) {
        currentPass.baseMatrix.scale(x, y, z);
    }

    /**
     * Reverses pushPass: passDepth is lowered first because every saved array is read at the
     * lowered index, then the colour level, counters, stack top, pass and screen size are
     * restored.
     */
    public static void popMatrix() {
        passDepth--;
        savedDepth = savedDepths[passDepth];
        matrixDepth--;
        billboardDepth = savedStates[passDepth * 6];
        sortCounter = savedStates[passDepth * 6 + 1];
        depthOffset = savedStates[passDepth * 6 + 2];
        stackTop = savedStates[passDepth * 6 + 3];
        currentPass = savedPasses[passDepth];
        int[] screenSize = GsManager.getScreenInfo();
        screenSize[2] = savedStates[passDepth * 6 + 4];
        screenSize[3] = savedStates[passDepth * 6 + 5];
    }

    /**
     * baseMatrix becomes modelViewMatrix times matrix, replacing earlier changes to baseMatrix
     * rather than adding to them.
     */
    public static void multiplyModelView(Matrix4 matrix) {
        currentPass.modelViewMatrix.mul(matrix, currentPass.baseMatrix);
    }

    /**
     * Stores three 0 to 255 values as fractions (255 gives 1.0) in row 2 of the pass scratch
     * matrix; setClipRange uses row 0 and setClipRangeY row 1.
     */
    public static void setViewScale(float a, float b, float c) {
        currentPass.scratch.setRow(2, a * 0.003921569f, b * 0.003921569f, c * 0.003921569f, 0.0f);
    }

    /**
     * Writes into the cached style object, which every command stamped since the last clearStyle
     * already references.
     */
    public static void setStyle(DrawState style) {
        currentStyle().copyFrom(style);
    }

    /**
     * Ignored outside billboard and ortho states. Unlocking advances sortCounter, so commands
     * after the locked group get a new sortIndex.
     */
    public static void setBillboardAxis(boolean a) {
        if (!isBillboardOrActive()) {
            return;
        }
        if (!a) {
            sortCounter++;
        }
        lockDepth = a;
    }

    /**
     * Throws in an ortho pass, where fillCommand writes 0 instead of drawMode anyway.
     */
    public static void setDrawMode(int a) {
        if (isPassActive()) {
            throw new EngineException("Invalid call");
        }
        drawMode = a;
    }

    public static void setShaderKey(String name) {
        shaderKey = name;
    }

    /**
     * Pooled VMs are skipped, leaving enabled and currentVm as they were; otherwise enabled
     * follows the VM state machine.
     */
    public static void setVm(GsVM script) {
        if (script.isPooled()) {
            return;
        }
        enabled = script.getContext().getStateMachine().isActive();
        currentVm = script;
    }

    /**
     * Renders the pipeline taken by takePendingBatch outside the lock; returns false when none is
     * pending.
     */
    public static boolean dispatchAdapter(GlRenderer renderer) {
        RenderPipeline batch = pendingBatch;
        if (batch != null) {
            batch.renderAll(renderer);
            return true;
        }
        return false;
    }

    /**
     * Runs at most once per pass: skipped at quality 0, while disabled or when the pass already
     * has a child layer. Only parallel cameras are accepted; a positive field of view throws.
     */
    public static void emitLightPass(String title, ScriptObj lightObj) {
        if (GsManager.getQuality() == 0 || !isEnabled() || currentPass.child != null) {
            return;
        }
        if (lightObj.type() == 4) {
            tempLight.applyToRenderable((drawable.Composite) lightObj.getObj(), true);
        } else {
            tempLight.fromScript(lightObj);
        }
        if (tempLight.getFov() > 0.0f) {
            throw new RuntimeException("Light must be parallel mode");
        }
        tempLight.setZoom(1.0f);
        RenderQueue image = currentBatch.allocLayer(title);
        int width = image.framebuffer.getWidth();
        int height = image.framebuffer.getHeight();
        // ratio is the shorter framebuffer side over 1024: 2048 by 1024 gives 1.0, 1024 by 512
        // gives 0.5.
        float ratio = (width > height ? height : width) / 1024.0f;
        float a = tempLight.getExtraParam(0) * ratio;
        float b = tempLight.getExtraParam(1);
        float c = tempLight.getExtraParam(2);
        float d = tempLight.getExtraParam(3) * ratio;
        RenderCommand command = pushPassFor(image, -1);
        command.layerIndex = 0;
        command.renderOrder = -90;
        command.texIndex = 0;
        float fullWidth = width;
        float fullHeight = height;
        // The camera's view size is the framebuffer size divided by a; with a = 2 a 1024 by 1024
        // target covers 512 by 512 units.
        image.setCamera(tempLight, (int) (fullWidth / a), (int) (fullHeight / a));
        // The pass projection becomes the light layer's projection times its model-view.
        currentPass.projection.fromMatrix(image.projectionMatrix);
        currentPass.projection.mul(image.modelViewMatrix);
        // Rows 0 to 2 carry the scaled parameters and the normalised view direction of the current
        // pass.
        currentPass.modelView.setRow(0, d / fullWidth, d / fullHeight, a, b);
        currentPass.modelView.setRow(1, c, 0.0f, 0.0f, 0.0f);
        Vector3 direction = currentPass.viewport.getTarget();
        Vector3 position = currentPass.viewport.getPosition();
        tempVecA.set(direction).sub(position);
        tempVecA.normalize();
        currentPass.modelView.setRow(2, tempVecA);

        // Linking the child blocks a second light pass, and the dirty flag lets drawTexturedMesh
        // propagate kind 1 and kind 8 meshes on layer 0.
        RenderQueue external = currentPass;
        external.texture = image.framebuffer;
        external.child = image;
        image.layer = 1;
        external.dirty = true;
    }

    /**
     * Raises or lowers billboardDepth. Entering the first level outside ortho captures the view's
     * m23, which fillCommand uses as depthBias until the count returns to 0. Each call also
     * advances sortCounter unless depth is locked.
     */
    public static int adjustUsage(boolean a) {
        billboardDepth += a ? 1 : -1;
        if (a && billboardDepth == 1 && !currentPass.usesOrtho) {
            savedDepth = currentPass.baseMatrix.m23;
        }
        if (!lockDepth) {
            sortCounter++;
        }
        return billboardDepth;
    }

    /**
     * Throws when already in a billboard or in an ortho pass. Pushes the view, turns it to face
     * the camera through Toolkit.billboard and flips Y; exitBillboard pops it, so the two must
     * pair.
     */
    public static void enterBillboard(boolean col, boolean row) {
        if (inBillboard || currentPass.usesOrtho) {
            throw new EngineException("Could not enter billboard");
        }

        inBillboard = true;
        endFrameBatch();
        Toolkit.billboard(currentLight(), currentView(), col, row);
        scaleView(1.0f, -1.0f, 1.0f);
    }

    public static int topStackValue() {
        return stackValues[stackTop];
    }

    /**
     * Multiplies the parent colour by red/255, green/255 and blue/255; for example, parent 1.0 with
     * red = 128 gives about 0.502. A negative red keeps the parent RGB unchanged, and green and blue
     * are ignored in that case. A negative alpha keeps the parent alpha.
     */
    public static void pushColor(int red, int green, int blue, float alpha) {
        float[] col;
        // While disabled the shared tempColor is pushed, which keeps the depth in step for
        // popColor without using pipeline storage.
        if (isEnabled()) {
            col = currentBatch.nextMatrix();
        } else {
            col = tempColor;
        }
        float[] src = matrixStack[matrixDepth - 1];
        if (red >= 0) {
            col[0] = src[0] * red * 0.003921569F;
            col[1] = src[1] * green * 0.003921569F;
            col[2] = src[2] * blue * 0.003921569F;
        } else {
            col[0] = src[0];
            col[1] = src[1];
            col[2] = src[2];
        }
        if (alpha >= 0) {
            col[3] = src[3] * alpha;
        } else {
            col[3] = src[3];
        }
        matrixDepth++;
        matrixStack[matrixDepth - 1] = col;
    }

    /**
     * Like pushColor, but the RGB factors come from the configured palette entry col and scale
     * multiplies alpha; negative values keep the parent channels.
     */
    public static void pushScaledColor(int col, float scale) {
        float[] dst;
        if (isEnabled()) {
            dst = currentBatch.nextMatrix();
        } else {
            dst = tempColor;
        }
        float[] src = matrixStack[matrixDepth - 1];
        if (col >= 0) {
            ColorRgba color = EngineConfig.getColor(col);
            dst[0] = src[0] * color.red;
            dst[1] = src[1] * color.green;
            dst[2] = src[2] * color.blue;
        } else {
            dst[0] = src[0];
            dst[1] = src[1];
            dst[2] = src[2];
        }
        if (scale >= 0) {
            dst[3] = src[3] * scale;
        } else {
            dst[3] = src[3];
        }
        matrixStack[matrixDepth++] = dst;
    }


    /**
     * Sets the pipeline clear colour from 0 to 255 values with full alpha; 255 becomes 1.0.
     */
    public static void setColorScale(float a, float b, float c) {
        float[] head = currentBatch.clearColor;
        head[0] = a * 0.003921569f;
        head[1] = b * 0.003921569f;
        head[2] = c * 0.003921569f;
        head[3] = 1.0f;
    }

    /**
     * RGB are divided by 255 and the fourth value by 1000, so 500 becomes 0.5.
     */
    public static void setColorOffset(float a, float b, float c, float d) {
        currentPass.clipVector.set(a * 0.003921569f, b * 0.003921569f, c * 0.003921569f, d * 0.001f);
    }

    /**
     * Copies the innermost clip rectangle (left, top, width, height) into val, which needs at
     * least four entries.
     */
    public static void setSortKeyCopy(float[] val) {
        for (int i = 0; i < 4; i++) {
            val[i] = clipRects[clipCount + i];
        }
    }


    /**
     * Builds a linear factor over world height along the view direction: 1 at the near point's y,
     * 0 at the far point's y. Example: camera at y = 100 looking straight down, near 10 and far 50
     * give c = 90 and d = 40, so y = 90 maps to 1 and y = 50 to 0. Disabled or empty ranges clear
     * m31 instead.
     */
    public static void setClipRangeY(float near, float far) {
        Matrix4 clipPlane = currentPass.scratch;
        if (!isEnabled() || far <= near) {
            clipPlane.m31 = 0;
            return;
        }
        Vector3 cameraTarget = currentPass.viewport.getTarget();
        Vector3 cameraPos = currentPass.viewport.getPosition();
        tempVecA.set(cameraTarget).sub(cameraPos);
        tempVecA.normalize();
        // tempVecA keeps the unit direction for the far point while tempVecB is scaled for the
        // near one.
        tempVecB.set(tempVecA);
        float c = tempVecB.mul(near).add(cameraPos).y;
        float d = tempVecA.mul(far).add(cameraPos).y;
        d = c - d;
        clipPlane.setRow(1, c / d, -1.0f / d, 0.0F, 1.0f);
    }

    /**
     * Row 0 holds far / d and -1 / d, a factor that is 1 at near and 0 at far: near 10 and far 30
     * give 1.5 and -0.05, so 10 maps to 1 and 30 to 0. Disabled or empty ranges clear m30 instead.
     */
    public static void setClipRange(float near, float far) {
        Matrix4 clipPlane = currentPass.scratch;
        if (!isEnabled() || far <= near) {
            clipPlane.m30 = 0;
            return;
        }
        float d = far - near;
        clipPlane.setRow(0, far / d, -1.0f / d, 0.0F, 1.0f);
    }

    /**
     * The same dirty flag that emitLightPass sets and drawTexturedMesh checks before propagating.
     */
    public static void setClipEnabled(boolean v) {
        currentPass.dirty = v;
    }

    public static void drawQuad(Terrain quad, float x, float y, float w, float h) {
        currentPass.stencil.addPoint(quad, x, y, w, h);
    }

    /**
     * Without a pass, or before its view is set up, the bounds tests report no intersection.
     */
    public static boolean testBoundsVec(Vector3 min, Vector3 max) {
        if (currentPass != null && currentPass.matrixReady) {
            return currentPass.viewTransform.intersects(min, max);
        }
        return false;
    }

    public static boolean testBoundsSphere(Vector3 center, float radius) {
        if (currentPass != null && currentPass.matrixReady) {
            return currentPass.viewTransform.intersects(center, radius);
        }
        return false;
    }

    /**
     * For commands prepared elsewhere: fillCommand overwrites their shared fields before the
     * command is added.
     */
    public static void submitCommand(RenderCommand command) {
        fillCommand(command);
        currentPass.add(command);
    }

    /**
     * Opens a clipped level: normalises negative sizes (x = 10, w = -4 becomes x = 6, w = 4), maps
     * the rectangle with only the view's x and y scale and translation, intersects it with the
     * enclosing rectangle and pushes it. emitEndLayer closes it.
     */
    public static void drawRect(float x, float y, float w, float h) {
        if (!isEnabled()) {
            return;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 51;
        if (w < 0) {
            w = -w;
            x -= w;
        }
        if (h < 0) {
            h = -h;
            y -= h;
        }
        command.offsetX = x;
        command.offsetY = y;
        command.width = w;
        command.height = h;

        Matrix4 matrix = currentView();
        float left = matrix.m00 * x + matrix.m03;
        float top = matrix.m11 * y + matrix.m13;
        float width = w * matrix.m00;
        float height = h * matrix.m11;
        // 与上一层裁剪矩形求交
        if (clipCount + 4 > 4) {
            float oldLeft = clipRects[clipCount];
            left = Math.max(left, oldLeft);
            float oldTop = clipRects[clipCount + 1];
            top = Math.max(top, oldTop);
            // Trims the right edge to the parent's: parent left 10 width 100 and new left 50 width
            // 100 give an excess of 40, so width becomes 60 and both end at 110.
            float widthExcess = left + width - oldLeft - clipRects[clipCount + 2];
            if (widthExcess > 0) {
                width -= widthExcess;
            }
            float heightExcess = top + height - oldTop - clipRects[clipCount + 3];
            if (heightExcess > 0) {
                height -= heightExcess;
            }
        }
        // clipCount goes 4, 8, 12 for three nested rectangles.
        clipCount += 4;
        clipRects[clipCount] = left;
        clipRects[clipCount + 1] = top;
        clipRects[clipCount + 2] = width;
        clipRects[clipCount + 3] = height;

        // Same level bookkeeping as emitBeginLayer, but the content keeps mode 2 instead of 1.
        batchCounts[layerDepth]++;
        assignBlendFields(command);
        setSortKey(0);
        fillCommand(command);
        setSortKey(2);
        currentPass.add(command);
    }

    public static void drawLine(float a, float b, float c, float d, boolean flag) {
        if (!isEnabled()) {
            return;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 10;
        command.offsetX = a;
        command.offsetY = b;
        command.width = c;
        command.height = d;
        command.visibleFlag = flag;
        fillCommand(command);
        currentPass.add(command);
    }

    public static void drawSprite(float x, float y, int a, int b, int c, boolean flag) {
        if (!isEnabled()) {
            return;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 11;
        command.offsetX = x;
        command.offsetY = y;
        command.frameIndex = a;
        command.startVertex = b;
        command.endVertex = c;
        command.visibleFlag = flag;
        fillCommand(command);
        currentPass.add(command);
    }

    public static void drawTriangle(float a, float b, float c, float d, float e, float f) {
        if (!isEnabled()) {
            return;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 12;
        command.offsetX = a;
        command.offsetY = b;
        command.width = c;
        command.height = d;
        command.rotation = e;
        command.alpha = f;
        fillCommand(command);
        currentPass.add(command);
    }

    public static void drawPolygon(ObjVector vec, boolean flag) {
        if (!isEnabled()) {
            return;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 13;
        // Shape packs the point list into one int, which is all the command stores.
        command.frameIndex = Shape.packVector(vec);
        command.visibleFlag = flag;
        fillCommand(command);
        currentPass.add(command);
    }

    /**
     * Negates the second column, mirroring the Y axis; text, icon and label commands apply it
     * outside billboard and ortho states, where the Y flip of enterBillboard is not present.
     */
    public static void negateMatrixAxes(Matrix4 matrix) {
        matrix.m01 = -matrix.m01;
        matrix.m11 = -matrix.m11;
        matrix.m21 = -matrix.m21;
    }

    public static void drawSpriteRect(GsImage dst, float x, float y, float a, float b, int c) {
        BitmapText.drawNinePanel(dst, x, y, a, b, c);
    }

    public static void drawGlyphs(GsImage dst, String text, int color, boolean flag, float scale, int special, float x, float y, int len) {
        BitmapText.drawText(dst, text, color, flag, scale, special, x, y, len);
    }

    /**
     * The command records the text, target image and source font; Y is mirrored unless in
     * billboard or ortho state.
     */
    public static void drawTextLabel(BitmapText source, GsImage dst, String text, int a, boolean flag, int b, int c) {
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 20;
        command.userData = dst;
        command.payload = source;
        command.tag = text;
        command.visibleFlag = flag;
        command.frameIndex = a;
        command.startVertex = b;
        command.endVertex = c;
        fillCommand(command);

        if (!isBillboardOrActive()) {
            negateMatrixAxes(command.matrix);
        }
        currentPass.add(command);
    }

    public static void drawImage(BitmapText src, GsImage raw, float a, float b, int c) {
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 21;
        command.userData = raw;
        command.payload = src;
        command.visibleFlag = isBillboardOrActive();
        command.offsetX = a;
        command.offsetY = b;
        command.frameIndex = c;
        fillCommand(command);
        currentPass.add(command);
    }

    /**
     * No command when the image reports loaded, while disabled, or when the current alpha is below
     * 0.001.
     */
    public static void drawIcon(GsImage dst, int c) {
        if (dst.isLoaded() || !isEnabled()) {
            return;
        }
        float[] color = currentColor();
        if (color[3] < 0.001f) {
            return;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 22;
        command.userData = dst;
        command.frameIndex = c;
        fillCommand(command);
        if (!isBillboardOrActive()) {
            negateMatrixAxes(command.matrix);
        }
        currentPass.add(command);
    }

    /**
     * Stored for drawText and drawLabel; resetState restores 32, 1, 0, false and 0.
     */
    public static void setTextStyle(int a, int b, int c, boolean flag, int mode) {
        textStyleA = a;
        textStyleB = b;
        textStyleC = c;
        textStyleFlag = flag;
        textStyleMode = mode;
    }

    public static void drawModel(TextArea source, GsImage image, int c, int d) {
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 30;
        command.userData = source;
        command.payload = image;
        command.frameIndex = c;
        command.startVertex = d;
        fillCommand(command);
        currentPass.add(command);
    }

    public static void drawMesh(TextArea source, int c, int d) {
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 31;
        command.userData = source;
        command.frameIndex = c;
        command.startVertex = d;
        fillCommand(command);
        currentPass.add(command);
    }

    /**
     * Draws through the font chosen by textSize, passing textStyleA.
     */
    public static void drawText(String text, int a, float x, float y, int c) {
        if (!isEnabled()) {
            return;
        }
        BitmapFont font = BitmapFont.getFont(textSize);
        font.drawTextAt(text, a, x, y, c, textStyleA);
    }

    /**
     * Takes its style fields from the last setTextStyle call; alpha goes into vertexStart.
     */
    public static void drawLabel(BitmapFont font, String text, int mode, int alpha) {
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 32;
        command.userData = font;
        command.payload = text;
        command.frameIndex = mode;
        command.startVertex = textStyleB;
        command.endVertex = textStyleC;
        command.visibleFlag = textStyleFlag;
        command.count = textStyleMode;
        command.vertexStart = alpha;
        fillCommand(command);

        if (!isBillboardOrActive()) {
            negateMatrixAxes(command.matrix);
        }
        currentPass.add(command);
    }

    /**
     * Adds resources to the pipeline hooks without creating a command.
     */
    public static void drawBatchA(Animation2 frame, int a, ObjVector vec) {
        frame.collectResources(currentBatch.hooks, a, vec);
    }

    public static void drawBatchB(Composite batch, int a, ObjVector vec) {
        batch.collectResources(currentBatch.hooks, a, vec);
    }

    /**
     * Runs at most once per pass: setting the pass sortKey to 60 makes later calls return early.
     * Callers add that 60 to the renderOrder of the commands they emit afterwards.
     */
    public static void emitPost() {
        RenderQueue pass = currentPass;
        if (pass.sortKey > 0) {
            return;
        }
        RenderCommand command = pushNamedPassPair(pass.framebuffer.getName(), "post2");
        // The copy carries the root colour and defaultStyle, so the current colour does not tint
        // it.
        command.extraFloats = matrixStack[0];
        command.material = defaultStyle;
        command.renderOrder = 50;
        currentPass.sortKey = 60;
    }

    /**
     * Builds the post chain once per pass; the parent reference is the guard. The steps are expand
     * into post4, down to post8 and back up to post4. Their renderOrder rises from -90 to -85 to
     * -80 in the order they are issued.
     */
    public static void ensurePostChain() {
        if (currentPass.parent != null) {
            return;
        }
        RenderQueue image = currentBatch.allocLayer("postE");
        image.setCameraFit(currentPass.viewport);
        image.layer = 2;
        currentPass.parent = image;

        // Refers to the new postE layer with frameIndex 2, ordered first at -90.
        RenderCommand command = pushPassFor(image, 2);
        command.renderOrder = -90;

        DrawState expand = currentBatch.nextSlot();
        expand.name = "expand";
        command = pushNamedPassPair("postE", "post4");
        command.renderOrder = -85;
        command.material = expand;

        DrawState dualDown = currentBatch.nextSlot();
        dualDown.name = "dualdown";
        command = pushNamedPassPair("post4", "post8");
        command.renderOrder = -85;
        command.material = dualDown;

        DrawState dualUp = currentBatch.nextSlot();
        dualUp.name = "dualup";
        command = pushNamedPassPair("post8", "post4");
        command.renderOrder = -85;
        command.material = dualUp;

        // switchBatch selects layer (size / 2) * 2 + 1; currentPass is restored afterwards so
        // callers keep drawing into the original pass.
        RenderQueue saved = currentPass;
        switchBatch(saved.size / 2, -90);

        command = pushSpritePass("post4", 0, 0, 0, 0, 0, -1, -1);
        // The post4 result is scaled by 4 when drawn and placed on layer 2 at -80.
        command.matrix.scale(4.0f, 4.0f, 1.0f);
        command.layerIndex = 2;
        command.renderOrder = -80;
        currentPass = saved;
    }

    /**
     * Stamps the command with a lodSize derived from d, then restores the previous value so only
     * this command is affected; when setLodScale returns early the old value is used.
     */
    public static void drawSceneObject(ParticleEmitter source, GsImage image, int c, int d) {
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 41;
        command.userData = source;
        command.payload = image;
        command.frameIndex = c;

        int saved = lodSize;
        setLodScale(d);
        fillCommand(command);
        lodSize = saved;
        currentPass.add(command);
    }

    /**
     * Always adds a command with visibleFlag false; with flag it adds a second one on layer 1
     * after emitPost, its renderOrder raised by the pass sortKey of 60.
     */
    public static void drawSceneObjectFlag(ParticleEmitter source, GsImage image, int b, boolean flag) {
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 42;
        command.userData = source;
        command.visibleFlag = false;
        command.payload = image;
        command.frameIndex = b;
        fillCommand(command);
        currentPass.add(command);
        if (!flag) {
            return;
        }
        emitPost();
        command = currentBatch.nextCommand();
        command.kind = 42;
        command.userData = source;
        command.visibleFlag = true;
        command.payload = image;
        command.frameIndex = b;

        fillCommand(command);
        command.layerIndex = 1;
        command.renderOrder += currentPass.sortKey;
        currentPass.add(command);
    }

    /**
     * The material type picks extra steps: 3 rebuilds the matrix at -95, 4 needs quality above 0
     * and the post copy, 7 builds the post chain at quality above 0, 8 adds a second copy on layer
     * 1. Kinds 1 and 8 may also be propagated to the linked pass.
     */
    public static void drawTexturedMesh(MeshData source, int batch, int batchHandle, MaterialDef material, float frameTime) {
        int kind = material.type;
        if (kind == 4 && GsManager.getQuality() == 0) {
            return;
        }
        if (autoTest) {
            // Under autoTest every mesh records time 0.
            frameTime = 0;
        }
        RenderCommand command = currentBatch.nextCommand();
        command.kind = 40;
        command.userData = source;
        command.visibleFlag = false;
        command.payload = material;
        command.frameIndex = batch;
        command.startVertex = batchHandle;
        command.offsetX = frameTime;

        fillCommand(command);
        // Unlike fillCommand, indexStart gets drawMode here even in an ortho pass.
        int mode = command.indexStart = drawMode;
        // Translucent colour (alpha below 1) or material width 2 and above go to renderLayer, with
        // texIndex 3 in draw mode 0; opaque ones go to layer 0 with texIndex equal to the material
        // width.
        if (command.extraFloats[3] < 1 || material.width >= 2) {
            command.layerIndex = renderLayer;
            if (mode == 0) {
                command.texIndex = 3;
            }
        } else {
            command.layerIndex = 0;
            command.texIndex = material.width;
        }
        if (kind == 3) {
            Vector3 vec = currentLight().getPosition();
            // Copies the shared tempMatrix from currentMvp and shifts its translation by the
            // camera position before combining it with the pass model-view.
            tempMatrix.fromMatrix(currentMvp());
            tempMatrix.m03 += vec.x;
            tempMatrix.m13 += vec.y;
            tempMatrix.m23 += vec.z;
            command.matrix.fromMatrix(currentPass.modelViewMatrix);
            command.matrix.mul(tempMatrix);
            command.renderOrder = -95;
        } else if (kind == 4) {
            emitPost();
            DrawState waterSlot = currentBatch.nextSlot();
            // The slot row holds the reciprocal real screen size: a width of 1920 gives about
            // 0.00052.
            waterSlot.setRow(2, 1.0f / EngineConfig.readInt("RealScreenW"), 1.0f / EngineConfig.readInt("RealScreenH"), 0.0f, 0.0f);
            command.material = waterSlot;
            command.renderOrder += currentPass.sortKey;
        } else if (kind == 7 && GsManager.getQuality() > 0) {
            ensurePostChain();
            currentPass.forwardTo(command);
            // Keeps the soft factor (instanceCount) at least 1 after forwardTo.
            if (command.instanceCount == 0) {
                command.instanceCount = 1;
            }
        }
        currentPass.add(command);
        boolean mirror = kind == 8;
        if (mirror) {
            RenderCommand another = currentBatch.nextCommand();
            another.copyFrom(command);
            another.layerIndex = 1;
            another.texIndex = 2;
            another.visibleFlag = true;
            currentPass.add(another);
        }
        // The propagated copy is made only for kind 1 or kind 8 commands that are on layer 0 in a
        // dirty pass. It is sent with mirroring and the soft factor cleared.
        if (kind != 1 && !mirror) {
            return;
        }
        if (command.layerIndex > 0) {
            return;
        }
        if (!currentPass.dirty) {
            return;
        }
        RenderCommand copy = currentBatch.nextCommand();
        copy.copyFrom(command);
        copy.mirrored = false;
        copy.instanceCount = 0;
        currentPass.propagate(copy);
    }


    /**
     * Fills the defaults every command shares; callers overwrite single fields after this call.
     * Call it only after the command's own fields are set if those fields must survive, because it
     * replaces material, matrix, colour, soft factor and layer.
     */
    public static void fillCommand(RenderCommand cmd) {
        // priority puts groupKey above the VM call counter in the low 16 bits; stencilRef is
        // sortKey shifted left by 6 plus depthOffset, so after resetState it is 33554432 plus
        // depthOffset.
        cmd.priority = (currentPass.groupKey << 16) + GsVM.getCallCounter();
        cmd.stencilRef = (sortKey << 6) + depthOffset;
        cmd.clipped = lockDepth;
        cmd.mirrored = mirrored;
        cmd.material = cachedStyle;
        cmd.fixedStencil = false;
        cmd.matrix.fromMatrix(currentView());
        // Stores the top colour array itself, not a copy.
        cmd.extraFloats = matrixStack[matrixDepth - 1];
        cmd.instanceCount = lodSize;

        cmd.indexStart = currentPass.usesOrtho ? 0 : drawMode;
        // renderOrder is the running total at the top of stackValues.
        cmd.renderOrder = topStackValue();
        cmd.texIndex = 2;
        cmd.layerIndex = renderLayer;
        cmd.sortIndex = sortCounter;
        // Inside a billboard, every command reuses the depth recorded by adjustUsage so the group
        // sorts as one. Ortho passes leave depthBias as it was on the command.
        if (!currentPass.usesOrtho) {
            cmd.depthBias = billboardDepth > 0 ? savedDepth : cmd.matrix.m23;
        }
        // Each command gets the next sequence number in sortIndex unless depth is locked, in which
        // case the following commands share one number.
        if (!lockDepth) {
            sortCounter++;
        }
    }
}
