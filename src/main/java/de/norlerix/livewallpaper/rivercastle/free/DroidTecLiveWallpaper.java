/*
 * Runs the wallpaper engines. Each DroidTecGLEngine owns a RiverCastleGlRenderer, which is drawn
 * continuously on the GL thread of GLEngine, and feeds it touches, taps, shakes and a horizontal
 * offset. The offset comes from the launcher's pages, from swipes seen by a SwipeDetector, or from
 * a fixed place; the swipe_type setting chooses among them in updateOffset. Settings are read from
 * the FREE_SETTINGS preferences in applySettings. That method runs once the renderer reports its
 * startup and again on every preference change. The engine that became visible last is kept in a
 * static field for getLastUsedInstance.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.AlarmManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import de.norlerix.livewallpaper.rivercastle.free.glSurfaceView.GLWallpaperService;

/**
 * The live wallpaper service: each engine draws the river castle scene through a
 * RiverCastleGlRenderer and follows the settings.
 */
public class DroidTecLiveWallpaper extends GLWallpaperService {

	// values of the swipe_type list (swipeTypesValues)
	static final int SWIPE_AUTO = 0;
	static final int SWIPE_SYSTEM = 1;
	/**
	 * SWIPE_CALC has no branch of its own in updateOffset, so like any unknown value it uses the
	 * offset moved by swipes.
	 */
	static final int SWIPE_CALC = 2;
	static final int SWIPE_LEFT = 3;
	static final int SWIPE_MIDDLE = 4;
	static final int SWIPE_RIGHT = 5;
	/** Offset change of one swipe on the swipe-driven types. */
	static final float SWIPE_STEP = 0.25f;

	/**
	 * Set when an engine becomes visible. It is cleared only by that same engine's onDestroy, so
	 * an ending preview engine does not clear an engine that became visible after it.
	 */
	private static DroidTecGLEngine sLastUsedInstance = null;

	/**
	 * @return the engine that was shown last, or null when none is alive
	 */
	public static DroidTecGLEngine getLastUsedInstance() {
		return sLastUsedInstance;
	}

	@Override
	public Engine onCreateEngine() {
		return new DroidTecGLEngine();
	}

	public class DroidTecGLEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private final RiverCastleGlRenderer mRenderer;
		private final SharedPreferences mPrefs;
		private final SwipeDetector mSwipeDetector;
		private ShakeListener mShakeListener = null;
		/**
		 * Three offsets are kept apart: the swipe type, the launcher's last xOffset, whether the
		 * launcher pages, and the swipe-driven offset. The offsets start at the middle and are
		 * combined in updateOffset.
		 */
		private int mSwipeType = SWIPE_AUTO;
		private float mSystemOffset = 0.5f;
		private boolean mSystemPaging = false;
		private float mSwipeOffset = 0.5f;

		public DroidTecGLEngine() {
			super();
			mPrefs = getSharedPreferences(StaticSpecials.FREE_SETTINGS, Context.MODE_MULTI_PROCESS);
			// The renderer calls back through these hooks. On startup the stored settings are
			// applied, so a renderer that starts again gets them again; render requests go on to
			// the GL thread.
			mRenderer = new RiverCastleGlRenderer(DroidTecLiveWallpaper.this, new Handler(Looper.getMainLooper()),
					(AlarmManager) getSystemService(Context.ALARM_SERVICE)) {
				@Override
				public void onRendererStartupComplete(final DroidTecGlRenderer renderer) {
					applySettings();
				}

				@Override
				public void onRequestRender() {
					requestRender();
				}
			};
			// A right-to-left swipe raises the offset by SWIPE_STEP and a left-to-right swipe
			// lowers it. From 0.5, two swipes in one direction reach an edge.
			mSwipeDetector = new SwipeDetector(DroidTecLiveWallpaper.this) {
				@Override
				public void onRightToLeftSwipe() {
					moveSwipeOffset(SWIPE_STEP);
				}

				@Override
				public void onLeftToRightSwipe() {
					moveSwipeOffset(-SWIPE_STEP);
				}
			};
			// setRenderer starts the GL thread and must come before setRenderMode, which calls
			// into that thread.
			setRenderer(mRenderer);
			setRenderMode(RENDERMODE_CONTINUOUSLY);
		}

		@Override
		public void onCreate(final SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Touch events must be enabled for onTouchEvent to be called; the renderer and the
			// swipe detector depend on it.
			setTouchEventsEnabled(true);
			mRenderer.setIsPreview(isPreview());
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Gives the renderer an offset before any launcher offset or swipe arrives; a preview
			// always gets PREVIEW_OFFSET.
			updateOffset();
		}

		@Override
		public void onDestroy() {
			// The listener is removed first, so a preference change during teardown does not reach
			// a renderer that is about to be released; the shake listener is stopped too.
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			enableShake(false);
			if (sLastUsedInstance == this) {
				sLastUsedInstance = null;
			}
			// textures are freed on the GL thread, before it ends
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.release();
				}
			});
			// GLEngine.onDestroy sets the GL thread's done flag and joins it. The GL loop takes
			// queued events before it checks that flag, so the release queued above still runs
			// first.
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(final boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible) {
				sLastUsedInstance = this;
			}
			// Until the renderer has started, visibility changes are not passed on to it.
			if (mRenderer.isRunning()) {
				mRenderer.onVisibilityChanged(visible);
			}
		}

		@Override
		public void onOffsetsChanged(final float xOffset, final float yOffset, final float xOffsetStep,
				final float yOffsetStep, final int xPixelOffset, final int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			mSystemOffset = xOffset;
			// launchers without pages send no steps, then swipes move the view
			mSystemPaging = xOffsetStep > 0 && xOffsetStep < 1;
			updateOffset();
		}

		@Override
		public void onTouchEvent(final MotionEvent event) {
			super.onTouchEvent(event);
			mRenderer.onTouchEvent(event);
			mSwipeDetector.onTouchEvent(event);
		}

		@Override
		public Bundle onCommand(final String action, final int x, final int y, final int z, final Bundle extras,
				final boolean resultRequested) {
			// A tap that the launcher reports as COMMAND_TAP reaches the renderer as a touch-down
			// at its x and y.
			if (WallpaperManager.COMMAND_TAP.equals(action)) {
				mRenderer.onTouchDown(x, y);
			}
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
			// Any changed key reapplies every setting, not only the one that changed.
			applySettings();
		}

		/**
		 * Sends the next frame as a postcard.
		 */
		public void shareContent() {
			// The flag is set from this thread and read by the renderer on the GL thread.
			// requestRender asks for a frame, so one comes even when drawing waits for requests.
			mRenderer.mScreenshotRequest = true;
			requestRender();
		}

		private void moveSwipeOffset(final float delta) {
			// Clamped to 0..1: at 0.9, a step of 0.25 gives 1, not 1.15.
			mSwipeOffset = Math.max(0f, Math.min(1f, mSwipeOffset + delta));
			updateOffset();
		}

		private void updateOffset() {
			final float offset;
			// The checks run in order. A preview ignores swipe_type. SWIPE_SYSTEM always follows
			// the launcher, and SWIPE_AUTO follows it only while the launcher pages. Left, middle
			// and right pin 0, 0.5 and 1, and everything else uses the swipe offset.
			if (isPreview()) {
				offset = StaticSpecials.PREVIEW_OFFSET;
			} else if (mSwipeType == SWIPE_SYSTEM || (mSwipeType == SWIPE_AUTO && mSystemPaging)) {
				offset = mSystemOffset;
			} else if (mSwipeType == SWIPE_LEFT) {
				offset = 0f;
			} else if (mSwipeType == SWIPE_MIDDLE) {
				offset = 0.5f;
			} else if (mSwipeType == SWIPE_RIGHT) {
				offset = 1f;
			} else {
				offset = mSwipeOffset;
			}
			mRenderer.onOffsetsChanged(offset);
		}

		private void enableShake(final boolean enable) {
			// The listener is created once; a repeated enable keeps it. Disabling stops and drops
			// it, so a later enable builds a new one.
			if (enable && mShakeListener == null) {
				mShakeListener = new ShakeListener((SensorManager) getSystemService(Context.SENSOR_SERVICE)) {
					@Override
					public void onShake() {
						mRenderer.doFlowerRain();
					}
				};
			} else if (!enable && mShakeListener != null) {
				mShakeListener.onStop();
				mShakeListener = null;
			}
		}

		/**
		 * Hands every stored setting to the renderer; runs once it has started (also after a
		 * reload) and again on each change.
		 */
		private void applySettings() {
			final SharedPreferences p = mPrefs;
			// There is one toggle per entry of PREFS_TOGGLE_INIT_EVENTS_VAL, stored under
			// toggleevent0, toggleevent1 and so on, with that entry as its default.
			for (int i = 0; i < StaticSpecials.PREFS_TOGGLE_INIT_EVENTS_VAL.length; i++) {
				mRenderer.setPrefsToggleEvent(i, p.getBoolean("toggleevent" + i, StaticSpecials.PREFS_TOGGLE_INIT_EVENTS_VAL[i]));
			}
			// List settings are stored as strings and parsed with Integer.parseInt, which throws
			// NumberFormatException on a value that is not a number.
			mRenderer.setDaymoodType(Integer.parseInt(p.getString("daymood_type", "1")));
			mSwipeType = Integer.parseInt(p.getString("swipe_type", Integer.toString(SWIPE_AUTO)));
			// The swipe type just read can change which offset applies, so the offset is
			// recomputed here.
			updateOffset();
			mRenderer.setResolution(Math.round(p.getFloat("resolution", 5f)));
			// fps is at least 1: a stored 0.4 rounds to 0 and becomes 1.
			mRenderer.setFps(Math.max(1, Math.round(p.getFloat("fps", 20f))));
			mRenderer.setWaterMove(Math.round(p.getFloat("watermove", 5f)));
			mRenderer.setSwayIntense(Math.round(p.getFloat("sway", 5f)));
			mRenderer.showFalling(p.getBoolean("falling_enabled", StaticSpecials.fallingEnabledDefault));
			mRenderer.setFlag(p.getBoolean("flag_enabled", false), Integer.parseInt(p.getString("flag_type", "0")),
					p.getInt("flag_color", Color.WHITE));
			mRenderer.setMoodColor(p.getBoolean("mood_color_enabled", false) ? p.getInt("mood_color", Color.WHITE) : Color.WHITE);
			mRenderer.setSunParams(Integer.parseInt(p.getString("sunset_type", Integer.toString(SunUpDown2.SUNSET_TIMESET))),
					(int) (p.getFloat("suntime", 3f) * 60000), p.getInt("sunrise_time", 7 * 3600000),
					p.getInt("sunset_time", 19 * 3600000), p.getBoolean("lightalarm_enabled", false));
			final boolean shake = p.getBoolean("shake_enabled", false);
			enableShake(shake);
			// The threshold is set only when shake is on, because only then does enableShake leave
			// a listener in place.
			if (shake) {
				mShakeListener.setThreshold(p.getFloat("shakeintense", ShakeListener.ACCEL_THRESHOLD));
			}
			mRenderer.showUserText(p.getString("user_text1", getString(R.string.userstringinit1)),
					p.getString("user_text2", getString(R.string.userstringinit2)),
					p.getInt("text1color", StaticSpecials.TEXT_USER_COLOR_DEFAULT),
					p.getInt("text2color", StaticSpecials.TEXT_USER_COLOR_DEFAULT),
					p.getBoolean("user_text_enabled", false));
		}
	}
}
