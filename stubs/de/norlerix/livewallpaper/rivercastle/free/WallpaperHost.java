/*
 * Stand-in (stubs/) for the wallpaper manager, under Robolectric: creates a DroidTecLiveWallpaper
 * engine, attaches it to a surface of a size, shows and hides it, and feeds it offsets, taps and
 * touches, as the home screen would.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.WallpaperManager;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.StandInEGL;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

public class WallpaperHost {
    public final DroidTecLiveWallpaper.DroidTecGLEngine engine;
    private final SurfaceHolder mHolder;

    public WallpaperHost(final boolean preview, final int width, final int height) {
        final DroidTecLiveWallpaper service = Robolectric.setupService(DroidTecLiveWallpaper.class);
        engine = (DroidTecLiveWallpaper.DroidTecGLEngine) service.onCreateEngine();
        ((ShadowWallpaperEngine) Shadow.extract(engine)).setPreview(preview);
        mHolder = engine.getSurfaceHolder();
        engine.onCreate(mHolder);
        engine.onSurfaceCreated(mHolder);
        engine.onSurfaceChanged(mHolder, PixelFormat.RGBX_8888, width, height);
        setVisible(true);
    }

    public void setVisible(final boolean visible) {
        engine.onVisibilityChanged(visible);
    }

    /**
     * Waits, running the main looper meanwhile, until the engine has shown more frames.
     * @return false when they did not come within the time
     */
    public boolean waitFrames(final int frames, final long timeoutMillis) {
        final int target = StandInEGL.frames() + frames;
        final long end = System.nanoTime() + timeoutMillis * 1000000L;
        while (StandInEGL.frames() < target) {
            if (System.nanoTime() > end) {
                return false;
            }
            runMainLooper(20);
        }
        return true;
    }

    /** Runs the main looper's tasks that are due within the next millis, in real time. */
    public static void runMainLooper(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    public void offsets(final float xOffset, final float xStep) {
        engine.onOffsetsChanged(xOffset, 0f, xStep, 0f, 0, 0);
    }

    /** A tap as the launcher reports it. */
    public void tap(final int x, final int y) {
        engine.onCommand(WallpaperManager.COMMAND_TAP, x, y, 0, null, false);
    }

    public void touch(final int action, final float x, final float y) {
        final long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public void destroy() {
        setVisible(false);
        engine.onSurfaceDestroyed(mHolder);
        engine.onDestroy();
    }
}
