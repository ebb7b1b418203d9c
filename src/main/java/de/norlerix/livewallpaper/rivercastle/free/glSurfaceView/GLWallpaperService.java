/*
 * Gives each wallpaper engine a GL thread of its own, as GLSurfaceView does for a view. GLEngine
 * forwards surface, size and visibility events to a GLThread. On its first frame, that thread
 * creates the EGL display and context through EglHelper, then calls the Renderer there. The engine
 * and the GL thread share their flags under the GLThread's monitor: each setter changes a flag and
 * wakes the loop with notifyAll. setRenderer must be called once, before any engine method that
 * uses the thread. On destroy the thread is told to exit and is joined, and it releases EGL in its
 * finally block.
 */
package de.norlerix.livewallpaper.rivercastle.free.glSurfaceView;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A WallpaperService whose engine draws with OpenGL ES on a GL thread of its own, the way
 * GLSurfaceView does for a view.
 */
public class GLWallpaperService extends WallpaperService {

	/**
	 * In RENDERMODE_WHEN_DIRTY a frame is drawn only after requestRender or setPaused has asked
	 * for one; in continuous mode a frame is drawn whenever drawing is allowed.
	 */
	public static final int RENDERMODE_WHEN_DIRTY = 0;
	public static final int RENDERMODE_CONTINUOUSLY = 1;

	/**
	 * Draws the frames; every call comes on the GL thread.
	 */
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
	}

	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}

	public class GLEngine extends Engine {
		private GLThread mGLThread;

		public void setRenderer(final Renderer renderer) {
			// A second call would start a second thread for the same engine, so it throws.
			if (mGLThread != null) {
				throw new IllegalStateException("setRenderer has already been called for this instance.");
			}
			mGLThread = new GLThread(renderer, new DefaultConfigChooser(), new DefaultContextFactory(),
					new DefaultWindowSurfaceFactory());
			mGLThread.start();
		}

		public void setRenderMode(final int renderMode) {
			// This and the methods below need setRenderer to have run first, because mGLThread is
			// null before that.
			mGLThread.setRenderMode(renderMode);
		}

		public void requestRender() {
			mGLThread.requestRender();
		}

		/**
		 * Runs the event on the GL thread before its next frame.
		 */
		public void queueEvent(final Runnable event) {
			mGLThread.queueEvent(event);
		}

		@Override
		public void onVisibilityChanged(final boolean visible) {
			// Hidden means paused: the loop waits without drawing but keeps its EGL surface and
			// context.
			mGLThread.setPaused(!visible);
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onSurfaceCreated(final SurfaceHolder holder) {
			mGLThread.surfaceCreated(holder);
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
			// A width or height of 0 keeps the thread from drawing until a real size arrives.
			mGLThread.onWindowResize(width, height);
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(final SurfaceHolder holder) {
			// Blocks until the GL thread has destroyed its EGL surface, so the window surface does
			// not go away while it is still in use.
			mGLThread.surfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			// After super.onDestroy, the exit request waits until the GL thread has ended and
			// released EGL.
			super.onDestroy();
			mGLThread.requestExitAndWait();
		}
	}

	/**
	 * Asks EGL for an RGB565 configuration with a 16 bit depth buffer and takes the first one.
	 */
	static class DefaultConfigChooser implements EGLConfigChooser {
		/**
		 * Red 5, green 6 and blue 5 bits with a 16-bit depth buffer, ended by EGL_NONE.
		 */
		private static final int[] CONFIG_SPEC = { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6,
				EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };

		public EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display) {
			final int[] numConfigs = new int[1];
			// The first call passes no array and only counts the matches, so the array below can
			// be sized; with no match at all it throws.
			egl.eglChooseConfig(display, CONFIG_SPEC, null, 0, numConfigs);
			if (numConfigs[0] <= 0) {
				throw new IllegalArgumentException("No EGL configuration matches the spec.");
			}
			final EGLConfig[] configs = new EGLConfig[numConfigs[0]];
			egl.eglChooseConfig(display, CONFIG_SPEC, configs, configs.length, numConfigs);
			// The first match is used as it is; EGL treats the requested sizes as minimums.
			return configs[0];
		}
	}

	static class DefaultContextFactory implements EGLContextFactory {
		public EGLContext createContext(final EGL10 egl, final EGLDisplay display, final EGLConfig config) {
			// EGL_NO_CONTEXT means no context is shared, and the null attribute list leaves the
			// client version at its default.
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		}

		public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Holds the EGL display, context and window surface of one GL thread.
	 */
	static class EglHelper {
		private final EGLConfigChooser mConfigChooser;
		private final EGLContextFactory mContextFactory;
		private final EGLWindowSurfaceFactory mWindowSurfaceFactory;
		private EGL10 mEgl;
		private EGLDisplay mEglDisplay;
		private EGLSurface mEglSurface;
		EGLConfig mEglConfig;
		private EGLContext mEglContext;

		EglHelper(final EGLConfigChooser configChooser, final EGLContextFactory contextFactory,
				final EGLWindowSurfaceFactory windowSurfaceFactory) {
			mConfigChooser = configChooser;
			mContextFactory = contextFactory;
			mWindowSurfaceFactory = windowSurfaceFactory;
		}

		void start() {
			// A failed context creation throws here. That ends the GL thread, and run's finally
			// block releases EGL.
			mEgl = (EGL10) EGLContext.getEGL();
			mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			mEgl.eglInitialize(mEglDisplay, new int[2]);
			mEglConfig = mConfigChooser.chooseConfig(mEgl, mEglDisplay);
			mEglContext = mContextFactory.createContext(mEgl, mEglDisplay, mEglConfig);
			if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
				throw new RuntimeException("createContext failed: " + mEgl.eglGetError());
			}
		}

		/** @return the GL of the new surface, null when the window takes no surface */
		GL10 createSurface(final SurfaceHolder holder) {
			// Any previous surface is released first, so a new holder replaces the old surface
			// instead of leaking it.
			destroySurface();
			mEglSurface = mWindowSurfaceFactory.createWindowSurface(mEgl, mEglDisplay, mEglConfig, holder);
			if (mEglSurface == null) {
				return null;
			}
			// Making the context current on this surface binds it to the GL thread; the GL object
			// returned comes from that context.
			if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
				throw new RuntimeException("eglMakeCurrent failed: " + mEgl.eglGetError());
			}
			return (GL10) mEglContext.getGL();
		}

		void swap() {
			mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
		}

		void destroySurface() {
			if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
				// The context is unbound before its surface is destroyed, so no destroyed surface
				// stays current.
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				mWindowSurfaceFactory.destroySurface(mEgl, mEglDisplay, mEglSurface);
			}
			// Cleared even when nothing was destroyed, so later calls do nothing.
			mEglSurface = null;
		}

		void finish() {
			// Releases the surface, then the context, then the display, nulling each one. A
			// repeated call, or a call when start never ran, therefore does nothing.
			destroySurface();
			if (mEglContext != null) {
				mContextFactory.destroyContext(mEgl, mEglDisplay, mEglContext);
				mEglContext = null;
			}
			if (mEglDisplay != null) {
				mEgl.eglTerminate(mEglDisplay);
				mEglDisplay = null;
			}
		}
	}

	/**
	 * Creates the EGL context on its first frame and then draws while the engine is visible and
	 * has a surface of a size; events and the exit request are handled between frames.
	 */
	static class GLThread extends Thread {
		private final Renderer mRenderer;
		private final EglHelper mEglHelper;
		private final ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
		private SurfaceHolder mHolder;
		private boolean mDone;
		private boolean mPaused;
		private boolean mHasSurface;
		private boolean mHaveEglSurface;
		/**
		 * Both start true, so the first frame reports its size and is drawn even in
		 * RENDERMODE_WHEN_DIRTY.
		 */
		private boolean mSizeChanged = true;
		private boolean mRequestRender = true;
		private int mWidth;
		private int mHeight;
		private int mRenderMode = RENDERMODE_CONTINUOUSLY;

		GLThread(final Renderer renderer, final EGLConfigChooser chooser, final EGLContextFactory contextFactory,
				final EGLWindowSurfaceFactory windowSurfaceFactory) {
			super("GLThread");
			mRenderer = renderer;
			mEglHelper = new EglHelper(chooser, contextFactory, windowSurfaceFactory);
		}

		@Override
		public void run() {
			try {
				guardedRun();
			} catch (final InterruptedException e) {
				// ends the thread
			} finally {
				// EGL is released on the thread that owns it, whether the loop returned, was
				// interrupted or threw.
				mEglHelper.finish();
			}
		}

		private void guardedRun() throws InterruptedException {
			// haveEglContext and gl belong to the GL thread alone. The shared fields are copied
			// into locals under the lock, so the renderer and events run without holding it.
			boolean haveEglContext = false;
			GL10 gl = null;
			while (true) {
				Runnable event = null;
				boolean createSurface = false;
				boolean sizeChanged = false;
				int width = 0;
				int height = 0;
				synchronized (this) {
					while (true) {
						// Queued events come before everything else, even before mDone, so events
						// queued before the exit request still run.
						if (!mEventQueue.isEmpty()) {
							event = mEventQueue.remove(0);
							break;
						}
						if (mDone) {
							return;
						}
						// When the window surface is gone, the EGL surface is destroyed here under
						// the lock, and notifyAll wakes surfaceDestroyed, which waits for this
						// flag to drop.
						if (!mHasSurface && mHaveEglSurface) {
							mEglHelper.destroySurface();
							mHaveEglSurface = false;
							notifyAll();
						}
						// A frame needs four things: not paused, a surface, both sizes above 0,
						// and either a request or continuous mode. Paused with a surface in
						// continuous mode, the loop waits.
						if (!mPaused && mHasSurface && mWidth > 0 && mHeight > 0
								&& (mRequestRender || mRenderMode == RENDERMODE_CONTINUOUSLY)) {
							if (!mHaveEglSurface) {
								createSurface = true;
								mHaveEglSurface = true;
								// A new EGL surface always counts as a size change, so
								// onSurfaceChanged follows every surface creation.
								mSizeChanged = true;
							}
							sizeChanged = mSizeChanged;
							mSizeChanged = false;
							mRequestRender = false;
							width = mWidth;
							height = mHeight;
							break;
						}
						// Every setter calls notifyAll, which ends this wait so that all the
						// conditions are checked again.
						wait();
					}
				}
				if (event != null) {
					// Each pass runs one event and starts over, so several queued events all run
					// before the next frame is drawn.
					event.run();
					continue;
				}
				if (createSurface) {
					if (!haveEglContext) {
						mEglHelper.start();
					}
					// gl keeps the value from the last surface created and is used for every frame
					// until the next one.
					gl = mEglHelper.createSurface(mHolder);
					if (gl == null) {
						// the window took no surface: a context started for it goes, a context
						// that the renderer uses stays for the next try
						if (!haveEglContext) {
							// A context started only for this attempt is released, and the flag is
							// cleared so the next pass tries again; notifyAll releases a waiting
							// surfaceDestroyed.
							mEglHelper.finish();
						}
						synchronized (this) {
							mHaveEglSurface = false;
							notifyAll();
						}
						continue;
					}
					// onSurfaceCreated comes once per context, not once per surface; a recreated
					// surface on the same context gets only onSurfaceChanged.
					if (!haveEglContext) {
						haveEglContext = true;
						mRenderer.onSurfaceCreated(gl, mEglHelper.mEglConfig);
					}
				}
				if (sizeChanged) {
					mRenderer.onSurfaceChanged(gl, width, height);
				}
				mRenderer.onDrawFrame(gl);
				// There is no wait between frames here; in continuous mode the loop goes straight
				// on to the next one.
				mEglHelper.swap();
			}
		}

		synchronized void setRenderMode(final int renderMode) {
			mRenderMode = renderMode;
			notifyAll();
		}

		synchronized void requestRender() {
			mRequestRender = true;
			notifyAll();
		}

		synchronized void surfaceCreated(final SurfaceHolder holder) {
			mHolder = holder;
			mHasSurface = true;
			notifyAll();
		}

		/**
		 * Waits until the GL thread has let go of the EGL surface, as the surface is gone after
		 * this returns.
		 */
		synchronized void surfaceDestroyed() {
			mHasSurface = false;
			notifyAll();
			// Stops waiting once the GL thread has let go of the surface, has ended or has been
			// told to exit. An interrupt also ends the wait and keeps the interrupt flag set.
			while (mHaveEglSurface && isAlive() && !mDone) {
				try {
					wait();
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		synchronized void setPaused(final boolean paused) {
			mPaused = paused;
			// Pausing or resuming asks for a frame, so a resumed engine in RENDERMODE_WHEN_DIRTY
			// draws once.
			mRequestRender = true;
			notifyAll();
		}

		synchronized void onWindowResize(final int width, final int height) {
			mWidth = width;
			mHeight = height;
			mSizeChanged = true;
			notifyAll();
		}

		synchronized void queueEvent(final Runnable event) {
			mEventQueue.add(event);
			notifyAll();
		}

		void requestExitAndWait() {
			synchronized (this) {
				mDone = true;
				notifyAll();
			}
			try {
				join();
			} catch (final InterruptedException e) {
				// An interrupt while joining keeps the flag set for the caller; the GL thread may
				// still be running when this returns.
				Thread.currentThread().interrupt();
			}
		}
	}
}
