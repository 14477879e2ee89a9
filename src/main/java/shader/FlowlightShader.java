package shader;

import adapter.GlRenderer;
import common.EffectObj;
import common.MaterialDef;
import engine.ShaderManager;

/*
 * 流光
 *
 */
public final class FlowlightShader extends ShaderDrawer {
    public FlowlightShader() {
        ShaderManager.loadShaderTable(3);
        ShaderManager.loadShaderTable(1);
    }

    @Override
    public int getFlagMask() {
        return 0x80 | 0x10 | 0x2;
    }

    @Override
    public void drawPasses(GlRenderer r, EffectObj m) {
        MaterialDef def = m.target;
        // "flowlight" must appear after the first character; a name starting with it takes the
        // plain path.
        if (def.name.indexOf("flowlight") > 0) {
            // 暂时清空第1、2张贴图, 绘制后恢复
            String[] ns = def.textureNames;
            String n1 = ns[1];
            String n2 = ns[2];

            // Slots 1 and 2 are hidden only for this draw, so the array needs at least three
            // entries.
            ns[1] = null;
            ns[2] = null;

            super.drawPasses(r, m);

            // Restores into whatever array the material holds after drawing.
            ns = def.textureNames;
            ns[1] = n1;
            ns[2] = n2;
        } else {
            super.drawPasses(r, m);
        }
    }
}
