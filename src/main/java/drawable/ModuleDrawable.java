/*
 * Draws an animated model module, looked up by label, and keeps animation time in units where each
 * animation frame counts as 100. setHandle and setFrame pick the current animation and its length
 * from the module's skeleton. update advances time on each tick, and draw and drawBlended render
 * either the current pose or a cross-fade from the remembered outgoing animation. During a
 * cross-fade, blendTime counts down from blendDuration, and getProgress turns it into a weight
 * running from 1 down to 0 that both rendering and computePosition use.
 */
package drawable;

import common.Actor;
import common.DrawState;
import common.ScriptObj;
import common.Skeleton;
import common.UniPath;

import core.NumVector;
import core.Vector3;

import engine.EngineException;
import engine.Module;
import engine.RenderState;

import math.LightSource;

public final class ModuleDrawable extends Actor {
    /**
     * Created lazily by addScript; when present it is applied as the render style around drawing.
     */
    public DrawState scripts;
    public float blendDuration;
    public float blendTime;
    public int prevIndex;
    public int prevTime;
    public boolean hasOffset;
    /**
     * Allocated only when hasOffset is true; computePosition overwrites and returns this same
     * vector, and draw subtracts it from the draw position.
     */
    public Vector3 offset;

    public ModuleDrawable(String name, int index, boolean hasOffset) {
        // label must be set before setHandle, which finds the module table by label.
        this.label = name;
        setHandle(index);
        active = true;
        if (hasOffset) {
            this.offset = new Vector3();
        }
        this.hasOffset = hasOffset;
    }

    @Override
    public NumVector getBlock(int moduleId, int frameIndex) {
        return getModuleTable().getVertices(moduleId, frameIndex);
    }

    @Override
    public NumVector fetchBlock(int moduleId, int frameIndex) {
        return getModuleTable().getOffsets(moduleId, frameIndex);
    }

    // Blends from the current animation into the new one over the given time
    public void setFrame(int animIndex, int blendFrames) {
        // Example: blendFrames 3 gives a 300-unit blend, and the old animation and its time become
        // the outgoing side of the blend.
        this.blendDuration = (float)(blendFrames * 100);
        this.prevIndex = handle;
        this.prevTime = position;
        blendTime = blendDuration;
        handle = animIndex;
        Skeleton skeleton = getModuleTable().getSkeleton();
        length = skeleton.getFrameCount(handle) * 100;
        wrapping = skeleton.isLooping(handle);
        // A looping animation of 10 frames ends up with length 900; a single-frame loop keeps
        // length 100.
        if (wrapping && length > 100) {
            length -= 100;
        }
        position = 0;
    }

    @Override
    public void setHandle(int i) {
        super.setHandle(i);
        Skeleton skeleton = getModuleTable().getSkeleton();
        // Animated modules need an index of zero or more and modules without a skeleton need a
        // negative one; any other pairing throws.
        if ((skeleton != null && i < 0) ||
                (skeleton == null && i >= 0)) {
            throw new EngineException("Module index error " + label + ":" + i);
        }
        if (skeleton == null) {
            return;
        }
        length = skeleton.getFrameCount(i) * 100;
        wrapping = skeleton.isLooping(i);
        // Here the 100-unit trim applies to non-looping animations instead, so 10 frames give 900
        // when not looping and 1000 when looping.
        if (!wrapping) {
            length -= 100;
        }
        // Choosing an animation directly cancels any blend in progress.
        blendTime = 0.0f;
        position = 0;
    }

    @Override
    public boolean update() {
        flagged = false;
        // The tick length comes from Actor.getSoundLevel and is added to position or prevTime, and
        // always to totalTime.
        int delta = Actor.getSoundLevel();
        // While blending, position stays frozen and only the outgoing time advances; finished is
        // reported only after the blend ends.
        if (blendTime <= 0.0f) {
            position += delta;
            // Looping animations never report finished, and position keeps growing past length
            // here.
            if (position >= length && !wrapping) {
                flagged = true;
            }
        } else {
            prevTime += delta;
            blendTime -= delta;
        }
        totalTime += delta;
        return flagged;
    }

    public final float getProgress() {
        // Example: with blendDuration 200 and blendTime 150 the weight is 0.75; at zero or below
        // the result is 0, meaning no blend.
        if (blendTime > 0.0f) {
            return blendTime / blendDuration;
        }
        return 0.0f;
    }

    public Module getModuleTable() {
        return Module.acquire(label);
    }

    public Vector3 computePosition() {
        Skeleton skeleton = getModuleTable().getSkeleton();
        offset.set(0.0f, 0.0f, 0.0f);
        float progress = getProgress();
        if (skeleton != null) {
            if (progress > 0.0f) {
                skeleton.blendTranslation(prevIndex, prevTime, handle, position, progress, offset);
            } else {
                skeleton.getTranslation(handle, position, offset);
            }
        }
        return offset;
    }

    @Override
    public String toString() {
        return "Module " + label + " : " + handle;
    }

    public void drawBlended(int prevIdx, int prevT, int curIdx, int curT,
            float blend, float x, float y, float z) {
        Module module = getModuleTable();
        LightSource activeLight = lightSource;
        if (activeLight != null) {
            LightSource.setActive(activeLight, sourceObj, module.getTexture());
        }
        Skeleton skeleton = module.getSkeleton();
        // Modules without a skeleton skip frame, path and blend handling and render once with
        // totalTime, still clearing the light before returning.
        if (skeleton == null) {
            module.renderSimple(x, y, z, totalTime, rules);
            if (activeLight != null) {
                LightSource.clearActive();
            }
            return;
        }
        int frame = updateFrame(curT);
        // A negative frame from updateFrame leaves the skeleton's sequence frame unchanged.
        if (frame >= 0) {
            skeleton.applySequenceFrame(curIdx, frame);
        }
        UniPath path = UniPath.acquire();
        path.reset();
        path.pushTag(id);
        if (scripts != null) {
            RenderState.setStyle(scripts);
        }
        if (blend > 0f) {
            module.render(prevIdx, prevT, curIdx, curT, blend, x, y, z,
                    path, totalTime, rules, scriptObj, scriptName);
        } else {
            module.renderAt(curIdx, curT, x, y, z, path, totalTime, rules, scriptObj, scriptName);
        }
        RenderState.clearStyle();
        if (lightSource != null) {
            LightSource.clearActive();
        }
    }

    @Override
    public void draw(float x, float y, float z) {
        if (!active) {
            // Inactive drawables turn billboard axis handling off for their own draw and back on
            // afterwards.
            RenderState.setBillboardAxis(false);
        }
        if (hasOffset) {
            x -= offset.x;
            y -= offset.y;
            z -= offset.z;
        }
        if (scripts != null) {
            RenderState.setStyle(scripts);
        }
        drawBlended(prevIndex, prevTime, handle, position, getProgress(), x, y, z);
        RenderState.clearStyle();
        if (!active) {
            RenderState.setBillboardAxis(true);
        }
    }

    public void addScript(ScriptObj obj) {
        if (scripts == null) {
            scripts = new DrawState();
        }
        scripts.applyParams(obj);
    }

    public void reset(int prevIdx, int prevT, int newIdx, float blend) {
        // Re-applying the same index would reset position, so it is skipped.
        if (handle != newIdx) {
            setHandle(newIdx);
        }
        this.prevIndex = prevIdx;
        // prevT is given in frames and scaled to time units; with blendDuration 1, getProgress
        // returns blendTime itself, so blend is used directly as the weight until update lowers it
        // to zero.
        prevTime = prevT * 100;
        blendTime = blend;
        blendDuration = 1;
    }
}
