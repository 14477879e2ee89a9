/*
 * Draws simple shapes and lines through the shader device by filling an EffectObj with a vertex
 * buffer, a mode and a vertex count. Circles reuse one unit-circle fan built when the class loads
 * and are placed through the renderer's matrix stack. Rectangles and lines overwrite one shared
 * small buffer on every call. packVector writes a count-prefixed float list into the batch buffer
 * and returns its offset, and drawBuffer reads such a list back from that offset.
 */
package drawable;

import common.EffectObj;
import common.ScriptObj;
import common.Toolkit;

import core.ObjVector;

import adapter.GlRenderer;

import engine.GsMMC;
import engine.RenderState;
import engine.ShaderManager;

import shader.ShaderDrawer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class Shape {
    public static ByteBuffer circleVerts;
    public static ByteBuffer quadVerts;

    static {
        // 2896 bytes holds exactly 724 floats: two for the center plus two for each of the 361
        // points from 0 to 360 degrees.
        circleVerts = Toolkit.getNativeBuffer(2896);
        quadVerts = Toolkit.getNativeBuffer(256);
        GsMMC.applyMemory(circleVerts.capacity());
        GsMMC.applyMemory(quadVerts.capacity());
        // Center point followed by one point per degree on the unit circle
        circleVerts.putFloat(0f);
        circleVerts.putFloat(0f);
        int angle;
        for(angle = 0; angle <= 360; ++angle) {
            double radians = Math.toRadians(((double)angle));
            circleVerts.putFloat(((float)Math.cos(radians)));
            circleVerts.putFloat(((float)Math.sin(radians)));
        }
        ((Buffer) circleVerts).flip();
    }

    public static void initialize() {
        System.out.println("Shape initialize");
    }

    public static void drawRect(GlRenderer gl, float x, float y, float width, float height, int mode) {
        EffectObj effect = EffectObj.obtain();
        ShaderDrawer shader = ShaderManager.getShaderDevice();
        ByteBuffer buf = Shape.quadVerts;
        ((Buffer) buf).clear();
        buf.putFloat(x + width);
        buf.putFloat(y + height);
        buf.putFloat(x + width);
        buf.putFloat(y);
        buf.putFloat(x);
        buf.putFloat(y);
        buf.putFloat(x);
        buf.putFloat(y + height);
        ((Buffer) buf).flip();
        effect.byteBuf = buf;
        // Corners run around the rectangle from (x+width, y+height) to (x, y+height); order is the
        // vertex count and 2 the floats per vertex.
        effect.width = mode;
        effect.height = 0;
        effect.order = 4;
        shader.drawShape(gl, effect, 2);
    }

    public static void drawCircle(GlRenderer gl, float x, float y, float radius, float angle,
                                  int angleCount, int mode) {
        EffectObj effect = EffectObj.obtain();
        ShaderDrawer shader = ShaderManager.getShaderDevice();
        gl.pushMatrix();
        gl.translateViewModel(x, y, 0f);
        gl.rotateViewModel(angle, 0f, 0f, 1f);
        gl.scaleViewModel(radius, radius, 1f);
        // Position, rotation and radius come only from the matrix set above. Example: angleCount
        // 90 outside mode 3 gives order 92, the center plus rim points at 0 through 90 degrees.
        angleCount = Math.min(360, Math.abs(angleCount));
        effect.byteBuf = circleVerts;
        effect.width = mode;
        if(mode != 3) {
            effect.height = 0;
            effect.order = angleCount + 2;
        }
        else {
            effect.height = 2;
            effect.order = angleCount;
        }

        shader.drawShape(gl, effect, 2);
        gl.popMatrix();
    }

    // Writes the count followed by the values; returns the offset in the batch buffer
    public static int packVector(ObjVector vec) {
        int size = vec.size();
        // Example: three values take 16 bytes, an int count of 3 then three floats, and the
        // returned offset points at the count.
        ByteBuffer buf = RenderState.getBatchBuffer((size + 1) * 4);
        int offset = buf.position();
        buf.putInt(size);
        int i;
        for(i = 0; i < size; ++i) {
            buf.putFloat(((ScriptObj)vec.get(i)).getDec());
        }
        return offset;
    }

    public static void drawBuffer(GlRenderer gl, ByteBuffer buf, int offset, int mode) {
        EffectObj effect = EffectObj.obtain();
        ShaderDrawer shader = ShaderManager.getShaderDevice();
        ((Buffer) buf).position(offset);
        int count = buf.getInt();
        ((Buffer) buf).limit(count * 4 + (offset + 4));
        effect.byteBuf = buf;
        effect.width = mode;
        effect.height = 0;
        effect.order = (count / 2);
        shader.drawShape(gl, effect, 2);
        ((Buffer) buf).clear();
    }

    public static void drawLine(GlRenderer gl, float x1, float y1, float z1, float x2, float y2, float z2) {
        EffectObj effect = EffectObj.obtain();
        ShaderDrawer shader = ShaderManager.getShaderDevice();
        ByteBuffer buf = quadVerts;
        ((Buffer) buf).clear();
        buf.putFloat(x1);
        buf.putFloat(y1);
        buf.putFloat(z1);
        buf.putFloat(x2);
        buf.putFloat(y2);
        buf.putFloat(z2);
        ((Buffer) buf).flip();
        effect.byteBuf = buf;
        effect.width = 1;
        effect.height = 0;
        effect.order = 2;
        shader.drawShape(gl, effect, 3);
    }
}
