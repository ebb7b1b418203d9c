/*
 * Drives a RiverCastleGlRenderer directly on a GL10 from StandInGL.create(), with a main-looper
 * Handler and the AlarmManager, and checks its rules: z sorting, the touch areas for buttons and
 * the castle light, clamping of water move and sway, sun colours, cycle timing, pixel read-back
 * and falling objects. setUp runs the surface steps in their required order (created, then changed
 * to 800x480 landscape, then one frame), so that the private fields read by reflection are filled.
 * tearDown releases the renderer. Several tests build helper objects such as SunUpDown2,
 * LayersAnimateObject, MovingObject and FallObject on the same GL. They step time with
 * ShadowSystemClock, so elapsed times and fractions are exact.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.StandInGL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import static de.norlerix.livewallpaper.rivercastle.free.WallpaperTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The renderer's rules (sorting, buttons, lights, sun, cycles, pixels), on a renderer driven
 * directly with the GPU stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererRulesTest {
    private Context mContext;
    private Handler mHandler;
    private AlarmManager mAlarmManager;
    private GL10 mGl;
    private RiverCastleGlRenderer mRenderer;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mHandler = new Handler(Looper.getMainLooper());
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mGl = (GL10) StandInGL.create();
        mRenderer = new RiverCastleGlRenderer(mContext, mHandler, mAlarmManager);
        // The surface must be created before it is changed, and changed before the first frame is
        // drawn, as a real GL view does.
        mRenderer.onSurfaceCreated(mGl, null);
        mRenderer.onSurfaceChanged(mGl, 800, 480);
        mRenderer.onDrawFrame(mGl);
    }

    @After
    public void tearDown() {
        mRenderer.release();
    }

    private boolean buttonsVisible() throws Exception {
        // Reads the private flag through WallpaperTest.field, since the renderer exposes no getter
        // for it.
        return WallpaperTest.<Boolean>field(mRenderer, "mButtonsVisible");
    }

    private Texture texture() {
        // A blank 8x8 bitmap is enough texture for objects that require one.
        final Texture texture = new Texture(mGl);
        texture.loadBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        return texture;
    }

    @Test
    public void sortZPutsAlwaysFrontObjectsFirstThenLowZFirst() throws Exception {
        // This is the renderer's own list; the test shuffles it and then checks it after sortZ, so
        // sortZ must sort it in place.
        final ArrayList<IFlowerDrawable> objects = field(mRenderer, "mSwayObjects");
        // Marked always-front, so its place must come from that flag whatever its z of -5 would
        // give.
        final StandardDrawObject front = new StandardDrawObject(mGl, mRenderer.mBlank1, 0f, 0f, -5f, 0.1f);
        front.setAlwaysFront(true);
        objects.add(front);
        // A seeded shuffle mixes the order, yet the same way on every run.
        Collections.shuffle(objects, new Random(7));
        mRenderer.sortZ();
        // index 0 is drawn last, so an always-front object is drawn over all others
        assertSame(front, objects.get(0));
        // From index 1 on, each neighbour pair must rise in z; the bound of size - 1 lets i + 1
        // reach the last element.
        for (int i = 1; i < objects.size() - 1; i++) {
            assertTrue(objects.get(i).getZ() <= objects.get(i + 1).getZ());
        }
    }

    @Test
    public void buttonsShowOnlyForTapsLowOnTheLeft() throws Exception {
        // On 800x480, x 100 and y 400 lie low on the left, where a tap shows the buttons.
        mRenderer.onTouchDown(100, 400);
        assertTrue(buttonsVisible());
        mRenderer.onTouchDown(100, 400);
        assertFalse("a tap while they show hides them", buttonsVisible());
        mRenderer.onTouchDown(100, 200);
        assertFalse("too high", buttonsVisible());
        mRenderer.onTouchDown(450, 400);
        assertFalse("too far right", buttonsVisible());
        // portrait: the background is 1600x800, the bottom strip from 0.84 is left out
        mRenderer.onSurfaceChanged(mGl, 480, 800);
        // Scaled to the 800 height, y 700 is 0.875, inside the left-out bottom strip from 0.84,
        // while y 600 is 0.75 and lies above it.
        mRenderer.onTouchDown(100, 700);
        assertFalse(buttonsVisible());
        mRenderer.onTouchDown(100, 600);
        assertTrue(buttonsVisible());
    }

    @Test
    public void windowLightTogglesAndTheSunResetsIt() throws Exception {
        // Always-sun mode with a 60000 ms sun time; drawing a frame applies the new parameters.
        mRenderer.setSunParams(SunUpDown2.SUNSET_ALWAYS_SUN, 60000, 0, 0, false);
        mRenderer.onDrawFrame(mGl);
        // A tap at x 300, y 200 hits the castle window: it switches the light on and marks it as
        // the user's fixed choice.
        mRenderer.onTouchDown(300, 200);
        assertTrue(WallpaperTest.<Boolean>field(mRenderer, "mCastleLightOn"));
        assertTrue(WallpaperTest.<Boolean>field(mRenderer, "mCastleLightFixed"));
        // nightfall switches the light on by itself and ends the user's choice
        mRenderer.setSunParams(SunUpDown2.SUNSET_ALWAYS_NIGHT, 60000, 0, 0, false);
        mRenderer.onDrawFrame(mGl);
        assertTrue(WallpaperTest.<Boolean>field(mRenderer, "mCastleLightOn"));
        assertFalse(WallpaperTest.<Boolean>field(mRenderer, "mCastleLightFixed"));
        // At night a tap on the window switches the light off and fixes the choice again.
        mRenderer.onTouchDown(300, 200);
        assertFalse(WallpaperTest.<Boolean>field(mRenderer, "mCastleLightOn"));
        assertTrue(WallpaperTest.<Boolean>field(mRenderer, "mCastleLightFixed"));
        // A tap at x 10, y 10 is away from the window and leaves the fixed choice as it was.
        mRenderer.onTouchDown(10, 10);
        assertTrue(WallpaperTest.<Boolean>field(mRenderer, "mCastleLightFixed"));
    }

    @Test
    public void waterMoveAndSwayAreKeptWithinOneToNine() throws Exception {
        final StandardDrawObject reflections = field(mRenderer, "mWaterReflections");
        // 0 is clamped up to 1, where the reflections are fully opaque; 12 is clamped down to 9,
        // where their alpha is 0.
        mRenderer.setWaterMove(0);
        assertEquals(1, mRenderer.mWaterMove);
        assertEquals(1f, reflections.onGetAlpha(), 0f);
        mRenderer.setWaterMove(12);
        assertEquals(9, mRenderer.mWaterMove);
        assertEquals(0f, reflections.onGetAlpha(), 0f);

        // -3 is clamped up to 1 and 20 down to 9, so the factors are those of 1, 5 and 9, with 5
        // giving exactly 1.
        mRenderer.setSwayIntense(-3);
        assertEquals(0.0625f, WallpaperTest.swayFactor(), 1e-6f);
        mRenderer.setSwayIntense(5);
        assertEquals(1f, WallpaperTest.swayFactor(), 1e-6f);
        mRenderer.setSwayIntense(20);
        assertEquals(5.0625f, WallpaperTest.swayFactor(), 1e-6f);
    }

    @Test
    public void calcMillisTillCountsToTheNextTimeOfDay() {
        // The argument is milliseconds since midnight, so 12 × 3,600,000 gives noon today.
        final long noon = SunUpDown2.getCalendarWithSetTime(12 * 3600000).getTimeInMillis();
        // From noon to 13:00 is one hour, 3,600,000 ms.
        assertEquals(3600000, SunUpDown2.calcMillisTill(13 * 3600000, noon));
        // The same time of day gives 0, not a whole day.
        assertEquals(0, SunUpDown2.calcMillisTill(12 * 3600000, noon));
        // 11:00 has already passed at noon, so the next 11:00 is tomorrow's, 23 hours ahead.
        final Calendar tomorrow = SunUpDown2.getCalendarWithSetTime(11 * 3600000);
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.getTimeInMillis() - noon, SunUpDown2.calcMillisTill(11 * 3600000, noon));
        // 23,400,000 ms is 6.5 hours, which is 06:30.
        final Calendar sixThirty = SunUpDown2.getCalendarWithSetTime(23400000);
        assertEquals(6, sixThirty.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, sixThirty.get(Calendar.MINUTE));
    }

    @Test
    public void sunColourFollowsTheIntervalsOfTheFraction() {
        final SunUpDown2 sun = new SunUpDown2(mGl, texture(), mHandler, mAlarmManager, mContext, false);
        // At fraction 0 the sun colour is plain white.
        sun.setSunParams(SunUpDown2.SUNSET_ALWAYS_SUN, 62500, 0, 0, false);
        assertEquals(Color.WHITE, sun.getActSunColor());
        // 0.2 ends the second interval, white to light yellow
        sun.setFixedSunFractionDown(0.2f);
        assertEquals(Color.rgb(255, 0xff, 0xd5), sun.getActSunColor());
        // The end of the range, fraction 1, gives the final colour 0x7ba3cb.
        sun.setFixedSunFractionDown(1f);
        assertEquals(Color.rgb(0x7b, 0xa3, 0xcb), sun.getActSunColor());
        // a longer sun time scales the intervals alike
        sun.setSunParams(SunUpDown2.SUNSET_ALWAYS_SUN, 125000, 0, 0, false);
        sun.setFixedSunFractionDown(0.2f);
        assertEquals(Color.rgb(255, 0xff, 0xd5), sun.getActSunColor());
        // mood colour and day mood tint multiply in
        sun.setAddColor(0xff808080);
        sun.setAddColor2(0xff0000ff);
        // Blue 0xd5 (213) times 0x80/255 gives about 106.9, hence 0x6a, while the blue-only tint
        // sets red and green to 0.
        assertEquals(Color.rgb(0, 0, 0x6a), sun.getActSunColor());
    }

    @Test
    public void layersFadeInTurnAcrossTheCycle() {
        final Texture t = texture();
        // A 3000 ms cycle with the same texture on each layer; alphas are sampled at 0, 500 and
        // 1250 ms into the cycle.
        final LayersAnimateObject layers = new LayersAnimateObject(mGl, 3000, t, t, t, t, 0f, 0f, 0f, 1f, 0f, 2f);
        assertEquals(0f, layers.calcAlpha(0), 1e-5f);
        assertEquals(1f, layers.calcAlpha(1), 1e-5f);
        assertEquals(0.5f, layers.calcAlpha(2), 1e-5f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertEquals(1f, layers.calcAlpha(0), 1e-5f);
        assertEquals(0.75f, layers.calcAlpha(1), 1e-5f);
        assertEquals(0.25f, layers.calcAlpha(2), 1e-5f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(750));
        // The tolerance is wider here, 1e-3 instead of 1e-5.
        assertEquals(0.875f, layers.calcAlpha(0), 1e-3f);
        assertEquals(0.375f, layers.calcAlpha(1), 1e-3f);
        assertEquals(0.5f, layers.calcAlpha(2), 1e-3f);
    }

    @Test
    public void aJumpIntoARunningCycleLasts() {
        // The anonymous subclass makes it possible to create a MovingObject directly with a 1000
        // ms cycle.
        final MovingObject moving = new MovingObject(1000) { };
        assertEquals(0f, moving.getCycleTimeProgress(), 1e-5f);
        // After the jump to 0.05, 100 ms of a 1000 ms cycle adds 0.1, giving 0.15, so the jump
        // holds instead of being reset.
        moving.setActCycleFraction(0.05f, false);
        assertEquals(0.05f, moving.getCycleTimeProgress(), 1e-5f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertEquals(0.15f, moving.getCycleTimeProgress(), 1e-5f);
    }

    @Test
    public void savePixelsCopiesTheRowsFromYUpTopRowFirst() {
        // a frame whose rows are as red as their number
        final GL10 rows = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    // glReadPixels takes x, y, width, height, format, type and buffer, so args[1]
                    // is y, args[2] the width, args[3] the height and args[6] the buffer.
                    if (method.getName().equals("glReadPixels")) {
                        final int width = (Integer) args[2];
                        for (int i = 0; i < width * (Integer) args[3]; i++) {
                            ((IntBuffer) args[6]).put(i, 0xff000000 | ((Integer) args[1] + i / width));
                        }
                    }
                    // Every other GL call does nothing and returns 0 or null, so the proxy answers
                    // any method of GL10.
                    return method.getReturnType() == int.class ? 0 : null;
                });
        // Reads a region 4 pixels wide and 3 rows high from y 2, so frame rows 2, 3 and 4. GL
        // counts rows up from the bottom, so bitmap row 0 must hold frame row 4 and bitmap row 2
        // frame row 2.
        final Bitmap region = StaticUtil.SavePixels(0, 2, 4, 3, rows);
        assertEquals(4, Color.red(region.getPixel(0, 0)));
        assertEquals(2, Color.red(region.getPixel(3, 2)));
    }

    @Test
    public void touchedLeavesFallOnceWhileRainGoesOn() {
        final Texture t = texture();
        final FallObject leaf = new FallObject(mGl, 1000, t, 0.05f, 0.5f, 0.5f, 0.5f, false, 27.5f);
        final FallObject rain = new FallObject(mGl, 1000, t, 1f, 0f, -1f, -2f, 0.155f, 0f);
        // The first draw starts each object's fall at the same clock time.
        leaf.draw(800, 480, 0, 960, 480);
        rain.draw(800, 480, 0, 960, 480);
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        leaf.draw(800, 480, 0, 960, 480);
        // 600 ms in, the leaf is still falling.
        assertTrue(leaf.isAlive());
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        leaf.draw(800, 480, 0, 960, 480);
        rain.draw(800, 480, 0, 960, 480);
        // After 1200 ms the leaf's single fall has ended while the rain goes on.
        assertFalse(leaf.isAlive());
        assertTrue(rain.isAlive());
    }
}
