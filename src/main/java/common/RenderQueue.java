/*
 * Collects render commands for one view, builds its projection and model-view matrices, orders the
 * commands and replays them through a GlRenderer. A queue is cleared by reset and given an
 * orthographic view by setupView or setSize, or a perspective view by setCamera or setCameraFit.
 * It is filled through add, forwardTo or propagate, sorted by finish, then drawn by render, which
 * dispatches on each command's kind and keeps a stack of stencil pairs for clipping. The static
 * scratchMatrix is shared by every queue.
 */
package common;

import adapter.GlRenderer;
import core.Matrix4;
import core.ObjVector;
import core.Vector3;
import core.Vector4;
import drawable.BitmapText;
import drawable.ImageSpace;
import drawable.Shape;
import drawable.TextArea;
import drawable.Trail;
import engine.BitmapFont;
import engine.EngineConfig;
import engine.GsImage;
import engine.GsManager;
import engine.ParticleEmitter;
import engine.ShaderManager;
import math.Camera;
import math.Frustum;

public final class RenderQueue
{
  public ObjVector commands = new ObjVector();
  public Matrix4 modelView = new Matrix4();
  public Matrix4 projection = new Matrix4();
  /**
   * Zero marks a top-level queue: render makes it the shader context, and drawCustom may pass its
   * texture matrices.
   */
  public int layer;
  public int size;
  public int sortKey;
  public int groupKey;
  public Trail stencil;
  public ImageSpace texture;
  public ImageSpace secondaryTexture;
  public ImageSpace framebuffer;
  public RenderQueue parent;
  public RenderQueue child;
  public boolean dirty;

  /**
   * Saves of baseMatrix; pushes beyond 32 are ignored, and so are pops at depth zero.
   */
  public Matrix4 matrixStack[] = new Matrix4[32];
  public int stackDepth;
  public Matrix4 projectionMatrix = new Matrix4();
  public Matrix4 modelViewMatrix = new Matrix4();
  /**
   * Inverse of modelViewMatrix, refreshed by each view setup and used by propagate to undo this
   * queue's view.
   */
  public Matrix4 inverseMatrix = new Matrix4();
  public Matrix4 baseMatrix = new Matrix4();
  public Frustum viewTransform = new Frustum();
  public Camera viewport = new Camera();
  public Vector4 clipVector = new Vector4();
  public Matrix4 scratch = new Matrix4();
  public Vector4 viewportRect = new Vector4();
  /**
   * Picks the sort comparator in finish; setupView and setSize set it, and the camera setups clear
   * it.
   */
  public boolean usesOrtho;
  /**
   * Stores stencil values two ints per clip level, so scissorDepth counts ints, not levels, and
   * four levels fit.
   */
  public int scissorStack[] = new int[8];
  public int scissorDepth  = 0;
  public boolean matrixReady;

  /**
   * Static, so every queue shares it as temporary storage in updateFrustum and propagate.
   */
  public static Matrix4 scratchMatrix = new Matrix4();

  /**
   * Returns true when a ranks after b. Keys are compared in this order: renderOrder, then
   * layerIndex. For blended commands (decided by a's blend mode), flagged (soft) commands rank
   * before unflagged ones, then depthBias decides. Otherwise the userData hash decides, then
   * frameIndex.
   */
  public static core.Comparable depthComparator = new core.Comparable()
  {
    @Override
    public boolean compare( Object a, Object b )
    {
      RenderCommand cmdA = (RenderCommand) a;
      RenderCommand cmdB = (RenderCommand) b;

      int pa = cmdA.renderOrder;
      int pb = cmdB.renderOrder;
      if( pa < pb )
      {
        return false;
      }
      if( pa > pb )
      {
        return true;
      }

      int k1;
      int k2;
      if( cmdA.texIndex > 0 )
      {
        k1 = cmdA.layerIndex;
        k2 = cmdB.layerIndex;
        if( k1 < k2 )
        {
          return false;
        }
        if( k1 > k2 )
        {
          return true;
        }

        if( cmdA.instanceCount != 0 )
        {
          if( cmdB.instanceCount == 0 )
          {
            return false;
          }
        }
        else if( cmdB.instanceCount != 0 )
        {
          return true;
        }

        return cmdA.depthBias > cmdB.depthBias;
      }

      k1 = cmdA.layerIndex;
      k2 = cmdB.layerIndex;
      if( k1 < k2 )
      {
        return false;
      }
      if( k1 > k2 )
      {
        return true;
      }

      // Ties on layer are broken by userData hash, so commands whose userData has the same hash
      // end up next to each other.
      k1 = cmdA.userData == null ? 0 : cmdA.userData.hashCode();
      k2 = cmdB.userData == null ? 0 : cmdB.userData.hashCode();

      if( k1 < k2 )
      {
        return false;
      }
      if( k1 > k2 )
      {
        return true;
      }

      k1 = cmdA.frameIndex;
      k2 = cmdB.frameIndex;
      return k1 > k2;
    }
  };

  /**
   * A differing sortIndex returns false, as does a stencilRef in a different 64-entry group, so
   * neither of those keys reorders a pair. For example, 70 and 100 share group 1 and are compared
   * further, while 63 and 64 are not.
   */
  public static core.Comparable clipComparator = new core.Comparable()
  {
    @Override
    public boolean compare( Object a, Object b )
    {
      RenderCommand cmdA = (RenderCommand) a;
      RenderCommand cmdB = (RenderCommand) b;

      int pa = cmdA.priority;
      int pb = cmdB.priority;
      if( pa < pb )
      {
        return false;
      }
      if( pa > pb )
      {
        return true;
      }

      int sa = cmdA.sortIndex;
      int sb = cmdB.sortIndex;
      if( sa != sb )
      {
        return false;
      }

      if( cmdA.clipped )
      {
        int ka = cmdA.stencilRef >> 6;
        int kb = cmdB.stencilRef >> 6;
        if( ka == kb )
        {
          int k1 = cmdA.stencilRef;
          int k2 = cmdB.stencilRef;
          if( k1 < k2 )
          {
            return false;
          }
          if( k1 > k2 )
          {
            return true;
          }

          k1 = cmdA.kind;
          k2 = cmdB.kind;
          if( k1 < k2 )
          {
            return false;
          }
          if( k1 > k2 )
          {
            return true;
          }

          // A null userData on either side ends the comparison as not-after.
          Object ea = cmdA.userData;
          if( ea == null )
          {
            return false;
          }

          Object eb = cmdB.userData;
          if( eb == null )
          {
            return false;
          }

          return ea.hashCode() > eb.hashCode();
        }
      }

      return false;
    }
  };

  public RenderQueue( int maxCmds )
  {
    stencil = new Trail(maxCmds);
    // The slots are allocated up front, so push and pop copy into existing objects.
    for( int i = 0; i < matrixStack.length; i++ )
    {
      matrixStack[i] = new Matrix4();
    }
    this.size = maxCmds;
  }

  public void reset()
  {
    framebuffer = null;
    commands.clear();
    stackDepth = 0;
    sortKey = 0;
    groupKey = 0;
    scissorDepth = 0;
    layer = 0;
    this.child = null;
    this.parent = null;
    this.secondaryTexture = null;
    texture = null;
    dirty = false;
    matrixReady = false;
    // Only these fields of scratch and clipVector are cleared; the view matrices keep their values
    // until the next setup.
    scratch.m31 = 0.0F;
    scratch.m30 = 0.0F;
    clipVector.w = 0.0F;
  }

  public void setupView()
  {
    int[] info = GsManager.getScreenInfo();
    // info[2] and info[3] act as width and height, the same pair setCameraFit divides to get its
    // aspect ratio.
    projectionMatrix.fromFrustum(0.0F, info[2], info[3], 0.0F, 1.0F, -1.0F, true);
    modelViewMatrix.loadIdentity();
    if( GsManager.getOffsetX() != 0.0F || GsManager.getOffsetY() != 0.0F )
    {
      modelViewMatrix.translate(GsManager.getOffsetX(), GsManager.getOffsetY(), 0.0F);
    }
    modelViewMatrix.scale(GsManager.getScale(), GsManager.getScale(), 1.0F);
    // pushMatrix and propagate depend on inverseMatrix and baseMatrix matching the model-view just
    // built.
    modelViewMatrix.invert(inverseMatrix);
    baseMatrix.fromMatrix(modelViewMatrix);
    matrixReady = true;
    usesOrtho = true;
  }

  public void setSize( int w, int h )
  {
    projectionMatrix.fromFrustum(0.0F, w, h, 0.0F, 1.0F, -1.0F, true);
    modelViewMatrix.loadIdentity();
    // Unlike setupView, the screen offset is never applied here, and the scale only when a
    // resolution is set.
    if( GsManager.getResolution() > 0 )
    {
      modelViewMatrix.scale(GsManager.getScale(), GsManager.getScale(), 1.0F);
    }
    modelViewMatrix.invert(inverseMatrix);
    baseMatrix.fromMatrix(modelViewMatrix);
    matrixReady = true;
    usesOrtho = true;
  }

  public void setCamera( Camera camera, int width, int height )
  {
    viewport.copyFrom(camera);
    viewport.updateMatrices(projectionMatrix, modelViewMatrix, width, height);
    float fov = camera.getFov();
    // A non-positive field of view selects zoom mode, which applyCameraZoom adds on top of the
    // model-view built above.
    if( fov <= 0.0F )
    {
      applyCameraZoom();
    }
    updateFrustum();
    updateViewport();
    modelViewMatrix.invert(inverseMatrix);
    baseMatrix.fromMatrix(modelViewMatrix);
    matrixReady = true;
    usesOrtho = false;
  }

  public void setCameraFit( Camera camera )
  {
    int[] s = GsManager.getScreenInfo();
    float ratio = (float) s[2] / s[3];
    viewport.copyFrom(camera);
    // Only aspect ratios from 1 up to 1.333 are widened; e.g. 1280 by 1024 gives 1.25, and a field
    // of view of 60 becomes about 63.98.
    if( ratio >= 1.0F && ratio < 1.333F )
    {
      viewport.setFov(viewport.getFov() * 1.333F / ratio);
    }
    viewport.updateMatrices(projectionMatrix, modelViewMatrix, s[2], s[3]);
    float fov = camera.getFov();
    if( fov <= 0.0F )
    {
      applyCameraZoom();
    }
    updateFrustum();
    updateViewport();
    modelViewMatrix.invert(inverseMatrix);
    baseMatrix.fromMatrix(modelViewMatrix);
    matrixReady = true;
    usesOrtho = false;
  }

  public final void applyCameraZoom()
  {
    Vector3 tgt = viewport.getTarget();
    float fov = viewport.getFov();
    // Zero means zoom 1 and a negative value its negation; e.g. -2 at scale 1 gives zoom 2 and
    // offset 1.
    if( fov == 0.0F )
    {
      fov = 1.0F;
    }
    else
    {
      fov = -fov;
    }
    fov *= GsManager.getScale();
    float offset = fov - 1.0F;
    // Moving by -(zoom - 1) times the target keeps a point at the target's x and z fixed when the
    // scale acts on it before this translation: 2t - t = t for zoom 2.
    modelViewMatrix.translate(-offset * tgt.x, 0.0F, -offset * tgt.z);
    modelViewMatrix.scale(fov, fov, fov);
  }

  public final void updateFrustum()
  {
    // The planes come from projection times model-view, so both must be current.
    scratchMatrix.fromMatrix(projectionMatrix);
    scratchMatrix.mul(modelViewMatrix);
    viewTransform.extractPlanes(scratchMatrix);
  }

  public final void updateViewport()
  {
    // far holds the near plane and idx the far plane; e.g. near 1 and far 100 give f = 100 and the
    // rect (-49.5, 50.5, -0.495, 0.505).
    float far = viewport.getNearPlane();
    float idx = viewport.getFarPlane();
    float f = idx / far;
    float x = (1.0F - f) / 2.0F;
    float y = (1.0F + f) / 2.0F;
    viewportRect.set(x, y, x / idx, y / idx);
  }

  public void pushMatrix()
  {
    if( stackDepth < matrixStack.length )
    {
      matrixStack[stackDepth++].fromMatrix(baseMatrix);
    }
  }

  public void popMatrix()
  {
    if( stackDepth > 0 )
    {
      baseMatrix.fromMatrix(matrixStack[--stackDepth]);
    }
  }

  /**
   * Compares each command only with its predecessor, so the result depends on the current order.
   * Kinds 30 and 31 keep whatever fixedStencil value they already had.
   */
  public void markRedundant()
  {
    // Starting at 1 leaves the first command's fixedStencil unchanged.
    for( int i = 1; i < commands.size(); ++i )
    {
      RenderCommand cmdA = (RenderCommand) commands.get(i - 1);
      RenderCommand cmdB = (RenderCommand) commands.get(i);
      if( cmdA.kind != cmdB.kind )
      {
        continue;
      }
      // userData is compared by reference, not by equals.
      if( cmdA.userData != cmdB.userData )
      {
        continue;
      }
      if( cmdA.mirrored != cmdB.mirrored )
      {
        continue;
      }

      switch( cmdA.kind )
      {
        // Kind 32 matches on vertex range, count and visibleFlag; other kinds need the same
        // material reference and instanceCount.
        case 32:
          cmdB.fixedStencil = (cmdA.startVertex == cmdB.startVertex && cmdA.endVertex == cmdB.endVertex &&
              cmdA.count == cmdB.count && cmdA.visibleFlag == cmdB.visibleFlag);
          break;
        case 30:
        case 31:
          break;
        default:
          cmdB.fixedStencil = (cmdA.material == cmdB.material && cmdA.instanceCount == cmdB.instanceCount);
          break;
      }
    }
  }

  public void add( RenderCommand command )
  {
    commands.append(command);
  }

  public void forwardTo( RenderCommand command )
  {
    // Without a parent the command is dropped.
    if( parent != null )
    {
      parent.add(command);
    }
  }

  public void finish()
  {
    // Parent and child are finished first and then unlinked, so a later finish does not reach them
    // again.
    if( parent != null )
    {
      parent.finish();
      parent = null;
    }
    if( child != null )
    {
      child.finish();
      child = null;
    }

    if( !usesOrtho )
    {
      commands.mergeSort(0, commands.size(), depthComparator);
    }
    else
    {
      commands.mergeSort(0, commands.size(), clipComparator);
    }
  }

  public void propagate( RenderCommand command )
  {
    if( child != null )
    {
      // Undoes this queue's view with inverseMatrix, then applies the child's model-view, which
      // re-expresses command.matrix in the child's space; without a child nothing is added.
      inverseMatrix.mul(command.matrix, scratchMatrix);
      child.modelViewMatrix.mul(scratchMatrix, command.matrix);
      child.add(command);
    }
  }

  public void render( GlRenderer r, RenderPipeline pipeline )
  {
    r.setProjection(projectionMatrix);
    r.setView(modelViewMatrix);
    viewport.uploadUniforms();
    // Only a top-level queue sets itself as shader context here; case 60 sets it back after a
    // nested draw.
    if( layer == 0 )
    {
      ShaderManager.setContext(this);
    }
    r.applyState();
    float lastD = 0.0F;
    float flg = 0.0F;
    boolean flush = false;
    float cur[] = null;
    for( int i = 0; i < commands.size(); i++ )
    {
      RenderCommand cmd = (RenderCommand) commands.get(i);
      ShaderManager.setUseSoftware(cmd.fixedStencil);
      // Without a depth texture no command is flagged; with one, material flag 1 forces the flag,
      // and flagged commands get depth mode 0.
      if( GsManager.hasDepthTexture() == false )
      {
        cmd.instanceCount = 0;
      }
      else
      {
        if( cmd.material != null && cmd.material.flag == 1 )
        {
          cmd.instanceCount = 1;
        }
        if( cmd.instanceCount != 0 )
        {
          cmd.indexStart = 0;
        }
      }

      // Leaving a run of flagged commands: attach the framebuffer and flush once the depth mode changes
      if( flg != 0 && cmd.instanceCount == 0 )
      {
        ShaderManager.getShaderDevice().unbindTexture(r, 6);
        framebuffer.attach(r);
        flush = true;
      }
      flg = cmd.instanceCount;
      // White mode overwrites each command's texIndex, so the change stays in the command after
      // render.
      if( GsManager.whiteEnabled )
      {
        r.setCullMode(2);
        cmd.texIndex = 2;
      }
      r.setViewModel(cmd.matrix);
      // Colour is uploaded only when the array reference changes; case 60 clears cur so the next
      // command uploads again.
      if( cur != cmd.extraFloats )
      {
        r.setColor(cmd.extraFloats);
        cur = cmd.extraFloats;
      }
      ShaderManager.setConfig(cmd.material);
      ShaderManager.setShadersEnabled(cmd.mirrored);
      r.setBlendMode(cmd.texIndex);
      r.setDepthMode(cmd.indexStart);
      switch( cmd.kind )
      {
        case 13:
          Shape.drawBuffer(r, pipeline.byteBuffer, cmd.frameIndex, cmd.visibleFlag ? 4 : 2);
          break;
        case 10:
          Shape.drawRect(r, cmd.offsetX, cmd.offsetY, cmd.width, cmd.height, cmd.visibleFlag ? 6 : 2);
          break;
        case 11:
          Shape.drawCircle(r, cmd.offsetX, cmd.offsetY, cmd.frameIndex, cmd.startVertex, cmd.endVertex, cmd.visibleFlag ? 6 : 3);
          break;
        case 12:
          Shape.drawLine(r, cmd.offsetX, cmd.offsetY, cmd.width, cmd.height, cmd.rotation, cmd.alpha);
          break;
        case 22:
          ((GsImage) cmd.userData).drawSequence(r, cmd.frameIndex, cmd.instanceCount);
          break;
        case 20:
          ((BitmapText) cmd.payload).render(r, (GsImage) cmd.userData, (String) cmd.tag,
              cmd.frameIndex, cmd.visibleFlag, cmd.startVertex, cmd.endVertex);
          break;
        case 21:
          ((BitmapText) cmd.payload).renderOffset(r, (GsImage) cmd.userData,
              cmd.offsetX, cmd.offsetY, cmd.frameIndex, cmd.visibleFlag);
          break;
        case 31:
          ((TextArea) cmd.userData).drawText(r, cmd.frameIndex, cmd.startVertex);
          break;
        case 30:
          ((TextArea) cmd.userData).drawIcons(r, (GsImage) cmd.payload, cmd.frameIndex, cmd.startVertex);
          break;
        case 32:
          ((BitmapFont) cmd.userData).drawText(r, (String) cmd.payload,
              cmd.frameIndex, cmd.startVertex, cmd.endVertex, cmd.visibleFlag, cmd.count, cmd.vertexStart);
          break;
        case 41:
          ((ParticleEmitter) cmd.userData).submitDraw(r, pipeline.floatBuffer,
              (GsImage) cmd.payload, cmd.frameIndex, cmd.instanceCount);
          break;
        case 42:
          ((ParticleEmitter) cmd.userData).submitTrail(r, pipeline.byteBuffer,
              (GsImage) cmd.payload, cmd.frameIndex, cmd.visibleFlag);
          break;
        case 55:
          Trail.draw(r, (GsImage) cmd.userData, (float[]) cmd.payload, cmd.frameIndex);
          break;
        case 40:
          drawCustom(r, pipeline, cmd);
          break;
        case 51:
          drawClipped(r, cmd.offsetX, cmd.offsetY, cmd.width, cmd.height,
              cmd.frameIndex, cmd.startVertex, cmd.endVertex, cmd.count);
          break;
        case 52:
          r.beginStencilWrite(cmd.frameIndex, cmd.startVertex, cmd.endVertex);
          break;
        case 53:
          pushScissor(r, cmd.frameIndex, cmd.startVertex);
          break;
        case 54:
          popScissor(r);
          break;
        case 60:
          // A nested queue draws with blending reset and the stencil capability off; afterwards
          // this queue's stencil pair, shader context and uniforms are restored.
          r.setBlendMode(0);
          r.applyState();
          disableScissor(r);
          pipeline.drawLayer(r, (RenderQueue) cmd.userData, cmd.frameIndex);
          applyScissor(r);
          ShaderManager.setContext(this);
          viewport.uploadUniforms();
          cur = null;
          break;
        case 61:
          drawItem(r, cmd);
          break;
        case 62:
          disableScissor(r);
          renderToScreen(r, (ImageSpace) cmd.userData);
          pipeline.firstPassDone = false;
          applyScissor(r);
          break;
        case 63:
          disableScissor(r);
          blitTexture(r, (ImageSpace) cmd.userData, (ImageSpace) cmd.payload);
          applyScissor(r);
          break;
      }

      // After a flagged run the flush waits for a change in depth mode: with a flagged command at
      // mode 0 followed by unflagged ones at mode 0 and then 3, the flush comes after the third.
      if( flush )
      {
        if( lastD != cmd.indexStart )
        {
          r.flush();
          flush = false;
        }
      }
      lastD = cmd.indexStart;
    }
  }

  public static void drawItem( GlRenderer r, RenderCommand cmd )
  {
    ImageSpace e = (ImageSpace) cmd.userData;
    // For a sized image, the screen offset is removed from the view-model's translation column
    // before the image's own position is applied.
    if( e.isSized() && (GsManager.getOffsetX() != 0.0F || GsManager.getOffsetY() != 0.0F) )
    {
      Matrix4 mat = r.getViewModel();
      mat.m03 -= GsManager.getOffsetX();
      mat.m13 -= GsManager.getOffsetY();
      r.setViewModel(mat);
    }
    r.translateViewModel(cmd.offsetX, cmd.offsetY, 0.0F);
    // Image scale is divided by the global scale, e.g. scaleX 2 at scale 4 gives 0.5; visibleFlag
    // negates the y scale.
    if( GsManager.getResolution() > 0 || e.isSized() )
    {
      r.scaleViewModel(e.getScaleX() / GsManager.getScale(), (cmd.visibleFlag ? -1 : 1) * e.getScaleY() / GsManager.getScale(), 1.0F);
    }
    else
    {
      r.scaleViewModel(1.0F, (cmd.visibleFlag ? -1 : 1), 1.0F);
    }
    // The alignment offsets come from frameIndex and the image size; y is negated to match the
    // flipped axis.
    float x = GsImage.alignOffsetX(cmd.frameIndex, e.getWidth());
    float y = GsImage.alignOffsetY(cmd.frameIndex, e.getHeight());
    if( x != 0 || y != 0 )
    {
      r.translateViewModel(x, -y, 0.0F);
    }
    e.draw(r, cmd.startVertex, cmd.endVertex, cmd.count, cmd.vertexStart);
  }

  public final void drawCustom( GlRenderer r, RenderPipeline pipeline, RenderCommand cmd )
  {
    // Texture matrices are passed only for a top-level queue with a texture, and not for a type 2
    // material when there is no secondary texture.
    boolean p = texture != null && layer == 0;
    MaterialDef img = (MaterialDef) cmd.payload;
    if( p )
    {
      if( secondaryTexture == null && img.type == 2 )
      {
        p = false;
      }
      else
      {
        r.setMatrix(1, modelView);
        r.setMatrix(2, projection);
      }
    }
    boolean flip = false;
    if( cmd.visibleFlag )
    {
      flip = true;
    }
    ((MeshData) cmd.userData).render(r, pipeline.floatBuffer, cmd.frameIndex, cmd.startVertex, img, cmd.offsetX, cmd.instanceCount, p, layer, flip ? 1 : 0);
    // Resets the cull mode, which render sets to 2 in white mode.
    r.setCullMode(0);
  }

  public final void disableScissor( GlRenderer r )
  {
    // At least two ints means at least one stencil pair is active.
    if( scissorDepth >= 2 )
    {
      r.disableCap(2960);
    }
  }

  public static void renderToScreen( GlRenderer r, ImageSpace e )
  {
    // Qualities below 1 skip the screen copy.
    if( GsManager.getQuality() < 1 )
    {
      return;
    }
    // The previous binding is saved so it can be restored after drawing to binding 0.
    int i = r.bindFramebuffer(36160, 0);
    int w = EngineConfig.realWidth;
    int h = EngineConfig.realHeight;
    r.pushViewport(0, 0, w, h);
    r.setOrtho(1.0F, -1.0F);
    r.setBlendMode(1);
    r.setDepthMode(0);
    // Stretches the image to the real screen size; the negative y scale flips it vertically.
    r.scaleViewModel((float) w / e.getWidth(), -((float) h / e.getHeight()), 1.0F);
    e.draw(r, 0, 0, -1, -1);
    r.popState();
    r.bindFramebuffer(36160, i);
  }

  public static void blitTexture( GlRenderer r, ImageSpace e, ImageSpace pass )
  {
    // A pass with no memory is skipped.
    if( pass.getMemory() == 0 )
    {
      return;
    }
    pass.begin(r);
    // Kind 2 passes clear with mask 256; the others clear to transparent black with mask 16384.
    if( pass.getKind() == 2 )
    {
      r.clear(256);
    }
    else
    {
      r.clearColor(0.0F, 0.0F, 0.0F, 0.0F);
      r.clear(16384);
    }
    r.setOrtho(1.0F, -1.0F);
    r.setBlendMode(0);
    r.setDepthMode(0);
    r.scaleViewModel((float) pass.getWidth() / e.getWidth(), -((float) pass.getHeight() / e.getHeight()), 1.0F);
    e.draw(r, 0, 0, -1, -1);
    pass.end(r);
  }

  public final void pushScissor( GlRenderer r, int a, int b )
  {
    // Each push takes two slots.
    scissorStack[scissorDepth++] = a;
    scissorStack[scissorDepth++] = b;
    r.endStencilWrite(a, b);
  }

  public final void popScissor( GlRenderer r )
  {
    // Drops the top pair if there is one, then reapplies the pair below it, or disables stencil
    // when none remains.
    if( scissorDepth >= 2 )
    {
      scissorDepth -= 2;
    }
    if( scissorDepth >= 2 )
    {
      r.endStencilWrite(scissorStack[scissorDepth - 2], scissorStack[scissorDepth - 1]);
    }
    else
    {
      r.disableStencil();
    }
  }

  public final void applyScissor( GlRenderer r )
  {
    if( scissorDepth >= 2 )
    {
      // Re-enables the capability that disableScissor turned off and restores the top pair.
      r.enableCap(2960);
      r.endStencilWrite(scissorStack[scissorDepth - 2], scissorStack[scissorDepth - 1]);
    }
  }

  public final void drawClipped( GlRenderer r,
      float x, float y, float w, float h,
      int a, int b, int c, int d )
  {
    // A non-negative width and height open a clip: the rectangle is written to the stencil with
    // setUseSoftware off, and (b, d) is pushed. A negative width or height, e.g. w = -1, closes
    // the latest clip instead.
    if( w >= 0.0F && h >= 0.0F )
    {
      r.beginStencilWrite(a, b, c);
      ShaderManager.setUseSoftware(false);
      Shape.drawRect(r, x, y, w, h, 6);
      pushScissor(r, b, d);
    }
    else
    {
      popScissor(r);
    }
  }
}
