/*
 * Collects trail points on the ground for each instance and draws them as textured quads. addPoint
 * drops each point onto the terrain and stores x, ground height, z and a size, up to 64 points.
 * flush hands the point array to the current render pass as a command. The static draw renders a
 * list of positions with GL buffers shared by all trails. These buffers are created on first use
 * and released by deleteBuffers.
 */
package drawable;

import common.EffectObj;
import common.RenderCommand;
import common.Toolkit;

import adapter.GlRenderer;

import engine.GsImage;
import engine.RenderState;
import engine.ShaderManager;

import math.Terrain;

import shader.ShaderDrawer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class Trail {
    public static int indexBuffer;
    public static int posBuffer;
    public static int uvBuffer;
    public static int vertexArray;
    public static String texturePath;

    public float[] points;
    public int pointCount;

    public int layer;

    public Trail(int layer) {
        this.layer = layer;
    }

    public static void setTexturePath(String path) {
        texturePath = path;
    }

    public static void bindBuffers(GlRenderer gl) {
        int[] ids = new int[1];
        gl.genVertexArrays(1, ids, 0);
        vertexArray = ids[0];
        gl.noOp(vertexArray);
        // 34962 is GL_ARRAY_BUFFER and 5126 GL_FLOAT: attribute 0 reads three floats per vertex
        // from the position buffer and attribute 1 reads two from the uv buffer.
        int arrayTarget = 34962;
        gl.bindBuffer(arrayTarget, posBuffer);
        gl.enableVertexAttribArray(0);
        gl.vertexAttribPointer(0, 3, 5126, false, 0, 0);
        gl.bindBuffer(arrayTarget, uvBuffer);
        gl.enableVertexAttribArray(1);
        gl.vertexAttribPointer(1, 2, 5126, false, 0, 0);
        gl.bindBuffer(34963, indexBuffer);
        gl.noOp(0);
    }

    public static void deleteBuffers(GlRenderer gl) {
        if (posBuffer != 0) {
            int[] ids = new int[4];
            ids[0] = posBuffer;
            ids[1] = uvBuffer;
            ids[2] = indexBuffer;
            ids[3] = vertexArray;
            // ids[3], the vertex array, is deleted on its own from offset 3, and the first three
            // entries are the buffers.
            gl.deleteVertexArrays(1, ids, 3);
            gl.deleteBuffers(3, ids, 0);
            vertexArray = 0;
            indexBuffer = 0;
            uvBuffer = 0;
            posBuffer = 0;
        }
    }

    public static void draw(GlRenderer gl, GsImage image, float[] positions, int count) {
        EffectObj effect = EffectObj.obtain();
        ShaderDrawer shader = ShaderManager.getShaderDevice();
        // posBuffer doubles as the created flag, so the buffers are built on first draw and again
        // after deleteBuffers zeroes it.
        if (posBuffer == 0) {
            createBuffers(gl);
        }

        effect.posA = positions;
        effect.life = count;
        effect.delay = 0;
        effect.frame = posBuffer;
        effect.elapsed = vertexArray;
        effect.frameCount = uvBuffer;
        effect.layer = indexBuffer;
        effect.indices[0] = image.handleEvent(gl);
        shader.drawShadow(gl, effect);
    }

    // Builds the position, uv and index buffers for 64 quads
    public static void createBuffers(GlRenderer gl) {
        int i;
        // 3072 bytes fit 64 quads of four vertices with three floats each; the uv pass then uses
        // 2048 bytes and the index pass 768 of the same buffer.
        ByteBuffer buf = Toolkit.getNativeBuffer(3072);
        for (i = 0; i < 64; ++i) {
            // The first component carries the quad number i and the other two the corner, in the
            // order (-1,-1), (-1,1), (1,1), (1,-1).
            buf.putFloat(((float) i));
            buf.putFloat(-1f);
            buf.putFloat(-1f);
            buf.putFloat(((float) i));
            buf.putFloat(-1f);
            buf.putFloat(1f);
            buf.putFloat(((float) i));
            buf.putFloat(1f);
            buf.putFloat(1f);
            buf.putFloat(((float) i));
            buf.putFloat(1f);
            buf.putFloat(-1f);
        }

        ((Buffer) buf).flip();
        posBuffer = Toolkit.buildBuffer(gl, 34962, buf);
        ((Buffer) buf).clear();
        for (i = 0; i < 64; ++i) {
            buf.putFloat(0f);
            buf.putFloat(1f);
            buf.putFloat(0f);
            buf.putFloat(0f);
            buf.putFloat(1f);
            buf.putFloat(0f);
            buf.putFloat(1f);
            buf.putFloat(1f);
        }

        ((Buffer) buf).flip();
        uvBuffer = Toolkit.buildBuffer(gl, 34962, buf);
        ((Buffer) buf).clear();
        for (i = 0; i < 64; ++i) {
            // Each quad becomes triangles (4i, 4i+1, 4i+2) and (4i, 4i+2, 4i+3); the largest
            // index, 255, fits in a short.
            short index_j0 = ((short) (i * 4));
            short index_j1 = ((short) (index_j0 + 1));
            short index_j2 = ((short) (index_j1 + 1));
            buf.putShort(index_j0);
            buf.putShort(index_j1);
            buf.putShort(index_j2);
            buf.putShort(index_j0);
            buf.putShort(index_j2);
            buf.putShort(((short) (index_j2 + 1)));
        }

        ((Buffer) buf).flip();
        indexBuffer = Toolkit.buildBuffer(gl, 34962, buf);
        if (GlRenderer.hasVertexArrayObject) {
            Trail.bindBuffers(gl);
        }
        ShaderManager.getShaderDevice().resetBindings();
    }

    // Adds a point on the ground below (x, z); skipped when too far above the ground or out of size range
    public void addPoint(Terrain terrain, float x, float y, float z, float scale) {
        // Example with scale 100: 50 above the ground gives size 150 and is kept, 195 above gives
        // 5 and is dropped, and 5 below gets the cap of 200.
        float groundY = terrain.getHeight(x, z) + 1f;
        if (!(Math.abs(groundY) > 16384f) && !(y < groundY - 10f)) {
            float size = Math.min(200f, groundY + 200f - y) * scale * 1e-2f;
            if (!(size < 10f) && !(size > 200f)) {
                if (points == null) {
                    points = new float[256];
                }

                int index = pointCount;
                // The array holds 64 points of four floats each; further points are dropped
                // silently until flush empties it.
                if (index + 4 > points.length) {
                    return;
                }
                points[index] = x;
                points[index + 1] = groundY;
                points[index + 2] = z;
                pointCount = index + 4;
                points[index + 3] = size;
            }
        }
    }

    public void flush() {
        if (this.pointCount < 1) {
            return;
        }

        if (!RenderState.isEnabled()) {
            return;
        }

        RenderState.selectPass(this.layer, 0);
        RenderCommand command = RenderState.obtainCommand();
        RenderState.fillCommand(command);
        command.kind = 55;
        command.userData = GsImage.load(texturePath);
        command.payload = points;
        // frameIndex carries the float count, four per point, and resetting pointCount lets
        // addPoint start over from index 0.
        command.frameIndex = this.pointCount;
        RenderState.currentPass.add(command);
        this.pointCount = 0;
    }
}
