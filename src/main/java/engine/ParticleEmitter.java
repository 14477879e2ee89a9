/*
 * Loads particle effect definitions from resources named by Toolkit.transName with a ".pe" suffix,
 * and renders them as pooled, batched billboard particles or as ribbon trails. acquireEmitter gets
 * or loads a ParticleDefinition in defineCache, then gets or builds a ParticleEmitter in
 * particleCache. An emitter of mode 2 owns a ParticleTrail ring buffer; any other emitter borrows
 * Particle slots from the static pool and schedules their start times and lifetimes. renderAt
 * picks renderParticles, which gathers the particles alive at the given time and packs them with
 * buildTrailData, or renderTrail, which packs ribbon vertices with buildTrail; submitDraw and
 * submitTrail pass packed buffers to the shader device. All instances share the static scratch
 * vectors and matrices, and dispose() returns pool slots and queues GL cleanup for disposeQueued.
 */
package engine;

import adapter.AdaIO;
import adapter.GlRenderer;

import common.EffectObj;
import common.MemoryBuffer;
import common.MemoryC;
import common.Skeleton;
import common.Toolkit;
import common.UniPath;

import core.Matrix4;
import core.NumObj;
import core.ObjVector;
import core.Vector3;
import core.Vector4;

import shader.ShaderDrawer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Random;

public final class ParticleEmitter implements MemoryC {

    /**
     * Sixteen floats copied unchanged into every batch header by putDefinitionHeader.
     */
    public static float[] cornerOffsets = {0, 1, 0, 0, 0, 3, 0, 0, 2, 3, 0, 0, 2, 1, 0, 0};
    /**
     * Largest particle count in one batch of buildTrailData and number of quads written by
     * uploadQuadBuffer; a batch header is STRIDE / 2 = 33 floats long.
     */
    private static final int STRIDE = 66;
    /**
     * Fixed size of the particle pool; acquireParticle fails once all of these slots are lent out.
     */
    private static final int MAX_POOL = 41943;

    /**
     * Sized for exactly what uploadQuadBuffer writes: 66 quads, 6 vertices each, 4 floats of 4
     * bytes per vertex, 6336 bytes.
     */
    public static ByteBuffer vertexBuffer = Toolkit.getNativeBuffer(STRIDE * 16 * 6);
    /**
     * Shared scratch key that acquireEmitter resets and reuses; an emitter built from it stores
     * its own UniPath copy.
     */
    public static UniPath resolver = new UniPath(1);
    /**
     * Reused lookup key for defineCache; ParticleDefinition.equals compares its value with
     * definitionId.
     */
    public static NumObj keyWrapper = new NumObj(0);
    /**
     * Fixed rotations (-90 degrees about Z, 90 degrees about X) that updateParticle applies to
     * directions when alignMode is 1.
     */
    public static Matrix4 upRotation = new Matrix4();
    public static Matrix4 sideRotation = new Matrix4();
    static {
        upRotation.rotate(-90.0f, 0.0f, 0.0f, 1.0f);
        sideRotation.rotate(90.0f, 1.0f, 0.0f, 0.0f);
    }

    /**
     * Both caches are registered with GsMMC in the static block that follows, so emitters and
     * definitions are charged as cached memory.
     */
    public static MemoryBuffer particleCache = new MemoryBuffer("particle", 0x400000, 0x400000);
    public static MemoryBuffer defineCache = new MemoryBuffer("define", 0x100000, 0x100000);
    static {
        GsMMC.appendBuffer(particleCache);
        GsMMC.appendBuffer(defineCache);
    }

    // shared pool of particles; freeIndices[0..freeCount) lists the unused slots
    public static Particle[] particlePool;
    public static int[] freeIndices;
    public static int freeCount;
    static {
        // Every slot starts free, so the first acquireParticle returns the highest index, because
        // the free list is used as a stack.
        particlePool = new Particle[MAX_POOL];
        freeIndices = new int[MAX_POOL];
        for (int i = 0; i < MAX_POOL; i++) {
            particlePool[i] = new Particle(i);
            freeIndices[i] = i;
        }
        freeCount = MAX_POOL;
    }

    // pairs of (particle index, cycle time) collected while rendering
    public static float[] sampleBuffer = new float[1024];
    /**
     * Emitters whose dispose() has run; disposeQueued drains it, and every access locks on the
     * vector itself.
     */
    public static ObjVector disposeQueue = new ObjVector();

    /**
     * Scratch vectors shared by all emitters and definitions; each method overwrites them, so a
     * value only holds between consecutive steps of the same method.
     */
    public static Vector3 tmpPosition = new Vector3();
    public static Vector3 tmpDirection = new Vector3();
    public static Vector3 tmpVelocity = new Vector3();
    public static Vector3 tmpCurrentPos = new Vector3();
    public static Vector3 tmpPreviousPos = new Vector3();
    public static Vector3 tmpTrailDir = new Vector3();
    public static Vector3 tmpNormal = new Vector3();

    public static Matrix4 tmpMatrixA = new Matrix4();
    public static Matrix4 tmpMatrixB = new Matrix4();
    public static Matrix4 tmpMatrixC = new Matrix4();

    /**
     * Scales a byte channel to 0..1 by dividing by 256, so 0xFF becomes 255 / 256, about 0.996.
     */
    public static float unitScale = 1.0f / 256.0f;
    public static Random random = new Random();

    /**
     * Pool slots scheduled by the constructor; entries after an early break stay null, and loops
     * over it stop at the first null.
     */
    public Particle[] particles;
    /**
     * Set only for definitions of mode 2; hasNoTrail checks it to choose the render path.
     */
    public ParticleTrail trail;
    public ParticleDefinition definition;
    public UniPath key;
    /**
     * Bytes charged to GsMMC; zero after dispose(), which together with trailMemory guards against
     * a second release.
     */
    public int memorySize;
    public int trailMemory;
    public int lastUsedFrame;
    /**
     * Zero until the first submitDraw uploads the quad buffer; vaoId stays zero when vertex array
     * objects are unavailable.
     */
    public int vboId;
    public int vaoId;
    /**
     * Created only for mode 0; renderParticles copies the rotation it built into it before
     * drawing.
     */
    public Matrix4 transformMatrix;
    /**
     * Allocated only when the definition is attached or continuous; renderParticles uses them to
     * follow the emitter's movement between frames.
     */
    public Vector3 currPosition;
    public Vector3 positionDelta;
    public Vector3 prevPosition;
    /**
     * Tells renderParticles whether currPosition holds a position from a recent call; lastFrame is
     * the timeOffset of that call.
     */
    public boolean hasPrevFrame;
    public int lastFrame;

    // =====================================
    //  ParticleEmitter Definition
    // =====================================
    public static class ParticleDefinition implements MemoryC {

        /**
         * Fields are filled in exactly the order they appear in the resource stream, so reordering
         * them changes the file format.
         */
        public int emitRate;
        /**
         * Mode 2 makes the emitter a trail; mode 1 puts spawn shapes in the XZ plane and adds a
         * second spread angle; mode 0 adds a rotation matrix.
         */
        public int mode;
        public int spawnShape;
        public float radiusX;
        public float radiusY;
        /**
         * For trails this is also the segment capacity, read as an int.
         */
        public float particleCount;
        public float spawnSpread;
        public boolean continuous;
        public boolean oneShot;
        public float delay;
        public float duration;
        public float segmentLength;
        public float lifeBase;
        public float lifeRange;
        public float angleRange;
        public float spinRange;
        public int blendMode;
        public int textureId;
        public int attached;
        public int colorMode;
        public String resourceName;
        public int resourceIndex;
        public int scaleMode;
        public int scaleRate;
        public int frameCount;
        public int framesPerRow;
        public float[] uvRect;
        public int rotationSource;
        public float offsetX;
        public float offsetY;
        public float[] sizeCurve;
        public float sizeStartValue;
        public float sizeEndValue;
        public float angleBase;
        public float angleJitter;
        public float[] rotationCurve;
        public float angleStep;
        public float angleStepJitter;
        public float[] fadeCurve;
        public float sizeBase;
        public float sizeJitter;
        public float[] tintCurve;
        public float spinBase;
        public float spinJitter;
        public float[] speedCurve;
        public int colorStart;
        public int colorEnd;
        public float alignMode;
        public float accel;
        public float windX;
        public float axisX;
        public float axisY;
        public float axisZ;

        /**
         * Bytes consumed from the resource stream, charged to GsMMC on load and released by
         * dispose().
         */
        public int memorySize;
        public int definitionId;
        public int lastUseFrame;

        /**
         * Parses one definition; any failure while reading or resolving the image closes the
         * stream and throws EngineException naming the id.
         */
        public ParticleDefinition(int id) {
            DataInputStream stream = null;
            try {
                String path = Toolkit.transName(id, ".pe");
                stream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(path)));
                int total = stream.available();
                this.emitRate = stream.readInt();
                this.mode = stream.readInt();
                this.spawnShape = stream.readInt();
                this.radiusX = stream.readFloat();
                this.radiusY = stream.readFloat();
                this.particleCount = stream.readFloat();
                this.spawnSpread = stream.readFloat();
                this.continuous = stream.readBoolean();
                this.oneShot = stream.readBoolean();
                this.delay = stream.readFloat();
                this.duration = stream.readFloat();
                this.segmentLength = stream.readFloat();
                this.lifeBase = stream.readFloat();
                this.lifeRange = stream.readFloat();
                this.angleRange = stream.readFloat();
                this.spinRange = stream.readFloat();
                this.blendMode = stream.readInt();
                this.textureId = stream.readInt();
                this.attached = stream.readInt();
                this.colorMode = stream.readInt();
                this.resourceName = stream.readUTF();
                this.resourceIndex = stream.readInt();
                this.scaleMode = stream.readInt();
                this.scaleRate = stream.readInt();
                this.frameCount = stream.readInt();
                this.framesPerRow = stream.readInt();
                this.uvRect = new float[6];
                // The image lookup needs resourceName and resourceIndex, so it must come after
                // both are read.
                GsImage.load(this.resourceName).getFrameUvs(this.resourceIndex, this.uvRect);
                // turn the frame rectangle into the size of a single animation cell
                this.uvRect[2] = this.uvRect[2] - this.uvRect[0];
                this.uvRect[3] = this.uvRect[3] - this.uvRect[1];
                // Example: a frame 1.0 wide and 1.0 high with framesPerRow 4 and frameCount 6
                // gives cells 0.25 wide and 0.5 high, as ceil(6 / 4) is 2 rows.
                this.uvRect[2] = this.uvRect[2] / this.framesPerRow;
                this.uvRect[3] = (float) (this.uvRect[3] / Math.ceil(this.frameCount / (float) this.framesPerRow));
                this.rotationSource = stream.readInt();
                this.offsetX = stream.readFloat();
                this.offsetY = stream.readFloat();
                // Each curve is a short length followed by that many floats; sampleCurve reads up
                // to entry 100, so a non-empty curve needs at least 101 values.
                this.sizeCurve = new float[stream.readShort()];
                for (int i = 0; i < this.sizeCurve.length; i++) {
                    this.sizeCurve[i] = stream.readFloat();
                }
                this.sizeStartValue = stream.readFloat();
                this.sizeEndValue = stream.readFloat();
                this.angleBase = stream.readFloat();
                this.angleJitter = stream.readFloat();
                this.rotationCurve = new float[stream.readShort()];
                for (int i = 0; i < this.rotationCurve.length; i++) {
                    this.rotationCurve[i] = stream.readFloat();
                }
                this.angleStep = stream.readFloat();
                this.angleStepJitter = stream.readFloat();
                this.fadeCurve = new float[stream.readShort()];
                for (int i = 0; i < this.fadeCurve.length; i++) {
                    this.fadeCurve[i] = stream.readFloat();
                }
                this.sizeBase = stream.readFloat();
                this.sizeJitter = stream.readFloat();
                this.tintCurve = new float[stream.readShort()];
                for (int i = 0; i < this.tintCurve.length; i++) {
                    this.tintCurve[i] = stream.readFloat();
                }
                this.spinBase = stream.readFloat();
                this.spinJitter = stream.readFloat();
                this.speedCurve = new float[stream.readShort()];
                for (int i = 0; i < this.speedCurve.length; i++) {
                    this.speedCurve[i] = stream.readFloat();
                }
                this.colorStart = stream.readInt();
                this.colorEnd = stream.readInt();
                // Stored as a float but read as an int, so render code compares it with whole
                // values 0 to 3.
                this.alignMode = stream.readInt();
                this.accel = stream.readFloat();
                this.windX = stream.readFloat();
                // Read as ints; only zero or non-zero matters to updateParticle and putParticle.
                this.axisX = stream.readInt();
                this.axisY = stream.readInt();
                this.axisZ = stream.readInt();
                // The drop in available() from start to end gives the bytes this definition read.
                this.memorySize = total - stream.available();
                this.definitionId = id;
                stream.close();
                // Memory is charged only after a full parse, so the failure path never charges
                // GsMMC.
                GsMMC.applyMemory(this.memorySize);
            } catch (Exception cause) {
                cause.printStackTrace(System.out);
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception ignored) {
                    }
                }
                throw new EngineException("Don't load particle " + id);
            }
        }

        /**
         * Stamps the frame so isDiscardable keeps the definition cached for the current frame
         * tick.
         */
        public static int setLastUseFrame(ParticleDefinition def, int frame) {
            def.lastUseFrame = frame;
            return frame;
        }

        /**
         * Seeds a particle's spawn state from random draws; spawnSphere, spawnCircle or
         * spawnRectangle leave the start point in tmpPosition and the unit direction in
         * tmpDirection.
         */
        public void initParticle(Particle particle) {
            float startAngle = 0.0f;
            float startSpin = 0.0f;
            if (this.colorMode == 0) {
                // Each jittered value is uniform in [base - jitter, base + jitter]; for example
                // angleBase 10 and angleJitter 5 give 5 to 15.
                startAngle = this.angleBase - this.angleJitter + getRandom().nextFloat() * 2.0f * this.angleJitter;
                startSpin = this.angleStep - this.angleStepJitter
                        + getRandom().nextFloat() * 2.0f * this.angleStepJitter;
            }
            float startAlpha = this.sizeBase - this.sizeJitter + getRandom().nextFloat() * 2.0f * this.sizeJitter;
            float startRotation = this.spinBase - this.spinJitter + getRandom().nextFloat() * 2.0f * this.spinJitter;
            // Any other spawnShape leaves tmpPosition and tmpDirection as the last user of those
            // scratch vectors set them.
            switch (this.spawnShape) {
                case 0:
                    spawnSphere();
                    break;
                case 1:
                    spawnCircle();
                    break;
                case 2:
                    spawnRectangle();
                    break;
            }
            // Uniform in [sizeStartValue - sizeEndValue, sizeStartValue + sizeEndValue].
            float speed = this.sizeStartValue - this.sizeEndValue
                    + this.sizeEndValue * 2.0f * getRandom().nextFloat();
            getTmpVelocity().set(getTmpDirection());
            // Attached particles keep a unit velocity here, because updateParticle scales it later
            // by speed and the view scale.
            if (this.attached == 0) {
                getTmpVelocity().mul(speed);
            }
            // With scaleMode 1 each particle starts on a random animation frame, fixed for its
            // life.
            if (this.scaleMode == 1) {
                particle.phaseOffset = (float) Toolkit.getRandomInt(this.frameCount);
            } else {
                particle.phaseOffset = 0.0f;
            }
            // The spawn point is stored apart from the current position, because updateParticle
            // and alignMode 3 in putParticle work from it.
            particle.spawnX = getTmpPosition().x;
            particle.spawnY = getTmpPosition().y;
            particle.spawnZ = getTmpPosition().z;
            particle.posX = getTmpPosition().x;
            particle.posY = getTmpPosition().y;
            particle.posZ = getTmpPosition().z;
            particle.dirX = getTmpDirection().x;
            particle.dirY = getTmpDirection().y;
            particle.dirZ = getTmpDirection().z;
            particle.velX = getTmpVelocity().x;
            particle.velY = getTmpVelocity().y;
            particle.velZ = getTmpVelocity().z;
            particle.speed = speed;
            particle.angleBase = startAngle;
            particle.angleStep = startSpin;
            particle.sizeStart = startAlpha;
            particle.alpha = 1.0f;
            particle.spinRate = startRotation;
        }

        /**
         * Moves an attached particle into view space: the spawn point and direction go through
         * tmpMatrixA, which renderParticles loads before its loop, and then the point is shifted
         * back by offset.
         */
        public void updateParticle(Particle particle, float scale, Vector3 offset) {
            getTmpPosition().set(particle.spawnX, particle.spawnY, particle.spawnZ);
            getTmpVelocity().set(particle.dirX, particle.dirY, particle.dirZ);
            getTmpMatrix().transform(getTmpPosition());
            // With alignMode 1 the direction ignores the view matrix and gets only the fixed
            // rotations chosen by axisX and axisZ.
            if (this.alignMode == 1.0f) {
                if (this.axisX != 0) {
                    getUpRotation().mul(getTmpVelocity());
                }
                if (this.axisZ != 0) {
                    getSideRotation().mul(getTmpVelocity());
                }
            } else {
                getTmpMatrix().mul(getTmpVelocity());
            }
            getTmpVelocity().normalize();
            getTmpPosition().sub(offset);
            // Normalizing first makes the final velocity length speed * scale whatever the matrix
            // scale was.
            getTmpVelocity().mul(particle.speed * scale);
            particle.posX = getTmpPosition().x;
            particle.posY = getTmpPosition().y;
            particle.posZ = getTmpPosition().z;
            particle.velX = getTmpVelocity().x;
            particle.velY = getTmpVelocity().y;
            particle.velZ = getTmpVelocity().z;
            // alpha carries the view scale; putParticle multiplies size and scatter by it.
            particle.alpha = scale;
        }

        /**
         * Picks a direction within angleRange degrees of +Y, for example angleRange 30 gives theta
         * in [-30, 30]; the start point is always the origin.
         */
        public final void spawnSphere() {
            float theta = (float) Math.toRadians(
                    this.angleRange * 2.0f * getRandom().nextFloat() - this.angleRange);
            float cosTheta = (float) Math.cos(theta);
            float sinTheta = (float) Math.sin(theta);
            // Mode 1 adds a second angle within spinRange, tipping the direction out of the XY
            // plane into Z.
            if (this.mode == 1) {
                float phi = (float) Math.toRadians(
                        this.spinRange * 2.0f * getRandom().nextFloat() - this.spinRange);
                getTmpDirection().set(sinTheta * (float) Math.cos(phi), cosTheta,
                        (float) Math.sin(phi));
            } else {
                getTmpDirection().set(sinTheta, cosTheta, 0.0f);
            }
            getTmpDirection().normalize();
            getTmpPosition().set(0.0f, 0.0f, 0.0f);
        }

        /**
         * The start point is at a random angle on a ring whose radius lies between radiusY and
         * radiusX; the direction is always +Y.
         */
        public final void spawnCircle() {
            float angle = (float) Math.toRadians(getRandom().nextFloat() * 360.0f);
            float radius = this.radiusY + getRandom().nextFloat() * (this.radiusX - this.radiusY);
            float px = (float) Math.cos(angle) * radius;
            float py = (float) Math.sin(angle) * radius;
            getTmpDirection().set(0.0f, 1.0f, 0.0f);
            getTmpDirection().normalize();
            if (this.mode == 1) {
                getTmpPosition().set(px, 0.0f, py);
            } else {
                getTmpPosition().set(px, py, 0.0f);
            }
        }

        /**
         * The start point is uniform in [-radiusX, radiusX] by [-radiusY, radiusY]; mode 1 places
         * it in the XZ plane rather than XY.
         */
        public final void spawnRectangle() {
            float px = -this.radiusX + getRandom().nextFloat() * this.radiusX * 2.0f;
            float py = -this.radiusY + getRandom().nextFloat() * this.radiusY * 2.0f;
            getTmpDirection().set(0.0f, 1.0f, 0.0f);
            getTmpDirection().normalize();
            if (this.mode == 1) {
                getTmpPosition().set(px, 0.0f, py);
            } else {
                getTmpPosition().set(px, py, 0.0f);
            }
        }

        @Override
        public void dispose() {
            // Zeroing memorySize makes getMemory report nothing once released.
            GsMMC.freeMemory(this.memorySize);
            this.memorySize = 0;
        }

        @Override
        public boolean equals(Object other) {
            // Lets defineCache be searched with a NumObj key; any other type is cast to NumObj.
            int otherId = other instanceof ParticleDefinition
                    ? ((ParticleDefinition) other).definitionId
                    : ((NumObj) other).value;
            return this.definitionId == otherId;
        }

        @Override
        public int getMemory() {
            return this.memorySize;
        }

        @Override
        public int hashCode() {
            return this.definitionId;
        }

        /**
         * A definition stamped in the current frame tick is never discardable.
         */
        @Override
        public boolean isDiscardable() {
            return this.lastUseFrame < GsManager.getFrameTick();
        }
    }

    // =====================================
    //  Particle
    // =====================================
    public static class Particle {

        /**
         * Fixed slot in particlePool; releaseParticle pushes it back onto the free list.
         */
        public int index;
        public float posX;
        public float posY;
        public float posZ;
        public float velX;
        public float velY;
        public float velZ;
        public float angleBase;
        public float angleStep;
        public float sizeStart;
        public float alpha;
        public float spinRate;
        /**
         * startTime and period place the particle in the looping schedule, lifetime is how long it
         * shows per cycle, and active is 1 once renderParticles has respawned it in the current
         * cycle.
         */
        public float startTime;
        public float period;
        public float lifetime;
        public float active;
        public float dirX;
        public float dirY;
        public float dirZ;
        public float speed;
        public float spawnX;
        public float spawnY;
        public float spawnZ;
        /**
         * Starting animation frame, used as the frame layer unless scaleMode is 2.
         */
        public float phaseOffset;

        public Particle(int idx) {
            this.index = idx;
        }
    }

    // =====================================
    //  ParticleTrail
    // =====================================
    public class ParticleTrail {

        /**
         * segmentCount counts stored pairs; headIndex is the next even point slot to write and
         * tailIndex the oldest pair's slot.
         */
        public int segmentCount;
        public int headIndex;
        public int tailIndex;
        /**
         * Trail clock, advanced by timeStep per buildTrail call, not by wall time; segment ages
         * are measured on it.
         */
        public float elapsed;
        /**
         * Ring of point pairs, two per segment; pair k uses points[2k] and points[2k + 1] and
         * segments[k].
         */
        public Vector3[] points;
        public Vector3 head;
        public Vector3 tail;
        /**
         * Per segment: xyz holds half the head-to-tail vector when a fade curve exists, and w the
         * clock value when it was pushed.
         */
        public Vector4[] segments;
        public float timeStep;
        public int lastFrame;
        /**
         * startColor holds the first color; endColor holds the difference to the last color, so a
         * color is start + end * ratio.
         */
        public float[] startColor;
        public float[] endColor;
        public float[] currentColor;

        public ParticleTrail(ParticleDefinition def) {
            this.head = new Vector3();
            this.tail = new Vector3();
            this.lastFrame = 0;
            this.startColor = new float[3];
            this.endColor = new float[3];
            this.currentColor = new float[3];
            // One step of the trail clock; emitRate 50 gives 0.020001.
            this.timeStep = 1.0f / def.emitRate + 1.0E-6f;
            int count = (int) def.particleCount;
            this.points = new Vector3[count * 2];
            this.segments = new Vector4[count];
            for (int i = 0; i < this.points.length; i++) {
                this.points[i] = new Vector3();
            }
            for (int i = 0; i < this.segments.length; i++) {
                this.segments[i] = new Vector4();
            }
            unpackColor(def.colorStart, this.startColor);
            unpackColor(def.colorEnd, this.endColor);
            for (int i = 0; i < 3; i++) {
                // endColor is turned into a difference here, so later reads must add it to
                // startColor, not use it as a color.
                this.endColor[i] = this.endColor[i] - this.startColor[i];
            }
        }

        public final void unpackColor(int packed, float[] output) {
            // Example: 0xFF8000 unpacks to about 0.996, 0.5 and 0.
            output[0] = ((packed & 0xFF0000) >> 16) * ParticleEmitter.getUnitScale();
            output[1] = ((packed & 0xFF00) >> 8) * ParticleEmitter.getUnitScale();
            output[2] = (packed & 0xFF) * ParticleEmitter.getUnitScale();
        }

        /**
         * Records the ribbon's newest point pair, expires old pairs and writes the ribbon vertices
         * into the batch buffer; returns the data start, or -1 when fewer than two pairs remain.
         */
        public int buildTrail(int tickFrame, ParticleDefinition def) {
            Matrix4 mvp = RenderState.currentMvp();
            // The pair spans from the model origin to (0, radiusX, 0) in the current transform;
            // these scratch values become the new head and tail.
            mvp.transform(getTmpPreviousPos().set(0.0f, def.radiusX, 0.0f));
            mvp.transform(getTmpCurrentPos().set(0.0f, 0.0f, 0.0f));
            this.elapsed += this.timeStep;
            int frame = GsManager.getFrameTick();
            // Length of the transformed Y axis, so segment thresholds grow with the model's scale.
            float scale = (float) Math.sqrt(
                    mvp.m01 * mvp.m01 + mvp.m11 * mvp.m11 + mvp.m21 * mvp.m21);
            float segLen = def.delay * scale;
            float trailDur = def.duration * scale;
            float curDist = getTmpCurrentPos().distance(this.head);
            float tailDist = getTmpPreviousPos().distance(this.tail);
            // Frames since the previous call; more than 5 breaks the ribbon, and fewer than 2
            // allows the first pair to be seeded from the last head and tail.
            int gap = frame - this.lastFrame;

            if (this.segmentCount == 0) {
                if (gap < 2 && (curDist > segLen || tailDist > segLen)) {
                    // Seeds the empty ribbon with the previous pair, dated back by gap on the
                    // trail clock.
                    pushSegment(this.head, this.tail, this.elapsed - gap);
                }
            } else if (gap > 5) {
                this.segmentCount = 0;
                this.headIndex = 0;
                this.tailIndex = 0;
            }
            // A new pair is added only once either end has moved more than duration times scale.
            if (this.segmentCount > 0 && (curDist > trailDur || tailDist > trailDur)) {
                if (Skeleton.activeSkeleton != null && GsManager.getQuality() > 0) {
                    addInterpolatedSegments(def);
                }
                pushSegment(getTmpCurrentPos(), getTmpPreviousPos(), this.elapsed);
            }
            this.head.set(getTmpCurrentPos());
            this.tail.set(getTmpPreviousPos());
            this.lastFrame = frame;
            // drop segments that have outlived the trail's life
            while (this.segmentCount > 0
                    && this.elapsed - this.segments[this.tailIndex >> 1].w > def.lifeBase) {
                // The oldest pair is dropped by moving tailIndex forward two slots, wrapping to 0
                // at the end of the ring.
                if ((this.tailIndex += 2) >= this.points.length) {
                    this.tailIndex = 0;
                }
                this.segmentCount--;
            }
            if (this.segmentCount < 2) {
                return -1;
            }
            // Enough for every point as a 32-byte vertex plus the 4-byte count.
            ByteBuffer buffer = RenderState.getBatchBuffer(this.points.length * 32 + 4);
            int dataStart = buffer.position();
            // Leading int that submitTrail reads back to size the draw.
            buffer.putInt(this.segmentCount * 2 - 2);
            float span = this.segmentCount - 1;
            float uOffset = 0.0f;
            if (def.lifeRange != 0.0f) {
                // Scrolls the texture coordinate over time; for example tickFrame 50, lifeRange 2,
                // span 4 gives 1.0 % 4 / 4 % 1 = 0.25 and uOffset 0.75.
                uOffset = 1.0f - tickFrame * def.lifeRange * 0.01f % span / span % 1.0f;
            }
            float uStep = 1.0f / span;
            int idx = this.headIndex;
            for (int seg = 0; seg < this.segmentCount; seg++) {
                // Maps the pairs onto a curve position from 1 for the newest to 101 for the
                // oldest; sampleCurve clamps 100 and above to the last entry.
                float t = seg * 100 / span + 1.0f;
                float alpha = def.tintCurve.length > 0
                        ? ParticleEmitter.sampleCurveOf(ParticleEmitter.this, def.tintCurve, t)
                        : 1.0f;
                float fade = def.fadeCurve.length > 0
                        ? ParticleEmitter.sampleCurveOf(ParticleEmitter.this, def.fadeCurve, t)
                        : 0.0f;
                if (def.speedCurve.length > 0) {
                    for (int ch = 0; ch < 3; ch++) {
                        this.currentColor[ch] = this.startColor[ch]
                                + ParticleEmitter.sampleCurveOf(
                                ParticleEmitter.this, def.speedCurve, t) * this.endColor[ch];
                    }
                } else {
                    // Without a speed curve the color moves linearly: start 0.5 and difference 0.5
                    // at t 51 give 0.755.
                    float ratio = t * 0.01f;
                    for (int ch = 0; ch < 3; ch++) {
                        this.currentColor[ch] = this.startColor[ch] + this.endColor[ch] * ratio;
                    }
                }
                // walk the ring buffer backwards from the newest segment
                if (idx <= 0) {
                    // headIndex is the next write slot, so stepping back one pair from 0 wraps to
                    // the end of the ring.
                    idx = this.points.length;
                }
                Vector3 top = this.points[idx - 1];
                idx -= 2;
                Vector3 bottom = this.points[idx];
                if (def.fadeCurve.length > 0) {
                    Vector4 seg4 = this.segments[idx >> 1];
                    // Pulls both ends toward the segment's middle: fade 1 keeps the full width,
                    // fade 0 collapses the pair to its midpoint.
                    getTmpTrailDir().set(seg4.x, seg4.y, seg4.z).mul(1.0f - fade);
                    bottom = getTmpCurrentPos().set(bottom).add(getTmpTrailDir());
                    top = getTmpPreviousPos().set(top).sub(getTmpTrailDir());
                }
                // Each pair becomes two vertices of 8 floats (position, u, rgb, alpha): bottom
                // first, then top.
                buffer.putFloat(bottom.x).putFloat(bottom.y).putFloat(bottom.z)
                        .putFloat((def.scaleMode == 0 ? 10.0f : 5.0f) + uOffset)
                        .putFloat(this.currentColor[0]).putFloat(this.currentColor[1])
                        .putFloat(this.currentColor[2]).putFloat(alpha)
                        .putFloat(top.x).putFloat(top.y).putFloat(top.z)
                        .putFloat(uOffset + 0.0f)
                        .putFloat(this.currentColor[0]).putFloat(this.currentColor[1])
                        .putFloat(this.currentColor[2]).putFloat(alpha);
                uOffset += uStep;
            }
            return dataStart;
        }

        /**
         * Writes one point pair at headIndex and dates it with segElapsed.
         */
        public final void pushSegment(Vector3 newHead, Vector3 newTail, float segElapsed) {
            // When the ring is full the oldest pair is dropped by moving tailIndex, so the new
            // pair overwrites it.
            if (this.segmentCount < this.points.length / 2) {
                this.segmentCount++;
            } else if ((this.tailIndex += 2) >= this.points.length) {
                this.tailIndex = 0;
            }
            if (ParticleEmitter.getDefinition(ParticleEmitter.this).fadeCurve.length > 0) {
                // Stores half the head-to-tail vector for the fade narrowing in buildTrail;
                // tmpVelocity is only scratch here.
                getTmpVelocity().set(newTail).sub(newHead).normalize();
                getTmpVelocity().mul(newTail.distance(newHead) * 0.5f);
                this.segments[this.headIndex >> 1].set(getTmpVelocity().x, getTmpVelocity().y,
                        getTmpVelocity().z, segElapsed);
            } else {
                this.segments[this.headIndex >> 1].w = segElapsed;
            }
            // Both points are copied, so callers may pass scratch vectors and reuse them
            // afterwards.
            this.points[this.headIndex++].set(newHead);
            this.points[this.headIndex++].set(newTail);
            if (this.headIndex >= this.points.length) {
                this.headIndex = 0;
            }
        }

        /**
         * Fills a sharp turn with extra pairs taken from Skeleton.activeSkeleton, spaced by
         * radiusY degrees; tmpCurrentPos and tmpPreviousPos must still hold the new pair.
         */
        public final void addInterpolatedSegments(ParticleDefinition def) {
            getTmpTrailDir().set(getTmpPreviousPos()).sub(getTmpCurrentPos()).normalize();
            getTmpNormal().set(this.tail).sub(this.head).normalize();
            float angleDiff = (float) Math.toDegrees(
                    Math.acos(getTmpTrailDir().dot(getTmpNormal())));
            float stepAngle = def.radiusY;
            // Turns below 1.5 steps add nothing.
            if (angleDiff < 1.5f * stepAngle) {
                return;
            }
            // Example: a 40-degree turn with radiusY 10 gives 4 steps, pushing pairs at ratios
            // 0.75, 0.5 and 0.25, dated that fraction of timeStep earlier.
            int subSteps = (int) Math.ceil(angleDiff / stepAngle);
            for (int i = 1; i < subSteps; i++) {
                float ratio = 1.0f - i * (1.0f / subSteps);
                Matrix4 chain = Skeleton.activeSkeleton.computeChainMatrix(ratio);
                chain.transform(getTmpNormal().set(0.0f, def.radiusX, 0.0f));
                chain.transform(getTmpTrailDir().set(0.0f, 0.0f, 0.0f));
                pushSegment(getTmpTrailDir(), getTmpNormal(), this.elapsed - this.timeStep * ratio);
            }
        }
    }

    // =====================================
    //  ParticleEmitter (main)
    // =====================================

    public ParticleEmitter(UniPath resourcePath) {
        // Loads or reuses the definition and stamps it as used this frame.
        this.definition = acquireDefinition(resourcePath.getTag());

        // Trail emitters need no particles; they charge 72 bytes per trail segment.
        if (this.definition.mode == 2) {
            this.trail = new ParticleTrail(this.definition);
            this.key = resourcePath;
            this.memorySize = (int) this.definition.particleCount * 72;
            GsMMC.applyMemory(this.memorySize);
            return;
        }

        if (this.definition.mode == 0) {
            this.transformMatrix = new Matrix4();
        }

        if (this.definition.attached == 1 || this.definition.continuous) {
            this.currPosition = new Vector3();
            this.positionDelta = new Vector3();
            this.prevPosition = new Vector3();
        }

        // Example: lifeBase 1.0, lifeRange 0.5 and segmentLength 0.5 give 3 overlapping cycles;
        // particleCount 10, spawnSpread 2 and duration 1 give an effect time of 12, so 36 slots
        // are allotted.
        int branchCount = (int) Math.ceil(
                (this.definition.lifeBase + this.definition.lifeRange)
                        / this.definition.segmentLength);
        float effectTime = (this.definition.particleCount + this.definition.spawnSpread)
                * this.definition.duration;
        int cycleCount = (int) (effectTime * branchCount);
        this.particles = new Particle[cycleCount];

        float spawnDelay = 0.0f;
        int cycle = 1;
        // Spawn times accumulate inside one cycle until duration is reached, then restart in the
        // next cycle offset by segmentLength; after the last cycle the loop stops and later slots
        // stay null.
        for (int i = 0; i < cycleCount; i++) {
            float baseCount = this.definition.particleCount - this.definition.spawnSpread;
            // Each gap is 1 / (particleCount +- spawnSpread); with 10 and 2 it falls between 1/12
            // and 1/8.
            float spawnSpeed = 1.0f
                    / (baseCount + getRandom().nextFloat() * this.definition.spawnSpread * 2.0f);
            // A one-shot effect starts every particle of the first cycle at time 0, because
            // spawnDelay never grows.
            if (this.definition.oneShot) {
                spawnSpeed = 0.0f;
            }
            // If the pool runs dry, slots already taken by this constructor are returned before
            // the exception propagates.
            try {
                this.particles[i] = acquireParticle();
            } catch (RuntimeException e) {
                for (int j = 0; j < i; j++) {
                    releaseParticle(this.particles[j]);
                }
                throw e;
            }
            // Every particle repeats with the same period of segmentLength times branchCount.
            this.particles[i].period = this.definition.segmentLength * branchCount;
            this.particles[i].startTime = ((cycle - 1) * this.definition.segmentLength)
                    + spawnDelay;
            this.particles[i].lifetime = this.definition.lifeBase - this.definition.lifeRange
                    + getRandom().nextFloat() * 2.0f * this.definition.lifeRange;
            this.particles[i].active = 0.0f;
            // Particles of attached or continuous effects are seeded later, by renderParticles, at
            // the start of each cycle.
            if (this.definition.attached != 1 && !this.definition.continuous) {
                this.definition.initParticle(this.particles[i]);
            }
            spawnDelay += spawnSpeed;
            if (spawnDelay >= this.definition.duration) {
                if (cycle < branchCount) {
                    spawnDelay = 0.0f;
                    cycle++;
                } else {
                    break;
                }
            }
        }

        // Charged as 100 bytes per slot plus 1024, and 4096 bytes of video memory.
        this.memorySize = cycleCount * 100 + 1024;
        this.trailMemory = 4096;
        this.key = resourcePath;
        GsMMC.applyMemory(this.memorySize);
        VideoMemory.reserve(this.trailMemory);
    }

    // =====================================
    //  Public API
    // =====================================

    public static void freeAllMemory() {
        // Frees every cached emitter and definition but leaves queued GL objects in disposeQueue.
        particleCache.freeAll();
        defineCache.freeAll();
    }

    /**
     * Also deletes the GL objects that freeing the caches queued, so it needs the renderer.
     */
    public static void disposeAll(GlRenderer renderer) {
        particleCache.freeAll();
        defineCache.freeAll();
        disposeQueued(renderer);
    }

    /**
     * Holding the queue lock keeps dispose() from appending while the queue is drained and
     * cleared.
     */
    public static void disposeQueued(GlRenderer renderer) {
        synchronized (disposeQueue) {
            for (int i = 0; i < disposeQueue.size(); i++) {
                ((ParticleEmitter) disposeQueue.get(i)).dispose(renderer);
            }
            disposeQueue.clear();
        }
    }

    /**
     * Does nothing while rendering is disabled or in autoTest mode; emitters with a trail take the
     * ribbon path.
     */
    public void renderAt(int timeOffset, boolean allowCreate) {
        if (!RenderState.isEnabled() || RenderState.autoTest) {
            return;
        }
        if (hasNoTrail()) {
            renderParticles(timeOffset, RenderState.isBillboardOrActive(), allowCreate);
        } else {
            renderTrail(timeOffset);
        }
    }

    /**
     * Chooses the particles alive at timeOffset, respawns attached or continuous ones when their
     * cycle restarts, packs them with buildTrailData and draws them as one scene object.
     */
    public void renderParticles(int timeOffset, boolean additive, boolean allowCreate) {
        GsImage image = GsImage.load(this.definition.resourceName);
        if (image.isLoaded()) {
            return;
        }
        // Attached effects follow the full model transform; others use only the view.
        tmpMatrixA.fromMatrix(this.definition.attached == 1
                ? RenderState.currentMvp() : RenderState.currentView());
        tmpMatrixA.getScale(getTmpVelocity());
        // A transform collapsed below 0.0001 on any axis skips the frame.
        if (getTmpVelocity().x < 1.0E-4f || getTmpVelocity().y < 1.0E-4f
                || getTmpVelocity().z < 1.0E-4f) {
            return;
        }
        float scaleFactor = Math.max(Math.max(getTmpVelocity().x, getTmpVelocity().y),
                getTmpVelocity().z);
        tmpMatrixB.loadIdentity();
        if (this.definition.attached == 1) {
            // A previous position counts only if it was recorded within 150 time units; otherwise
            // the movement delta is zero.
            if (this.hasPrevFrame && Math.abs(this.lastFrame - timeOffset) <= 150) {
                this.prevPosition.set(this.currPosition);
                tmpMatrixA.transform(this.currPosition.set(0.0f, 0.0f, 0.0f));
                this.positionDelta.set(this.currPosition).sub(this.prevPosition);
            } else {
                tmpMatrixA.transform(this.currPosition.set(0.0f, 0.0f, 0.0f));
                this.positionDelta.set(0.0f, 0.0f, 0.0f);
                this.hasPrevFrame = true;
            }
            this.lastFrame = timeOffset;
            // Mode 0 copies the model rotation into tmpMatrixB, which later goes into
            // transformMatrix for the draw.
            if (this.definition.mode == 0) {
                tmpMatrixC.fromMatrix(RenderState.currentMvp());
                tmpMatrixC.getRotation(getTmpVelocity());
                tmpMatrixB.setRotation(getTmpVelocity().x, getTmpVelocity().y,
                        getTmpVelocity().z);
            }
            RenderState.endFrameBatch();
            RenderState.resetMatrix();
        }
        int savedLayer = RenderState.getLayer();
        // blendMode 1 draws on layer 2; the caller's layer is restored after drawing.
        boolean layerChanged = this.definition.blendMode == 1 && savedLayer != 2;
        if (layerChanged) {
            RenderState.setLayer(2);
        }
        boolean autoSpawn = this.definition.attached == 1 || this.definition.continuous;
        float emitInterval = 1.0f / this.definition.emitRate + 0.001f;
        // Converts timeOffset to effect time; emitRate 50 gives an interval of 0.021, so
        // timeOffset 100 is 0.021.
        float currentTime = timeOffset * 0.01f * emitInterval;
        int count = 0;
        for (int i = 0; i < this.particles.length; i++) {
            float particleTime = currentTime - this.definition.delay;
            // The schedule ends at the first null slot.
            if (this.particles[i] == null) {
                break;
            }
            if (!(particleTime < this.particles[i].startTime)) {
                // Position inside this particle's repeating period; it shows while that position
                // is within its lifetime.
                float cycleTime = (particleTime - this.particles[i].startTime)
                        % this.particles[i].period;
                if (cycleTime <= this.particles[i].lifetime) {
                    // Respawn at the start of each cycle, when not yet active, or at time zero.
                    if (autoSpawn && (cycleTime <= emitInterval
                            || this.particles[i].active == 0.0f || timeOffset == 0)) {
                        // Without allowCreate a particle due for respawn is left out of this frame
                        // entirely.
                        if (!allowCreate) {
                            continue;
                        }
                        this.definition.initParticle(this.particles[i]);
                        if (this.definition.attached == 1) {
                            // prevPosition is borrowed as scratch for the offset; it is reset from
                            // currPosition at the start of the next attached frame.
                            this.definition.updateParticle(this.particles[i], scaleFactor,
                                    this.prevPosition.set(this.positionDelta)
                                            .mul(cycleTime * this.definition.emitRate));
                        }
                        this.particles[i].active = 1.0f;
                    }
                    // sampleBuffer grows when full, so one call can collect every visible
                    // particle as an (index, cycle time) pair.
                    if (count + 2 > sampleBuffer.length) {
                        sampleBuffer = Arrays.copyOf(sampleBuffer, sampleBuffer.length * 2);
                    }
                    sampleBuffer[count++] = i;
                    sampleBuffer[count++] = cycleTime;
                } else if (autoSpawn) {
                    this.particles[i].active = 0.0f;
                }
            }
        }
        // Scene alpha of 0.01 or less skips the draw.
        float alpha = RenderState.currentColor()[3];
        if (count > 0 && alpha > 0.01f) {
            int dataOffset = buildTrailData(count, scaleFactor, alpha, additive);
            if (this.transformMatrix != null) {
                this.transformMatrix.fromMatrix(tmpMatrixB);
            }
            RenderState.drawSceneObject(this, image, dataOffset, this.definition.textureId);
        }
        if (layerChanged) {
            RenderState.setLayer(savedLayer);
        }
        if (this.definition.attached == 1) {
            RenderState.endCurrentPass();
        }
    }

    /**
     * Builds the ribbon for timeOffset and draws it, unless the transform has collapsed or fewer
     * than two pairs remain.
     */
    public void renderTrail(int timeOffset) {
        GsImage image = GsImage.load(this.definition.resourceName);
        if (image.isLoaded()) {
            return;
        }
        RenderState.currentMvp().getScale(getTmpVelocity());
        if (getTmpVelocity().x < 1.0E-4f || getTmpVelocity().y < 1.0E-4f
                || getTmpVelocity().z < 1.0E-4f) {
            return;
        }
        int dataOffset = this.trail.buildTrail(timeOffset, this.definition);
        if (dataOffset < 0) {
            return;
        }
        // The flag is true only above quality 0 with a positive scaleMode.
        RenderState.drawSceneObjectFlag(this, image, dataOffset,
                GsManager.getQuality() > 0 && this.definition.scaleMode > 0);
    }

    /**
     * Uploads the shared quad buffer on first use, then fills a pooled EffectObj with the buffers,
     * texture, count and matrix for the shader device.
     */
    public void submitDraw(GlRenderer renderer, FloatBuffer data, GsImage image,
            int particleCount, float aspectRatio) {
        if (this.vboId == 0) {
            uploadQuadBuffer(renderer);
        }
        EffectObj c = EffectObj.obtain();
        c.kind = this.definition.mode;
        c.index = this.definition.colorMode;
        c.indices[0] = image.handleEvent(renderer);
        c.frame = this.vboId;
        c.elapsed = this.vaoId;
        c.fadeTime = aspectRatio;
        c.vertexBuf = data;
        c.life = particleCount;
        c.matrix = this.transformMatrix;
        ShaderManager.getShaderDevice().drawParticles(renderer, c);
    }

    /**
     * Reads the vertex count that buildTrail stored at offset, limits the buffer to that many
     * 32-byte vertices, draws, then clears the buffer for reuse.
     */
    public void submitTrail(GlRenderer renderer, ByteBuffer buffer, GsImage image,
            int offset, boolean additive) {
        EffectObj c = EffectObj.obtain();
        if (additive) {
            c.indices[5] = RenderState.post2Image.handleEvent(renderer);
        }
        ((Buffer) buffer).position(offset);
        // Reading the int moves the position past it, so the drawn data starts at the first
        // vertex.
        int segmentCount = buffer.getInt();
        ((Buffer) buffer).limit(buffer.position() + segmentCount * 16 * 2);
        c.indices[0] = image.handleEvent(renderer);
        c.byteBuf = buffer;
        c.order = segmentCount;
        c.colorA[0] = 0.1f;
        c.colorA[1] = additive ? 0.5f : 0.0f;
        ShaderDrawer device = ShaderManager.getShaderDevice();
        renderer.resetViewModel();
        device.drawTrail(renderer, c);
        ((Buffer) buffer).clear();
    }

    /**
     * Writes 66 copies of a two-triangle quad; each vertex holds a quad id (i * 3), a corner index
     * 0 to 3, and x, y from the definition's alignment offsets.
     */
    public final void uploadQuadBuffer(GlRenderer renderer) {
        float halfW = GsImage.alignOffsetX(this.definition.rotationSource, this.definition.offsetX);
        float halfH = -GsImage.alignOffsetY(this.definition.rotationSource, this.definition.offsetY);
        float posX = this.definition.offsetX + halfW;
        float negH = halfH - this.definition.offsetY;
        ((Buffer) vertexBuffer).clear();
        // Corner order 0, 1, 2 then 0, 2, 3 splits each quad into two triangles.
        for (int i = 0; i < STRIDE; i++) {
            float baseId = i * 3;
            vertexBuffer.putFloat(baseId).putFloat(0.0f).putFloat(halfW).putFloat(halfH);
            vertexBuffer.putFloat(baseId).putFloat(1.0f).putFloat(halfW).putFloat(negH);
            vertexBuffer.putFloat(baseId).putFloat(2.0f).putFloat(posX).putFloat(negH);
            vertexBuffer.putFloat(baseId).putFloat(0.0f).putFloat(halfW).putFloat(halfH);
            vertexBuffer.putFloat(baseId).putFloat(2.0f).putFloat(posX).putFloat(negH);
            vertexBuffer.putFloat(baseId).putFloat(3.0f).putFloat(posX).putFloat(halfH);
        }
        ((Buffer) vertexBuffer).flip();
        // The buffer must be flipped first so the upload sees exactly the written bytes.
        this.vboId = Toolkit.buildBuffer(renderer, 34962, vertexBuffer);
        if (GlRenderer.hasVertexArrayObject) {
            setupVertexArray(renderer);
        }
        ShaderManager.getShaderDevice().resetBindings();
    }

    /**
     * validCount counts floats in sampleBuffer, two per particle; returns where the batch data
     * starts in the float buffer.
     */
    public final int buildTrailData(int validCount, float scaleFactor, float alpha, boolean additive) {
        // Mirroring applies only to additive, attached, mode 0 effects; putParticle then negates
        // the X velocity.
        float billboard = additive && this.definition.mode == 0 && this.definition.attached == 1
                ? -1.0f : 1.0f;
        if (this.definition.attached == 0 && additive) {
            scaleFactor = 1.0f;
        }
        // Example: validCount 200 is 100 particles, so 2 batches of 66 and 34; the buffer asks for
        // 2 * 33 header floats, 100 * 12 particle floats and 8 more.
        int batchCount = (int) Math.ceil(validCount / 2.0f / (float) STRIDE);
        FloatBuffer buffer = RenderState.getFloatBuffer(
                batchCount * (STRIDE / 2) + (validCount / 2 * 12) + 8);
        int dataStart = buffer.position();
        buffer.put(batchCount);
        // every batch of up to STRIDE particles starts with a count and a header
        int particleInBatch = STRIDE;
        for (int i = 0; i < validCount; i += 2) {
            if (particleInBatch == STRIDE) {
                // Each batch starts with its particle count, at most STRIDE.
                buffer.put(Math.min((validCount - i) / 2, STRIDE));
                putDefinitionHeader(buffer, additive);
                particleInBatch = 0;
            }
            particleInBatch++;
            putParticle(buffer, i, scaleFactor, alpha, additive, billboard < 0);
        }
        return dataStart;
    }

    /**
     * Writes 33 floats per batch: 4 cell UVs, frame count and row width, a sign for additive
     * drawing, a zero, the 16 cornerOffsets and two 4-float colors.
     */
    public final void putDefinitionHeader(FloatBuffer buffer, boolean additive) {
        buffer.put(this.definition.uvRect[0]);
        buffer.put(this.definition.uvRect[1]);
        buffer.put(this.definition.uvRect[2]);
        buffer.put(this.definition.uvRect[3]);
        buffer.put(this.definition.frameCount);
        buffer.put(this.definition.framesPerRow);
        if (!additive) {
            buffer.put(-1.0f);
        } else {
            buffer.put(1.0f);
        }
        buffer.put(0.0f);
        buffer.put(cornerOffsets);
        putColor(buffer, this.definition.colorStart);
        putColor(buffer, this.definition.colorEnd);
    }

    /**
     * Same channel unpacking as ParticleTrail.unpackColor, padded with a zero to four floats.
     */
    public final void putColor(FloatBuffer buffer, int packed) {
        buffer.put(((packed & 0xFF0000) >> 16) * unitScale);
        buffer.put(((packed & 0xFF00) >> 8) * unitScale);
        buffer.put((packed & 0xFF) * unitScale);
        buffer.put(0.0f);
    }

    /**
     * Computes one particle's state at its sampled age and appends 12 floats: position and a zero,
     * angle, size, spin, frame layer, speed factor and an optional velocity.
     */
    public final void putParticle(FloatBuffer buffer, int baseIndex, float scaleFactor,
            float alpha, boolean additive, boolean billboard) {
        Particle p = this.particles[(int) sampleBuffer[baseIndex]];
        float elapsed = sampleBuffer[baseIndex + 1];
        // Age as a percentage of lifetime, the range the curves are sampled over; elapsed 0.5 with
        // lifetime 2 gives t 25.
        float t = (elapsed / p.lifetime) * 100.0f;
        float billboardMul = additive ? -1.0f : 1.0f;

        float size = p.sizeStart;
        if (this.definition.fadeCurve.length > 0) {
            size *= ParticleEmitter.sampleCurveOf(ParticleEmitter.this,
                    this.definition.fadeCurve, t);
        }
        // Mode 1 scales size by the current view scale; other modes use the scale stored when the
        // particle last spawned.
        size *= this.definition.mode == 1 ? scaleFactor : p.alpha;

        float spin = p.spinRate;
        if (this.definition.tintCurve.length > 0) {
            spin *= ParticleEmitter.sampleCurveOf(ParticleEmitter.this,
                    this.definition.tintCurve, t);
        }
        // alpha here is the scene color alpha passed in, so the spin output fades with the scene.
        spin *= alpha;

        // Travel time along the velocity; a size curve replaces it with lifetime * 0.01 * curve
        // value, so the curve sets distance travelled.
        float wobble = elapsed;
        if (this.definition.sizeCurve.length > 0) {
            wobble = p.lifetime * 0.01f
                    * ParticleEmitter.sampleCurveOf(ParticleEmitter.this,
                    this.definition.sizeCurve, t);
        }

        // Additive drawing flips Y and the mirrored case flips X.
        float vx = p.posX + (billboard ? -p.velX : p.velX) * wobble;
        float vy = p.posY + p.velY * wobble * billboardMul;
        float vz = p.posZ + p.velZ * wobble;

        // Only sphere-spawned particles are pushed outward along their direction by radiusX times
        // their stored scale.
        float scatter = this.definition.radiusX * p.alpha;
        if (scatter != 0.0f && this.definition.spawnShape == 0) {
            vx += p.dirX * scatter;
            vy += (additive ? -1 : 1) * p.dirY * scatter;
            vz += p.dirZ * scatter;
        }

        if (this.definition.alignMode != 0.0f) {
            // Mode 2 adds drift windX * e + accel * 50 * e * e on the chosen axes; only the
            // acceleration term is divided by the scale, and Y gets an extra scale factor whose
            // sign depends on mode.
            if (this.definition.alignMode == 2.0f) {
                // only the acceleration term is divided by the scale
                float drift = this.definition.windX * billboardMul * elapsed
                        + this.definition.accel * 50.0f * elapsed * elapsed
                        / (this.definition.attached == 1 ? 1.0f : scaleFactor);
                if (this.definition.axisX != 0) {
                    vx += drift;
                }
                if (this.definition.axisY != 0) {
                    vy += drift * billboardMul * (this.definition.mode == 0
                            ? -scaleFactor : scaleFactor);
                }
                if (this.definition.axisZ != 0) {
                    vz += drift;
                }
            }
            // Mode 3 rotates the position by the same formula read as degrees, around each chosen
            // axis in turn; for example windX 90 and e 1 with no acceleration is a quarter turn.
            if (this.definition.alignMode == 3.0f) {
                double rad = Math.toRadians(this.definition.windX * billboardMul * elapsed
                        + this.definition.accel * 50.0f * elapsed * elapsed);
                if (this.definition.mode == 0) {
                    rad = -rad;
                }
                float cosR = (float) Math.cos(rad);
                float sinR = (float) Math.sin(rad);
                // Shifting by spawn minus pos and back afterwards makes the rotation pivot about
                // pos - spawn instead of the origin.
                float relX = p.spawnX - p.posX;
                float relY = p.spawnY - p.posY;
                float relZ = p.spawnZ - p.posZ;
                float tmpX = vx + relX;
                float tmpY = vy + relY;
                float tmpZ = vz + relZ;
                if (this.definition.axisX != 0) {
                    float newY = tmpY * cosR - tmpZ * sinR;
                    float newZ = tmpZ * cosR + tmpY * sinR;
                    tmpY = newY;
                    tmpZ = newZ;
                }
                if (this.definition.axisY != 0) {
                    float newX = tmpX * cosR - tmpZ * sinR;
                    float newZ = tmpZ * cosR + tmpX * sinR;
                    tmpX = newX;
                    tmpZ = newZ;
                }
                if (this.definition.axisZ != 0) {
                    float newX = tmpX * cosR - tmpY * sinR;
                    float newY = tmpY * cosR + tmpX * sinR;
                    tmpX = newX;
                    tmpY = newY;
                }
                vx = tmpX - relX;
                vy = tmpY - relY;
                vz = tmpZ - relZ;
            }
        }

        // colorMode 0 spins the sprite: angleBase plus angleStep times elapsed, or times lifetime
        // * 0.01 * the rotation curve value.
        float angle = 0.0f;
        if (this.definition.colorMode == 0) {
            float angStep = p.angleStep;
            if (this.definition.rotationCurve.length > 0) {
                angStep *= p.lifetime * 0.01f
                        * ParticleEmitter.sampleCurveOf(ParticleEmitter.this,
                        this.definition.rotationCurve, t);
            } else {
                angStep *= elapsed;
            }
            angle = p.angleBase + angStep;
        }

        float frameLayer = p.phaseOffset;
        // scaleMode 2 plays the animation scaleRate times per life: frameCount 8, scaleRate 2 and
        // t 30 give frame 4.
        if (this.definition.scaleMode == 2) {
            frameLayer = (int) (this.definition.frameCount
                    * (t * 0.01f * this.definition.scaleRate % 1.0f)) + 1.0E-6f;
        }

        float speedFactor = 1.0f;
        if (this.definition.speedCurve.length > 0) {
            speedFactor = ParticleEmitter.sampleCurveOf(ParticleEmitter.this,
                    this.definition.speedCurve, t);
        }

        buffer.put(vx).put(vy).put(vz).put(0.0f);
        buffer.put(angle).put(size).put(spin);
        buffer.put(frameLayer).put(speedFactor);
        // colorMode 1 also sends the particle's velocity; otherwise three zeros keep the 12-float
        // stride.
        if (this.definition.colorMode == 1) {
            buffer.put(p.velX).put(p.velY).put(p.velZ);
        } else {
            buffer.put(0.0f).put(0.0f).put(0.0f);
        }
    }

    /**
     * Records the quad buffer as attribute 0 with 4 floats per vertex and no stride, matching
     * uploadQuadBuffer's layout.
     */
    public final void setupVertexArray(GlRenderer renderer) {
        int[] id = new int[1];
        renderer.genVertexArrays(1, id, 0);
        this.vaoId = id[0];
        renderer.noOp(this.vaoId);
        renderer.bindBuffer(34962, this.vboId);
        renderer.enableVertexAttribArray(0);
        renderer.vertexAttribPointer(0, 4, 5126, false, 0, 0);
        renderer.noOp(0);
    }

    // linear interpolation in a 101-entry curve sampled over 0..100
    public final float sampleCurve(float[] curve, float t) {
        // Example: t 42.5 returns curve[42] plus half the step to curve[43].
        int idx = (int) t;
        if (idx < 100) {
            return curve[idx] + (curve[idx + 1] - curve[idx]) * (t - idx);
        }
        return curve[100];
    }

    public final void dispose(GlRenderer renderer) {
        // deleteVertexArrays reads ids[1] and deleteBuffers reads ids[0].
        int[] ids = {this.vboId, this.vaoId};
        renderer.deleteVertexArrays(1, ids, 1);
        renderer.deleteBuffers(1, ids, 0);
        this.vboId = 0;
        this.particles = null;
        this.trail = null;
    }

    /**
     * Looks up by id through keyWrapper and loads on a miss; loading errors propagate as
     * EngineException.
     */
    public static ParticleDefinition acquireDefinition(int id) {
        ParticleDefinition def = (ParticleDefinition) defineCache.get(keyWrapper.setValue(id));
        if (def == null) {
            def = new ParticleDefinition(id);
            defineCache.put(def);
        }
        ParticleDefinition.setLastUseFrame(def, GsManager.getFrameTick());
        return def;
    }

    public static ParticleDefinition getDefinition(ParticleEmitter emitter) {
        return emitter.definition;
    }

    public static Random getRandom() {
        return random;
    }

    /**
     * These accessors return the shared scratch objects themselves, so callers write into the same
     * instances.
     */
    public static Vector3 getTmpDirection() {
        return tmpDirection;
    }

    public static Vector3 getTmpPosition() {
        return tmpPosition;
    }

    public static Matrix4 getTmpMatrix() {
        return tmpMatrixA;
    }

    public static Matrix4 getUpRotation() {
        return upRotation;
    }

    public static Matrix4 getSideRotation() {
        return sideRotation;
    }

    public static Vector3 getTmpVelocity() {
        return tmpVelocity;
    }

    public static Vector3 getTmpCurrentPos() {
        return tmpCurrentPos;
    }

    public static Vector3 getTmpPreviousPos() {
        return tmpPreviousPos;
    }

    public static Vector3 getTmpTrailDir() {
        return tmpTrailDir;
    }

    public static Vector3 getTmpNormal() {
        return tmpNormal;
    }

    public static float getUnitScale() {
        return unitScale;
    }

    public static float sampleCurveOf(ParticleEmitter emitter, float[] curve, float t) {
        return emitter.sampleCurve(curve, t);
    }

    /**
     * Effects that are neither attached nor continuous share one emitter per tag, keyed by the
     * reset resolver; others get one emitter per full path.
     */
    public static ParticleEmitter acquireEmitter(UniPath resourcePath) {
        ParticleDefinition def = acquireDefinition(resourcePath.getTag());
        UniPath cacheKey = def.attached == 0 && !def.continuous
                ? resolver.reset().pushTag(resourcePath.getTag()) : resourcePath;
        ParticleEmitter emitter = (ParticleEmitter) particleCache.get(cacheKey);
        if (emitter == null) {
            emitter = new ParticleEmitter(new UniPath(cacheKey));
            particleCache.put(emitter);
        }
        emitter.lastUsedFrame = GsManager.getFrameTick();
        return emitter;
    }

    /**
     * When the pool is empty it first asks particleCache to free 0x2000 bytes, which can dispose
     * other emitters and return their slots.
     */
    public static Particle acquireParticle() {
        if (freeCount < 1) {
            particleCache.freeMemory(0x2000);
            if (freeCount < 1) {
                throw new EngineException("Particle item not enough");
            }
        }
        // The free list is a stack: the most recently released slot is lent first.
        return particlePool[freeIndices[--freeCount]];
    }

    public static void releaseParticle(Particle particle) {
        freeIndices[freeCount++] = particle.index;
    }

    // =====================================
    //  MemoryC Interface
    // =====================================

    @Override
    public void dispose() {
        // Both counters are zeroed on the first call, so a second call returns here.
        if (this.memorySize == 0 && this.trailMemory == 0) {
            return;
        }
        // Stops at the first null slot, matching how the constructor leaves unused slots.
        if (this.particles != null) {
            for (int i = 0; i < this.particles.length && this.particles[i] != null; i++) {
                releaseParticle(this.particles[i]);
            }
        }
        GsMMC.freeMemory(this.memorySize);
        VideoMemory.unreserve(this.trailMemory);
        this.memorySize = 0;
        this.trailMemory = 0;
        // GL objects are released later on the render thread
        synchronized (disposeQueue) {
            disposeQueue.append(this);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Lets particleCache be searched with a UniPath key as well as with another emitter.
        UniPath otherKey = other instanceof ParticleEmitter
                ? ((ParticleEmitter) other).key : (UniPath) other;
        return this.key.equals(otherKey);
    }

    @Override
    public int getMemory() {
        return this.memorySize;
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public boolean isDiscardable() {
        // Emitters used in the current frame tick stay cached.
        return this.lastUsedFrame < GsManager.getFrameTick();
    }

    public boolean hasNoTrail() {
        return this.trail == null;
    }
}
