package drawable;

import common.Actor;
import common.UniPath;

import engine.ParticleEmitter;
import engine.RenderState;

public final class ParticleDrawable extends Actor {
    public boolean visible = true;
    public int particleId;

    public ParticleDrawable(String name) {
        // The name must be digits followed by exactly three more characters, so a name like "7abc"
        // gives id 7; otherwise this throws.
        this.particleId = Integer.parseInt(name.substring(0, name.length() - 3));
        this.name = name;
    }

    @Override
    public void draw(float x, float y, float z) {
        // Only a non-zero position needs its own view translation, framed by ending the current
        // batch and pass.
        boolean translated = x == 0f && y == 0f && z == 0f ? false : true;
        if (translated) {
            RenderState.endFrameBatch();
            RenderState.translateView(x, y, z);
        }
        buildRender().renderAt(elapsed, visible);
        if (translated) {
            RenderState.endCurrentPass();
        }
    }

    @Override
    public void setTime(int i) {
        elapsed = i;
        visible = true;
    }

    @Override
    public boolean update() {
        // finished is never set, so update always returns false.
        finished = false;
        elapsed += (int)Actor.frameDelta();
        return finished;
    }

    public ParticleEmitter buildRender() {
        UniPath path = UniPath.acquire();
        path.reset();
        // The emitter is keyed by actor then particle id and looked up again on each draw.
        path.pushTag(actorKey);
        path.pushTag(particleId);
        return ParticleEmitter.acquireEmitter(path);
    }

    /**
     * Only hides the particle; setTime makes it visible again.
     */
    public void kill() {
        visible = false;
    }

    @Override
    public String toString() {
        return "Particle " + particleId;
    }
}
