/*
 * Engine controller behind the Renderer callbacks, driving script, memory, audio, input and GL
 * work for each frame. The constructor runs edition.cs and sets up the memory pools. begin() is
 * the update step: it configures the screen and, while initPending is set, performs a full reset
 * that reruns config.cs; otherwise it runs one script update. setFont() is the draw step on the GL
 * side. end() and flush() pause and resume audio, and destroy() frees everything. Statics such as
 * quality, scale, the offsets and frameCount are shared with other classes.
 */
package engine;

import adapter.AdaEnvironment;
import adapter.AdaHTTP;
import adapter.AdaHost;
import adapter.AdaIO;
import adapter.GlRenderer;
import adapter.Renderer;

import common.Extend;
import common.MatrixCache;
import common.MeshData;
import common.Record;
import common.ScriptBridge;
import common.ScriptObj;
import common.ScriptStack;
import common.Skeleton;
import common.Toolkit;

import core.HashMap;
import core.ObjVector;

import drawable.Button2;
import drawable.ImageSpace;
import drawable.Trail;

import math.LightSource;
import math.Terrain;

import network.SocketClient;

import shader.FlowlightShader;
import shader.OutlineShader;
import shader.ShaderDrawer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 引擎总管
 */
public final class GsManager
implements Renderer {
   /**
    * Starts at -1 so that the first checkQuality and updateShader calls always see a change.
    */
   public static int quality = -1;
   public static float offsetX;
   public static float offsetY;
   public static float scale;
   public static boolean whiteEnabled;
   public static boolean packedDepthStencil;
   public static boolean depthTexture;
   /**
    * Incremented once per update and once per reset by advanceFrame, and set back to 1 by destroy.
    */
   public static int frameCount;
   public static float scaleRatio;
   public static int resolution = -1;
   //屏幕宽高信息，后两位是真实宽高，前两位置零
   public static int[] screenInfo = new int[4];
   public AdaHost platform;
   public AdaEnvironment host;
   public Extend extend;
   public AdaHTTP http;
   public SocketClient connection;
   public ScriptBridge vmHost;
   /**
    * Script object count shown on the debug overlay, sampled from ScriptObj.count every sixth
    * overlay draw.
    */
   public int objectCount;
   public int statCounter;
   public boolean screenReady;
   /**
    * While true, the next begin() performs the full reset instead of a normal update.
    */
   public volatile boolean initPending;
   public volatile boolean firstDraw;
   /**
    * Number of draw calls still to pass before normal drawing resumes. Setting it to 2 skips
    * exactly one draw; see setFont.
    */
   public int pendingRedraws;
   /**
    * Decremented on each update. While it stays above 0 the update releases its batch, and once it
    * reaches 0 or below the update flushes batches instead.
    */
   public int remainingUpdates;
   /*
    * setColor 传入的三个值，各乘以10后保存
    */
   public int[] frameTimings;
   /**
    * When non-null, the next successful draw saves a screenshot under this path and then clears
    * it.
    */
   public String pendingSnapshotPath;
   /**
    * Set once the "OS" variable reads 0. From then on begin() does nothing.
    */
   public boolean osDefault;
   public long startMillis;
   public long lastUpdateMillis;
   public boolean renderEnabled = true;

   /**
    * Runs edition.cs before reading "White", so a value that script sets is already visible.
    * resetState then schedules the full reset on the first begin().
    */
   public GsManager(AdaHost adaHost, AdaEnvironment adaEnv, Extend extend) {
      this.frameTimings = new int[3];
      this.platform = adaHost;
      this.host = adaEnv;
      this.extend = extend;
      this.vmHost = new ScriptBridge(this, null);
      AdaIO.usePatch(true);
      this.runScript("edition.cs");
      whiteEnabled = EngineConfig.readBool("White");
      GsMMC.initialize();
      VideoMemory.initialize();
      MatrixCache.initBuffer();
      Skeleton.initMemory();
      Music.initBuffer();
      this.resetState();
   }

   public static boolean hasDepthTexture() {
      return depthTexture;
   }

   public static boolean hasPackedDepthStencil() {
      return packedDepthStencil;
   }

   public static void advanceFrame() {
      ++frameCount;
   }

   public static int getFrameTick() {
      return frameCount;
   }

   public static float getOffsetX() {
      return offsetX;
   }

   public static float getOffsetY() {
      return offsetY;
   }

   public static int getQuality() {
      return quality;
   }

   public static float getScaleRatio() {
      return scaleRatio;
   }

   public static int getResolution() {
      return resolution;
   }

   public static float getScale() {
      return scale;
   }

   public static int[] getScreenInfo() {
      return screenInfo;
   }

   /**
    * Example: remainingUpdates = 4 means three updates release their batch and the fourth flushes.
    */
   public void resetState() {
      this.startMillis = System.currentTimeMillis();
      this.initPending = true;
      this.firstDraw = true;
      if (this.extend != null) {
         this.extend.restart();
      }
      this.remainingUpdates = 4;
   }

   public void closeConnection() {
      if (this.connection != null) {
         this.connection.close();
         this.connection = null;
      }

   }

   public void closeHttp() {
      if (this.http != null) {
         this.http.close();
      }

      this.http = null;
   }

   @Override
   public void setTexture(GlRenderer gl) {
      if (gl != null) {
         VideoMemory.reset(gl);
         ParticleEmitter.disposeAll(gl);
         ShaderManager.releaseAll(gl);
         BitmapFont.disposeAll(gl);
         Trail.deleteBuffers(gl);
      }
   }

   @Override
   public void setFont(GlRenderer gl) {
      VideoMemory.disposeAll(gl);
      ParticleEmitter.disposeQueued(gl);
      BitmapFont.drawAll(gl);
      // Example: with pendingRedraws = 2, this call drops it to 1 and returns early. The next call
      // drops it to 0, resets the shader device and draws normally.
      if (this.pendingRedraws > 0) {
         ShaderDrawer device = ShaderManager.getShaderDevice();
         --this.pendingRedraws;
         if (this.pendingRedraws > 0) {
            RenderState.releasePendingBatch();
            return;
         }

         if (device != null) {
            device.resetState();
         }
      }

      // The first draw only records GL capabilities and releases shaders, so that updateShader
      // builds a fresh device on the next draw.
      if (this.firstDraw) {
         this.readGlExtensions(gl);
         ShaderManager.releaseAll(gl);
         this.firstDraw = false;
         RenderState.releasePendingBatch();
      } else {
         try {
            this.updateShader(gl);
            if (RenderState.dispatchAdapter(gl)) {
               this.drawDebugOverlay(gl);
            }

            RenderState.releasePendingBatch();
         } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException(stackTraceToString(e));
         }

         // Taken after the frame is drawn, so the saved pixels hold this frame.
         if (this.pendingSnapshotPath != null) {
            this.saveScreenshot(gl);
            this.pendingSnapshotPath = null;
         }
      }

   }

   @Override
   public int getCount() {
      int fps = EngineConfig.readInt("FramesPerSecond");
      if (fps == 0) {
         fps = 30;
      }

      return fps;
   }

   public final void runScript(String fileName) {
      // Runs the script's Main_0 entry in a throwaway VM and destroys that VM afterwards. Values
      // the script sets on VM globals remain readable through EngineConfig.
      GsVM vm = GsVM.create(this.vmHost, 0, 0, 0, fileName, false);
      vm.invoke("Main_0", null);
      vm.destroy();
   }

   @Override
   public void destroy() {
      if (this.http != null) {
         this.http.close();
      }

      if (this.connection != null) {
         this.connection.close();
      }

      if (this.extend != null) {
         this.extend.destroy();
      }

      this.platform = null;
      this.host = null;
      this.extend = null;
      this.vmHost = null;
      ScriptStack.clearAll();
      Animation2.releaseAll();
      Composite.clearAll();
      Module.disposeAll();
      Music.clearAll();
      ParticleEmitter.freeAllMemory();
      DataTable.releaseBuffers();
      Terrain.freeBuffers();
      Record.freeAll();
      GsVM.releaseBuffers();
      Skeleton.releaseAll();
      GsImage.clearPending();
      Music.clearAll();
      MeshData.clearPending();
      MatrixCache.clearAll();
      VideoMemory.evictAll();
      VideoMemory.destroy();
      frameCount = 1;
      GsMMC.setAvailableMemory(10485759 - GsMMC.getReserveMemory());
   }

   @Override
   public synchronized void end() {
      this.lastUpdateMillis = System.currentTimeMillis();
      if (this.platform.isReady()) {
         Music.setMuted(true);
      } else {
         Music.pauseAll();
      }

      TextureSlots.resetSlots();
   }

   public final void readGlExtensions(GlRenderer gl) {
      // Sets each flag when the string returned by gl.getString contains either of the two named
      // extensions.
      String extensions = gl.getString(7939);
      packedDepthStencil = extensions.contains("GL_OES_packed_depth_stencil") || extensions.contains("GL_EXT_packed_depth_stencil");
      depthTexture = extensions.contains("GL_OES_depth_texture") || extensions.contains("GL_ARB_depth_texture");
   }

   /**
    * A resolution change drops cached image spaces and skips one draw through pendingRedraws = 2.
    */
   public final void checkResolution() {
      int value = EngineConfig.readInt("Resolution");
      if (value != resolution) {
         ImageSpace.clearAll();
         resolution = value;
         this.pendingRedraws = 2;
      }

   }

   public int getConnectionStatus() {
      return this.connection != null? this.connection.getStatus():-1;
   }

   public void checkOs() {
      // Once osDefault is true it is never cleared here, and begin() stays idle afterwards.
      if (EngineConfig.readInt("OS") == 0) {
         this.osDefault = true;
      }

      this.host.reset();
   }

   public AdaHost getPlatform() {
      return this.platform;
   }

   public byte[] getHttpContent() {
      return this.http.getContent();
   }

   public Extend getExtend() {
      return this.extend;
   }

   public int getFrameInterval() {
      int[] runInfo = this.host.getRunInfo();
      int first = runInfo[0];
      int second = runInfo[1];
      // Example: run info values 20 and 40 give 1000 / 40 = 25. It returns 0 when both values are
      // 0 or below, which avoids a division by zero.
      return first <= 0 && second <= 0? 0:1000 / Math.max(first, second);
   }

   public int getTimingUpdate() {
      return this.frameTimings[0];
   }

   public int getTimingDraw() {
      return this.frameTimings[1];
   }

   public int getTimingNetwork() {
      return this.frameTimings[2];
   }

   public int getHttpContentSize() {
      return this.http.getCSize();
   }

   public int getHttpReceivedSize() {
      return this.http.getRSize();
   }

   public int getHttpState() {
      return this.http.getState();
   }

   public void setRemainingUpdates(int count) {
      // Only ever raises the counter, so a caller cannot shorten an earlier, longer wait.
      this.remainingUpdates = Math.max(this.remainingUpdates, count);
   }

   @Override
   public void moveTo(int pointerId, float x, float y) {
      if (this.renderEnabled) {
         TextureSlots.pushSlot(pointerId, (int)x, (int)y, 2);
      }
   }

   @Override
   public synchronized void begin() {
      // Update callback. It does nothing while osDefault is set or RenderState reports resources
      // as uploaded.
      if (!this.osDefault && !RenderState.isResourceUploaded()) {
         int[] screenSize = this.host.getScreenSize();
         // The first setup waits until the host reports a non-zero width and height, then loads
         // shader sources and default image spaces once.
         if (!this.screenReady) {
            int width = screenSize[0];
            if (width == 0) {
               return;
            }

            int height = screenSize[1];
            if (height == 0) {
               return;
            }

            this.screenReady = true;
            this.configureScreen(width, height);
            ShaderDrawer.initAttribNames();
            // Table 1 (0001.te) lists the shaders that the devices register.
            ShaderManager.loadShaderSources(1);
            ImageSpace.initDefaults();
         } else {
            int lastWidth = screenInfo[2];
            int width = screenSize[0];
            // A size change reconfigures the screen, flags SwitchScreen for the scripts, rebuilds
            // image spaces and adds two more skipped draws.
            if (lastWidth != width || screenInfo[3] != screenSize[1]) {
               this.configureScreen(width, screenSize[1]);
               EngineConfig.setBool("SwitchScreen", true);
               System.out.println("SwitchScreen:" + "w=" + screenSize[0] + "," + "h=" + screenSize[1] + "," + "flag:" + EngineConfig.readBool("SwitchScreen"));
               ImageSpace.clearAll();
               ImageSpace.initDefaults();
               this.pendingRedraws += 2;
            }
         }
         // Full reset: clears script stacks and non-persistent globals, frees every pool, reruns
         // config.cs, pushes the start script, and closes any HTTP or socket connection.
         if (this.initPending) {
            ScriptStack.releaseAll();
            RenderState.setLightTable(5, 2, 1);
            HashMap.Iterator keys = GsVM.globals.keys();
            // Names are gathered first and removed after the walk, so the globals map is not
            // changed while its keys are being iterated.
            ObjVector removable = new ObjVector();
            // 变量名首字符大于 'Z' 的全局变量会被清除
            while (keys.hasNext()) {
               String name = (String)keys.next();
               if (name.charAt(0) > 90) {
                  removable.append(name);
               }
            }

            for (int i = 0; i < removable.size(); ++i) {
               GsVM.removeVar((String)removable.get(i));
            }

            advanceFrame();
            Animation2.releaseAll();
            Composite.clearAll();
            Module.disposeAll();
            Music.clearAll();
            ParticleEmitter.freeAllMemory();
            DataTable.releaseBuffers();
            Terrain.freeBuffers();
            Record.freeAll();
            GsVM.releaseBuffers();
            Skeleton.releaseAll();
            GsImage.clearPending();
            Music.clearAll();
            MeshData.clearPending();
            VideoMemory.evictAll();
            this.runScript("config.cs");
            ScriptStack.pushStart(this);
            if (this.http != null) {
               this.http.close();
               this.http = null;
            }

            if (this.connection != null) {
               this.connection.close();
               this.connection = null;
            }

            this.initPending = false;
         } else {
            // Normal update: it flushes pending loads and advances input slots before running one
            // script update inside an acquired batch.
            Toolkit.checkDownload();
            Animation2.flushPending();
            Composite.flushPending();
            GsImage.flushPending();
            Music.updatePending();
            MeshData.flushPending();
            Skeleton.processPending();
            TextureSlots.advanceSlots();
            BitmapFont.initGlyphWidths();
            LightSource.releaseSlots();
            Button2.updateTouch();
            Music.reset();

            try {
               RenderState.acquireBatch();
               advanceFrame();
               this.checkResolution();
               ScriptStack.update();
               this.checkQuality();
               // Example: after flush() sets the counter to 2, the first update releases its batch
               // (1) and the second flushes (0).
               --this.remainingUpdates;
               if (this.remainingUpdates > 0) {
                  RenderState.releaseBatch();
               } else {
                  RenderState.flushBatches();
               }
            } catch (Exception e) {
               System.out.println();
               e.printStackTrace(System.out);
               // Wraps the Java stack trace and the VM error trace into one EngineException
               // message.
               String message = String.format("ex:%s%s%s", stackTraceToString(e), System.getProperty("line.separator"), GsVM.buildErrorTrace());
               throw new EngineException(message);
            }
         }
      }

   }

   public final void checkQuality() {
      // Stores the new quality even when it is unchanged, then reloads EngineConfig. This is how
      // the EngineConfig fields are refreshed on every update.
      int value = EngineConfig.readInt("Quality");
      if (value != quality) {
         ImageSpace.clearAll();
         this.pendingRedraws = 2;
      }

      quality = value;
      EngineConfig.reload();
   }

   public boolean hasFile(String fileName) {
      return this.host.hasConfig(fileName);
   }

   public void setRenderEnabled(boolean enabled) {
      this.renderEnabled = enabled;
      TextureSlots.resetSlots();
   }

   public final void drawDebugOverlay(GlRenderer gl) {
      // Drawn only when the Debug variable is set and a shader context exists. It prints memory,
      // VM step count, frame timing, VM counts, draw statistics and the object count in rows.
      if (EngineConfig.debug) {
         if (ShaderManager.getContext() != null) {
            gl.setOrtho(1.0F, -1.0F);
            gl.setBlendMode(1);
            gl.setDepthMode(0);
            gl.setColor(RenderState.whiteColor);
            BitmapFont font = BitmapFont.getFont(0);
            if (font == null) {
               return;
            }

            // Example: a canvas size of 36 gives a scale of 0.5 and a lineHeight of 36 scaled
            // units, so each row is 18 pixels tall. A translation by lineHeight * 2 leaves a blank
            // row between groups.
            float fontScale = 18.0F / (float)font.getCanvasSize();
            float lineHeight = 18.0F / fontScale;
            gl.pushMatrix();
            gl.scaleViewModel(fontScale, fontScale, 1.0F);
            gl.translateViewModel(4.0F, 4.0F, 0.0F);
            int[] drawStats = GlRenderer.drawStats;
            int firstStat = drawStats[0];
            int secondStat = drawStats[1];
            int textureBinds = ShaderDrawer.textureBindCount;
            int programSwitches = ShaderDrawer.programSwitchCount;
            this.drawNumber(gl, VideoMemory.freeBytes());
            ShaderManager.setUseSoftware(true);
            gl.translateViewModel(0.0F, lineHeight, 0.0F);
            this.drawNumber(gl, GsMMC.getFreeMemory());
            gl.translateViewModel(0.0F, lineHeight * 2.0F, 0.0F);
            this.drawNumber(gl, GsVM.getLastStepCount());
            int[] runInfo = this.host.getRunInfo();
            int firstRun = runInfo[0];
            int secondRun = runInfo[1];
            gl.translateViewModel(0.0F, lineHeight, 0.0F);
            if (firstRun > 0 || secondRun > 0) {
               this.drawNumber(gl, 1000 / Math.max(firstRun, secondRun));
            }

            gl.translateViewModel(0.0F, lineHeight, 0.0F);
            this.drawNumber(gl, runInfo[0]);
            gl.translateViewModel(0.0F, lineHeight, 0.0F);
            this.drawNumber(gl, runInfo[1]);
            gl.translateViewModel(0.0F, lineHeight * 2.0F, 0.0F);
            this.drawNumber(gl, ScriptStack.countVms());
            gl.translateViewModel(0.0F, lineHeight, 0.0F);
            int[] counts = ScriptStack.getCounts();
            this.drawNumber(gl, counts[0]);
            gl.translateViewModel(0.0F, lineHeight, 0.0F);
            this.drawNumber(gl, counts[1]);
            gl.translateViewModel(0.0F, lineHeight * 2.0F, 0.0F);
            this.drawNumber(gl, secondStat);
            gl.translateViewModel(0.0F, lineHeight, 0.0F);
            this.drawNumber(gl, firstStat);
            gl.translateViewModel(0.0F, lineHeight, 0.0F);
            this.drawNumber(gl, textureBinds);
            gl.translateViewModel(0.0F, lineHeight, 0.0F);
            this.drawNumber(gl, programSwitches);
            gl.translateViewModel(0.0F, lineHeight * 2.0F, 0.0F);
            // The post-increment makes the check pass on values 0 through 5, so the object count
            // is sampled and ScriptObj.count reset once every six overlay draws.
            if (this.statCounter++ >= 5) {
               this.objectCount = ScriptObj.count;
               ScriptObj.count = 0;
               this.statCounter = 0;
            }

            this.drawNumber(gl, this.objectCount);
            // The draw counters are zeroed after being shown, so each overlay reports one frame's
            // worth of activity.
            ShaderDrawer.textureBindCount = 0;
            ShaderDrawer.programSwitchCount = 0;
            GlRenderer.drawStats[0] = 0;
            GlRenderer.drawStats[1] = 0;
            gl.popMatrix();
            ShaderManager.setUseSoftware(false);
         }
      }
   }

   public final void configureScreen(int realWidth, int realHeight) {
      // Fits the design screen into the real surface. It sets scale, offsetX and offsetY, and
      // writes RealScreenW/H and ScreenW/H back to the VM.
      float maxWidth = (float)EngineConfig.readInt("MaxScreenW");
      float maxHeight = (float)EngineConfig.readInt("MaxScreenH");
      float screenWidth = (float)EngineConfig.readInt("MinScreenW");
      float screenHeight = (float)EngineConfig.readInt("MinScreenH");
      // Without a usable max size, both min and max collapse to the real size, giving scale 1 and
      // no offsets.
      if (maxWidth < 1.0F || maxHeight < 1.0F) {
         maxWidth = (float)realWidth;
         maxHeight = (float)realHeight;
         screenWidth = maxWidth;
         screenHeight = maxHeight;
      }

      float width = (float)realWidth;
      float height = (float)realHeight;
      float aspect = width / height;
      float minAspect = screenWidth / screenHeight;
      EngineConfig.setInt("RealScreenW", realWidth);
      EngineConfig.setInt("RealScreenH", realHeight);
      // Taller or equal aspect: width decides the scale, and any height beyond maxHeight becomes a
      // vertical offset.
      if (aspect <= minAspect) {
         scale = width / screenWidth;
         float fitted = height / scale;
         if (fitted > maxHeight) {
            offsetY = (height - width / Math.max(aspect, screenWidth / maxHeight)) / 2.0F;
         } else {
            offsetY = 0.0F;
            maxHeight = fitted;
         }

         offsetX = 0.0F;
         scaleRatio = maxHeight / screenHeight;
         screenHeight = maxHeight;
      } else {
         // Example: real 1920x1080, min 960x640, max 1136x640 gives scale 1.6875 and fitted width
         // 1137.78, which is above 1136. offsetX is then (1920 - 1080 * 1.775) / 2 = 1.5 and
         // ScreenW is 1136.
         scale = height / screenHeight;
         float fitted = width / scale;
         if (fitted > maxWidth) {
            offsetX = (width - height * Math.min(aspect, maxWidth / screenHeight)) / 2.0F;
         } else {
            offsetX = 0.0F;
            maxWidth = fitted;
         }

         offsetY = 0.0F;
         scaleRatio = 1.0F;
         screenWidth = maxWidth;
      }

      // The border from MaxScreenRatio trims the long side. For width it is removed on both sides,
      // hence the factor 2 divided by scale.
      if (screenWidth > screenHeight) {
         float border = this.computeScreenRatio(screenWidth, screenHeight);
         offsetX += border;
         screenWidth -= border * 2.0F / scale;
      } else {
         float border = this.computeScreenRatio(screenHeight, screenWidth);
         offsetY += border;
         screenHeight -= border / scale;
      }

      EngineConfig.setInt("ScreenW", (int)screenWidth);
      EngineConfig.setInt("ScreenH", (int)screenHeight);
      screenInfo[2] = realWidth;
      screenInfo[3] = realHeight;
      screenInfo[0] = 0;
      screenInfo[1] = 0;
   }

   public final void saveScreenshot(GlRenderer gl) {
      // Each row of width * 4 bytes passes through this 16384-byte buffer, so a row fits only
      // while width is at most 4096.
      ByteBuffer buffer = Toolkit.getNativeBuffer(16384);
      int width = EngineConfig.realWidth;
      int height = EngineConfig.realHeight;
      byte[] pixels = new byte[width * height * 4];
      // 逐行读取像素，并上下翻转
      for (int row = 0; row < height; ++row) {
         // GL rows start at the bottom, so reading row height - row - 1 stores the image top-down.
         gl.readPixels(0, height - row - 1, width, 1, 6408, 5121, buffer);
         buffer.get(pixels, row * width * 4, width * 4);
         ((Buffer)buffer).clear();
      }

      this.platform.uploadTexture(this.pendingSnapshotPath, width, height, pixels);
   }

   public void openHttp(String url) {
      // Any previous request is closed before it is replaced.
      if (this.http != null) {
         this.http.close();
      }

      this.http = new AdaHTTP(url);
   }

   @Override
   public void drawGlyph(int pointerId, float x, float y) {
      if (this.renderEnabled) {
         TextureSlots.pushSlot(pointerId, (int)x, (int)y, 1);
      }
   }

   @Override
   public void setState(int code) {
      if (this.renderEnabled) {
         TextureSlots.setFlag(code, false);
      }
   }

   @Override
   public synchronized void flush() {
      if (this.platform.isReady()) {
         Music.setMuted(false);
      } else {
         Music.resumeCurrent();
      }

      TextureSlots.resetSlots();
      this.remainingUpdates = 2;
   }

   public String readPlatformString(String key) {
      return (String)this.host.getConfig(key);
   }

   public final float computeScreenRatio(float longSide, float shortSide) {
      // MaxScreenRatio is read as pairs of threshold and border. Each pair whose threshold is at
      // most longSide / shortSide overwrites the result, so the last matching pair wins, and with
      // no match the result is 0.
      ScriptObj ratios = EngineConfig.getObject("MaxScreenRatio");
      float ratio = longSide / shortSide;
      float result = 0.0F;

      for (int i = 0; i < ratios.getAry().size(); i += 2) {
         if (ratio >= ratios.getAVal(i).getDec()) {
            result = ratios.getAVal(i + 1).getNum();
         }
      }

      return result;
   }

   public static String stackTraceToString(Exception e) {
      // Returns an empty string for null or when printing the trace fails.
      if(e == null) {
         return "";
      }

      Writer writer = null;
      PrintWriter pw = null;
      try {
         writer = new StringWriter();
         pw = new PrintWriter(writer);
         e.printStackTrace(pw);
         return writer.toString();
      } catch (Exception e1) {
         return "";
      } finally {
         try {
            if (writer != null) {
               writer.close();
            }
            if (pw != null) {
               pw.close();
            }
         } catch (IOException e2) {
         }
      }
   }

   public final void updateShader(GlRenderer gl) {
      // Rebuilds the shader device only when quality has changed: quality 0 selects
      // FlowlightShader and any other value selects OutlineShader. Two more updates then release
      // their batch before flushing resumes.
      if (ShaderManager.getActiveShader() != quality) {
         ShaderManager.releaseAll(gl);
         ShaderManager.setShaderDevice(quality==0?new FlowlightShader():new OutlineShader());
         this.setRemainingUpdates(2);
         ShaderManager.setActiveShader(quality);
      }

   }

   @Override
   public boolean isReady() {
      // Whether the Renderer is ready depends only on RenderState handing over a pending batch.
      return RenderState.takePendingBatch();
   }

   @Override
   public void drawAt(int pointerId, float x, float y) {
      if (this.renderEnabled) {
         TextureSlots.pushSlot(pointerId, (int)x, (int)y, 0);
      }
   }

   @Override
   public void setMode(int code) {
      if (this.renderEnabled) {
         TextureSlots.setFlag(code, true);
      }
   }

   @Override
   public void setColor(float first, float second, float third) {
      // Each value is stored multiplied by 10 and truncated, so 1.25 becomes 12.
      this.frameTimings[0] = (int)(10.0F * first);
      this.frameTimings[1] = (int)(10.0F * second);
      this.frameTimings[2] = (int)(10.0F * third);
   }

   public final void drawNumber(GlRenderer gl, int value) {
      BitmapFont.getFont(0).drawText(gl, null, value, 1, 0, false, 1, 0);
   }

   public void setHttpTimeout(int seconds) {
      AdaHTTP.timeout = seconds;
   }

   public void setSnapshotPath(String path) {
      this.pendingSnapshotPath = path;
   }

   public void connect(String address, int first, int second, int third) {
      if (this.connection != null) {
         this.closeConnection();
      }

      this.connection = new SocketClient(address, first, second, third);
   }

   public boolean sendRequest(int type, ScriptObj data) {
      // With no connection, the request counts as sent.
      return this.connection == null?true:this.connection.send(type, data);
   }

   public void readResponse(ScriptObj target) {
      if (this.connection == null) {
         // With no connection, the target receives an empty string.
         target.setStr("");
      } else {
         this.connection.receive(target);
      }

   }

   public void setHttpRequest(String name, boolean value) {
      if (this.http != null) {
         this.http.setRequest(name, value);
      }

   }

   public void setHttpRequestFromFile(String name, String path) {
      if (this.http == null) {
         return;
      }

      // Reads as many bytes as available() reports. On any exception the request gets an empty
      // byte array instead.
      try {
         InputStream input = AdaIO.getFileContent(path);
         int available = input.available();
         byte[] content = new byte[available];
         input.read(content, 0, available);
         input.close();
         this.http.setRequest(name, content);
      } catch (Exception e) {
         this.http.setRequest(name, new byte[0]);
      }
   }
}
