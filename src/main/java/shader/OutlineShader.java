/*
 * Draws outlined materials and falls back to the base passes when drawOutline declines.
 */
package shader;

import adapter.GlRenderer;
import common.EffectObj;
import core.Vector4;
import engine.ShaderManager;

/*
 * 描边材质
 * 通用 shader
 *
 */
public final class OutlineShader extends ShaderDrawer {
    public OutlineShader() {
        ShaderManager.loadShaderTable(3);
        ShaderManager.loadShaderTable(1);
        ShaderManager.loadShaderTable(2);
    }

    @Override
    public int getFlagMask() {
        return 0x80 | 0x40 | 0x20 | 0x1f;
    }

    @Override
    public void drawPasses(GlRenderer r, EffectObj m) {
        if (!drawOutline(r, m)) {
            super.drawPasses(r, m);
        }
    }

    /**
     * Returns true when it has drawn the material itself. It declines when the material's width is
     * 2 or the renderer's alpha is below 1.
     */
    public final boolean drawOutline(GlRenderer r, EffectObj m) {
        if (m.target.width == 2 || r.getColor()[3] < 1f) {
            return false;
        }
        // This branch needs a positive clipVector.w, a width below 2 and type 1. It draws a
        // geometry_outline pass with cull mode 1 and clipVector as argument 4, restores the cull
        // mode, then draws again with the material's own program.
        if (ShaderManager.getContext().clipVector.w > 0 && m.target.width < 2 && m.target.type == 1) {  // 光效描边
            useProgram(r, loadShaderIdFull(r, "geometry_outline", m));

            int cl = r.getCullMode();
            r.setCullMode(1);
            Vector4 lt = ShaderManager.getContext().clipVector;
            r.setArg(4, lt.x, lt.y, lt.z, lt.w);
            super.drawMaterial(r, m);
            r.setCullMode(cl);

            useProgram(r, loadShaderIdFull(r, m.target.name, m));
            super.drawMaterial(r, m);
            return true;
        } else if (m.target.width == 1 && m.target.type != 8) {
            useProgram(r, loadShaderIdFull(r, m.target.name, m));
            super.drawMaterial(r, m);
            r.setBlendMode(1);
            m.patternId = 1;
            super.drawMaterial(r, m);
            return true;
        }
        // Any other combination returns false, so drawPasses runs the default passes.
        return false;
    }
}
