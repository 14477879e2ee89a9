/*
 * Draws one particle emitter, addressed by this actor's id and a particle number parsed from its
 * name, advances its time on each tick, and hides or shows it without releasing anything.
 */
package drawable;

import common.Actor;
import common.UniPath;

import engine.ParticleEmitter;
import engine.RenderState;

public final class ParticleDrawable extends Actor {
    public boolean visible = true;
    public int particleId;

    public ParticleDrawable(String name) {
        // Drops the last three characters and parses the rest, so a name like 42abc gives 42; a
        // non-numeric prefix throws NumberFormatException.
        this.particleId = Integer.parseInt(name.substring(0, name.length() - 3));
        this.label = name;
    }

    @Override
    public void draw(float x, float y, float z) {
        // A non-zero offset ends the current batch and translates the view, and the pass is ended
        // after rendering.
        boolean translated = x == 0f && y == 0f && z == 0f ? false : true;
        if (translated) {
            RenderState.endFrameBatch();
            RenderState.translateView(x, y, z);
        }
        buildRender().renderAt(position, visible);
        if (translated) {
            RenderState.endCurrentPass();
        }
    }

    @Override
    public void setPosition(int i) {
        position = i;
        visible = true;
    }

    @Override
    public boolean update() {
        // flagged is never set, so update always returns false.
        flagged = false;
        position += Actor.getSoundLevel();
        return flagged;
    }

    public ParticleEmitter buildRender() {
        UniPath path = UniPath.acquire();
        path.reset();
        path.pushTag(id);
        path.pushTag(particleId);
        return ParticleEmitter.acquireEmitter(path);
    }

    /**
     * Only hides the particle; setPosition makes it visible again.
     */
    public void kill() {
        visible = false;
    }

    @Override
    public String toString() {
        return "Particle " + particleId;
    }
}
