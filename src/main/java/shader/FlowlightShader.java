/*
 * Loads shader tables 3 and 1 for the flow-light effect. For materials whose name contains
 * "flowlight" after the first character, it blanks texture slots 1 and 2 for the base draw and
 * then restores them. Any other material is drawn unchanged.
 */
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
        // indexOf must be above 0, so a name like "hero_flowlight" matches but "flowlight_a"
        // (index 0) takes the plain path.
        if (def.name.indexOf("flowlight") > 0) {
            // 暂时清空第1、2张贴图, 绘制后恢复
            int[] ids = m.indices;
            int n1 = ids[1];
            int n2 = ids[2];
            ids[1] = 0;
            ids[2] = 0;

            super.drawPasses(r, m);

            // The slots are put back so that later draws of the same EffectObj see its original
            // textures.
            ids[1] = n1;
            ids[2] = n2;
        } else {
            super.drawPasses(r, m);
        }
    }
}
