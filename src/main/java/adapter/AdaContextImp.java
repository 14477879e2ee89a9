/*
 * Turns a SurfaceView into an OpenGL ES 2 drawing target whose EGL state and frames are driven by
 * the thread that calls renderFrame and renderLoop, and routes input to the Renderer engine. The
 * holder's create, destroy and change callbacks do not touch EGL themselves: waitSurfaceEvent
 * posts an event code into pendingSurfaceEvent and blocks on surfaceEventLock until renderFrame
 * handles it and notifies. renderFrame draws only while surfaceReady (set by change, cleared by
 * destroy) and renderActive (set by resume, cleared by pause) are both true. updateLock keeps
 * engine.begin from overlapping the engine.setTexture call made before EGL teardown. Touch,
 * accelerometer and queueSurfaceEvent inputs are forwarded to the engine, and release tears
 * everything down.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class AdaContextImp extends SurfaceView implements SurfaceHolder.Callback, AdaEnvironment {
	/**
	 * Guards the pendingSurfaceEvent handoff between waitSurfaceEvent and renderFrame and carries
	 * its wait/notify.
	 */
	public static final Object surfaceEventLock = new Object();
	public static final Object updateLock = new Object();
	/**
	 * Held around engine.setFont in renderFrame and handed out through getPaintLocker.
	 */
	public static final Object paintLock = new Object();

	public SensorEventListener sensorListener = null;
	public SensorManager sensorManager = null;
	public Sensor mSensor = null;

	public AdaApplicationImp app;
	public Renderer engine;
	/**
	 * Cleared only by release; destroySurface uses it to choose the full teardown over the
	 * x86-only one.
	 */
	public volatile boolean alive = true;

	public GlRenderer viewport;

	public SurfaceHolder holder;

	public volatile boolean surfaceReady;
	public volatile boolean renderActive;

	public int[] screenSize = new int[2];
	/**
	 * Reused array that getRunInfo fills with update, render and idle times in milliseconds.
	 */
	public int[] runInfo = new int[3];

	public static String[] abiCache;

	/**
	 * Event code for renderFrame: 0 none, 1 surface created, 2 surface destroyed, 3 surface
	 * changed.
	 */
	public int pendingSurfaceEvent;

	public int updateTime;
	public int renderTime;
	public int idleTime;
	public volatile int surfaceWidth;
	public volatile int surfaceHeight;

	public EglHelper eglHelper;
	public volatile long lastRenderTime = 0;

	/**
	 * Set to -1 after a frame is drawn; the first idle renderFrame call then sets it to 0 without
	 * sleeping, and later idle calls sleep 1 ms each.
	 */
	public int frameState = -1;

	public Handler eventHandler;
	/**
	 * Type and time of the last queueSurfaceEvent call with flash set, read by later calls without
	 * flash.
	 */
	public long lastEventType = 0;
	public long lastEventTime = 0;
	public Point sizePoint = new Point(0,0);

	public AdaContextImp(AdaApplicationImp app) {
		super(app);
		Renderer engine = app.createEngineAdapter(this);

		this.app = app;
		this.engine = engine;
		this.holder = getHolder();

		// Registers this view for create, change and destroy callbacks, which all funnel into
		// waitSurfaceEvent.
		this.holder.addCallback(this);
		setFocusableInTouchMode(true);
		setFocusable(true);
	}

	public static AdaApplicationImp getApp(AdaContextImp engine) {
		return engine.app;
	}

	public static Renderer getEngine(AdaContextImp engine) {
		return engine.engine;
	}

	public static boolean hasX86Abi() {
		for (String abi : getSupportedAbis()) {
			if ("x86".equalsIgnoreCase(abi) || "x86_64".equalsIgnoreCase(abi)) {
				return true;
			}
		}
		return false;
	}

	public static Object getPaintLocker() {
		return paintLock;
	}

	/**
	 * The ABI list is read once from Build.SUPPORTED_ABIS and then kept in the static abiCache.
	 */
	private static String[] getSupportedAbis() {
		if (abiCache == null) {
			abiCache = Build.SUPPORTED_ABIS;
		}
		return abiCache;
	}

	public static Object getUpdateLock() {
		return updateLock;
	}

	/**
	 * Stops the engine first, then the accelerometer listener, holder callbacks and EGL, and
	 * finally drops app, after which methods that dereference app or engine must not be called.
	 */
	public void release() {
		this.alive = false;

		if (this.engine != null) {
			this.engine.destroy();
			this.engine = null;
		}

		if (sensorManager != null) {
			sensorManager.unregisterListener(this.sensorListener);
			mSensor = null;
			sensorListener = null;
			sensorManager = null;
		}
		this.eventHandler = null;

		try {
			if (this.holder != null) {
				this.holder.removeCallback(this);
				this.holder = null;
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		this.viewport = null;
		if (this.eglHelper != null) {
			this.eglHelper.release();
			this.eglHelper = null;
		}
		app = null;
	}

	/**
	 * Hands the viewport to engine.setTexture under updateLock before releasing EGL, unhooks the
	 * holder and drops the EglHelper so the next createSurface builds a fresh one.
	 */
	public void destroyEgl() {
		System.out.println("destroyEGL");

		// Held under updateLock so the viewport is not released while engine.begin runs.
		synchronized (getUpdateLock()) {
			if (this.engine != null) {
				this.engine.setTexture(this.viewport);
			}
		}

		try {
			if (this.holder != null) {
				this.holder.removeCallback(this);
				this.holder = null;
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		this.viewport = null;
		if (this.eglHelper != null) {
			this.eglHelper.release();
			this.eglHelper = null;
		}
	}

	public void pause() {
		this.engine.end();
		this.renderActive = false;
	}

	/**
	 * Reuses the existing GlRenderer with the new size, or creates one on the first change after
	 * EGL setup, so applySurfaceChange must follow createSurface.
	 */
	public final void applySurfaceChange() {
		System.out.println("onSurfaceChanged:w=" + this.surfaceWidth + ",h=" + this.surfaceHeight);

		GlRenderer viewport = this.viewport;
		if (viewport != null) {
			viewport.setViewport(surfaceWidth, surfaceHeight);
		} else {
			this.viewport = new GlRenderer(this.surfaceWidth, this.surfaceHeight);
		}
	}

	/**
	 * Returns the same array on every call, so callers see it overwritten by the next call.
	 */
	@Override
	public int[] getRunInfo() {
		this.runInfo[0] = this.updateTime;
		this.runInfo[1] = this.renderTime;
		this.runInfo[2] = this.idleTime;
		return this.runInfo;
	}

	@Override
	public int[] getScreenSize() {
		this.screenSize[0] = this.surfaceWidth;
		this.screenSize[1] = this.surfaceHeight;
		return this.screenSize;
	}

	@Override
	public Object getConfig(String key) {
		return null;
	}

	/**
	 * Runs on the thread that calls renderFrame for event 1, since the EGL context becomes current
	 * on whichever thread calls bindWindow.
	 */
	public final void createSurface() {
		System.out.println("onSurfaceCreated:" + Thread.currentThread().getId());

		// The EglHelper is created once (ES2, window surface, 8-bit stencil, 24-bit depth) and
		// kept across surface recreations unless destroyEgl or destroySurface dropped it.
		if (this.eglHelper == null) {
			int[] eglAttribs = new int[]{
					EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
					EGL10.EGL_STENCIL_SIZE, 8,
					EGL10.EGL_DEPTH_SIZE, 24,
					EGL10.EGL_NONE
			};

			this.eglHelper = new EglHelper(eglAttribs);
		}
		this.eglHelper.bindWindow(this.holder);
		// These GL calls need the context made current by bindWindow just above, so they cannot
		// move before it.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glEnable(GLES20.GL_DITHER);
	}

	/**
	 * While alive, only x86 devices give up the viewport and EGL here, and other devices keep them
	 * for the next createSurface; after release it unhooks the holder and releases EGL while
	 * keeping the EglHelper object, whose release nulls its handles.
	 */
	public final void destroySurface() {
		System.out.println("onSurfaceDestroyed id: " + Thread.currentThread().getId());
		if (this.alive) {
			if (hasX86Abi()) {
				// while still alive, EGL is only torn down here on x86
				synchronized (getUpdateLock()) {
					if (this.engine != null) {
						this.engine.setTexture(this.viewport);
					}
				}

				this.viewport = null;
				if (this.eglHelper != null) {
					this.eglHelper.release();
					this.eglHelper = null;
				}
			}

			return;
		}

		try {
			if (this.holder != null) {
				this.holder.removeCallback(this);
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		System.out.println("onSurfaceDestroyed destroyEGL");

		synchronized (getUpdateLock()) {
			if (this.engine != null) {
				this.engine.setTexture(this.viewport);
			}
		}

		this.viewport = null;
		if (this.eglHelper != null) {
			this.eglHelper.release();
		}
	}

	public void renderFrame() {
		// Applies any surface event first, then clears it and notifies under surfaceEventLock,
		// which unblocks the thread waiting in waitSurfaceEvent.
		int surfaceEvent = this.pendingSurfaceEvent;
		if (surfaceEvent > 0) {
			switch (surfaceEvent) {
				case 1:
					createSurface();
					break;
				case 2:
					destroySurface();
					this.surfaceReady = false;
					break;
				case 3:
					applySurfaceChange();
					this.surfaceReady = true;
					break;
			}
			synchronized (surfaceEventLock) {
				this.pendingSurfaceEvent = 0;
				surfaceEventLock.notify();
			}
		}

		long start = System.currentTimeMillis();
		if (this.surfaceReady && this.renderActive) {
			// A frame is drawn only when engine.isReady returns true; otherwise this call does
			// nothing further.
			boolean dirty = this.engine.isReady();
			if (dirty) {
				synchronized (getPaintLocker()) {
					this.engine.setFont(this.viewport);
				}
				this.viewport.flush();
				// renderTime covers engine.setFont and viewport.flush but not the buffer swap.
				this.renderTime = (int) (System.currentTimeMillis() - start);
				this.eglHelper.swapBuffers();
				this.lastRenderTime = System.currentTimeMillis();
				frameState = -1;
			}
		} else if (frameState < 0) {
			frameState = 0;
		} else {
			sleepMillis(1L);
		}
	}

	/**
	 * Sleeps in 1 ms steps until the deadline; a zero or negative duration returns at once, and an
	 * interrupt ends the wait silently.
	 */
	public final void sleepMillis(long millis) {
		try {
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end) {
				Thread.sleep(1L);
			}
		} catch (Exception e) {
		}
	}

	public void resume() {
		this.engine.flush();
		this.renderActive = true;
	}

	/**
	 * Paces engine.begin to engine.getCount() calls per second; for a count of 60, 1000/60 gives
	 * 16 ms in integer math, so a 5 ms update is followed by about 11 ms of sleep, and an update
	 * slower than 16 ms sleeps not at all.
	 */
	public void renderLoop() {
		long updateStart = System.currentTimeMillis();
		double targetTime = updateStart + 1000 / this.engine.getCount();

		synchronized (getUpdateLock()) {
			this.engine.begin();
		}
		long updateEnd = System.currentTimeMillis();
		this.updateTime = (int) (updateEnd - updateStart);
		sleepMillis((long) targetTime - updateEnd);
	}

	/**
	 * Takes the size from sizePoint after WindowUtils.setScreenSize has been passed it, then
	 * blocks until renderFrame applies event 3.
	 */
	public void onSurfaceChanged(int width, int height) {
		sizePoint.set(width, height);
		WindowUtils.setScreenSize(this.getContext(), sizePoint);
		if (this.surfaceWidth != sizePoint.x || this.surfaceHeight != sizePoint.y) {
			this.surfaceWidth = sizePoint.x;
			this.surfaceHeight = sizePoint.y;
		}

		waitSurfaceEvent(3);
	}

	/**
	 * Action codes are MotionEvent's: 0 down and 5 pointer down go to drawGlyph, 1 up and 6
	 * pointer up go to drawAt, and 2 move reports every active pointer to moveTo.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		int action = evt.getActionMasked();
		int index;
		switch (action) {
			case 1:
			case 6:
				index = evt.getActionIndex();
				if (this.engine != null) {
					this.engine.drawAt(evt.getPointerId(index), evt.getX(index), evt.getY(index));
				}
				break;
			case 2: // MotionEvent.ACTION_MOVE
				index = evt.getPointerCount();
				for (int i = 0; i < index; i++) {
					if(this.engine!=null)	this.engine.moveTo(evt.getPointerId(i), evt.getX(i), evt.getY(i));
				}
				break;
			case 0:
				index = evt.getActionIndex();
				if (this.engine != null) {
					this.engine.drawGlyph(evt.getPointerId(index), evt.getX(index), evt.getY(index));
				}
				break;
			// No break, so this falls into cases 3 (cancel) and 4 (outside), which do nothing.
			case 5:
				index = evt.getActionIndex();
				if (this.engine != null) {
					this.engine.drawGlyph(evt.getPointerId(index), evt.getX(index), evt.getY(index));
				}
			case 3:
			case 4:
		}
		// Returning true keeps the whole gesture, and any later pointers, coming to this view.
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The holder's size is used only when none has been recorded yet; after that, the size
		// from onSurfaceChanged is kept.
		if (this.surfaceWidth == 0 && this.surfaceHeight == 0) {
			sizePoint.set(width, height);
			WindowUtils.setScreenSize(this.getContext(), sizePoint);
			if (this.surfaceWidth != sizePoint.x || this.surfaceHeight != sizePoint.y) {
				this.surfaceWidth = sizePoint.x;
				this.surfaceHeight = sizePoint.y;
			}
		}
		waitSurfaceEvent(3);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		waitSurfaceEvent(1);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		waitSurfaceEvent(2);
	}

	/**
	 * With flash set, records type and time and calls engine.setMode; without it, a setState for
	 * the same type within 2 ms of that record is posted 50 ms later, so a flash at t=1000 and a
	 * matching call at t=1001 reach setState at about t=1051.
	 */
	public void queueSurfaceEvent(int type, boolean flash) {
		long curTime = System.currentTimeMillis();
		if (!flash) {
			//处理过快的连续点击问题
			if (curTime - this.lastEventTime < 2 && type == lastEventType) {
				if (eventHandler == null) {
					// Built on first use with the calling thread's Looper, so that thread must
					// have one.
					eventHandler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							if(getEngine(AdaContextImp.this) != null) {
								getEngine(AdaContextImp.this).setState(msg.arg1);
							}
							return true;
						}
					});
				}
				eventHandler.sendMessageDelayed(eventHandler.obtainMessage(0, type, 0), 50);
			} else {
				if (this.engine != null) {
				    this.engine.setState(type);
				}
			}
		} else {
			lastEventType = type;
			lastEventTime = curTime;

			if (this.engine != null) {
				this.engine.setMode(type);
			}
		}
	}

	/**
	 * Forwards the accelerometer's x, y and z to engine.setColor at SENSOR_DELAY_GAME until
	 * release unregisters the listener.
	 */
	public void registerSensor() {
		this.sensorManager = (SensorManager) this.app.getSystemService(Context.SENSOR_SERVICE);
		this.mSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		this.sensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				if (getEngine(AdaContextImp.this) != null) {
					getEngine(AdaContextImp.this).setColor(event.values[0], event.values[1], event.values[2]);
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		this.sensorManager.registerListener(this.sensorListener, this.mSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Opens name as a URI through an ACTION_VIEW activity and returns true whatever the result.
	 */
	@Override
	public boolean hasConfig(String name) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(name));
		this.app.startActivity(intent);
		return true;
	}

	/**
	 * Blocks the calling holder callback until renderFrame has processed this event, so the render
	 * side must be running or the caller hangs.
	 */
	public final void waitSurfaceEvent(int type) {
		System.out.println("waitSurfaceEvent: " + type + ",id: " + Thread.currentThread().getId());
		try {
			if(app != null) {
				System.out.println("waitSurfaceEvent1>>>>" + app.isStopped());
			} else {
				System.out.println("waitSurfaceEvent1 null");
			}

			// Every event, destroy (2) included, resumes a stopped app so the render thread can answer the wait.
			boolean wasStopped = app != null && app.isStopped();
			if (wasStopped) {    //1 创建surface成功;2 destroy;3 surfaceChange
				app.resumeThreads(1);//防止surface当前不可见时，线程状态未启动导致释放锁失败
			}

			if(app != null) {
				System.out.println("waitSurfaceEvent2>>>>" + app.isStopped());
			} else {
				System.out.println("waitSurfaceEvent2 null");
			}

			// Setting the event and waiting under the same lock means renderFrame cannot clear it
			// and notify before this thread is waiting.
			synchronized (surfaceEventLock) {
				this.pendingSurfaceEvent = type;
				surfaceEventLock.wait();
			}//其他位置勿加对updateLock锁，易造成死锁（surfaceDestroyed 中等待，需即时消亡，surfaceCreated申请updateLock锁，造成当前surface destroy前创建）
			// After a destroy the stopped app's loops park again until onRestart wakes them.
			if (wasStopped && type == 2) {
				app.stopped = true;
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	@Override
	public void reset() {
		// The exit dialog is posted to the UI thread because reset may be called from another
		// thread.
		this.app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdaContextImp.getApp(AdaContextImp.this).showExitDialog();
			}
		});
	}

	/**
	 * Holds one EGL display, config and context, and swaps the window surface as the view's
	 * surface is recreated.
	 */
	public static class EglHelper {
		public EGLSurface surface;
		public EGL10 egl;
		public EGLDisplay display;
		public EGLConfig config;
		public EGLContext context;

		public EglHelper(int[] attrs) {
			this.egl = (EGL10) EGLContext.getEGL();
			this.display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

			int[] version = new int[2];
			this.egl.eglInitialize(this.display, version);

			EGLConfig[] eglConfigs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			// Only the first config matching the attributes is requested and used.
			this.egl.eglChooseConfig(this.display, attrs, eglConfigs, 1, numConfigs);
			this.config = eglConfigs[0];

			int[] attrList = new int[]{
					EGL14.EGL_CONTEXT_CLIENT_VERSION,
					2,
					EGL10.EGL_NONE
			};
			this.context = this.egl.eglCreateContext(this.display, this.config, EGL10.EGL_NO_CONTEXT, attrList);
		}

		/**
		 * Unbinds and destroys any previous window surface before creating one on the new holder,
		 * then makes it and the context current on the calling thread.
		 */
		public GL bindWindow(SurfaceHolder holder) {
			if (this.surface != null) {
				this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				this.egl.eglDestroySurface(this.display, this.surface);
			}
			this.surface = this.egl.eglCreateWindowSurface(this.display, this.config, holder, null);
			this.egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context);
			return this.context.getGL();
		}

		public void swapBuffers() {
			if (this.surface != null && this.display != null) {
				this.egl.eglSwapBuffers(this.display, this.surface);
			}
		}

		/**
		 * Unbinds and frees the surface, then the context, then the display, nulling each so
		 * repeated calls skip what is already freed.
		 */
		public void release() {
			if (this.surface != null) {
				this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				this.egl.eglDestroySurface(this.display, this.surface);
				this.surface = null;
			}
			if (this.context != null) {
				this.egl.eglDestroyContext(this.display, this.context);
				this.context = null;
			}
			if (this.display != null) {
				this.egl.eglTerminate(this.display);
				this.display = null;
			}
		}
	}
}
