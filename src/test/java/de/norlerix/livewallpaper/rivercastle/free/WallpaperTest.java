/*
 * Drives the whole wallpaper under Robolectric and checks what it draws and does. Each test gets
 * an engine from a WallpaperHost on an 800x480 surface, waits for frames that StandInEGL counts,
 * then changes preferences, offsets, taps or touches. It reads the renderer's private fields by
 * reflection and draw counts, live textures and colours from StandInGL. The preferences file is
 * emptied before each test so every test starts from defaults, and the host is destroyed after
 * each so its GL thread and receivers don't reach the next test.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.Preference;
import android.view.MotionEvent;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.StandInEGL;
import javax.microedition.khronos.opengles.StandInGL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The running wallpaper through GLWallpaperService, DroidTecGLEngine and RiverCastleGlRenderer on
 * the GL thread, driven as WallpaperHost (the wallpaper manager's stand-in) drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * The application whose preferences, receivers and started activities the tests inspect
     * through Robolectric's shadow.
     */
    private Application mApp;
    private SharedPreferences mPrefs;
    /**
     * Set by start or by a test itself; a test that destroys the host sets it back to null so
     * tearDown doesn't destroy it twice.
     */
    private WallpaperHost mHost;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The same settings file the wallpaper reads; commit writes synchronously, so the cleared
        // state is in place before any engine is created.
        mPrefs = mApp.getSharedPreferences(StaticSpecials.FREE_SETTINGS, Context.MODE_MULTI_PROCESS);
        mPrefs.edit().clear().commit();
    }

    @After
    public void tearDown() {
        // Null when a test failed before building a host or already destroyed it.
        if (mHost != null) {
            mHost.destroy();
        }
    }

    /**
     * Walks from the object's runtime class up the superclass chain, because getDeclaredField sees
     * only fields declared on that exact class; the first match wins, so a subclass field hides a
     * superclass one of the same name. The cast is unchecked, so a wrong T surfaces as a
     * ClassCastException where the caller uses the value, and a name found nowhere ends in
     * NoSuchFieldException naming it.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(final Object object, final String name) throws Exception {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(object);
            } catch (final NoSuchFieldException e) {
                // look in the super class
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * sSwayFactor is static, so it is read with a null target and is shared by every SwayObject.
     */
    static float swayFactor() throws Exception {
        final Field factor = SwayObject.class.getDeclaredField("sSwayFactor");
        factor.setAccessible(true);
        return factor.getFloat(null);
    }

    /**
     * Three frames within 20 seconds show the GL thread got past setup and is drawing; only then
     * is the engine's renderer fetched.
     */
    private RiverCastleGlRenderer start(final boolean preview) throws Exception {
        mHost = new WallpaperHost(preview, 800, 480);
        assertTrue(mHost.waitFrames(3, 20000));
        return field(mHost.engine, "mRenderer");
    }

    /**
     * Counts from the frames already shown, not from zero, and fails the test if they don't come
     * within 20 seconds.
     */
    private void frames(final int count) {
        assertTrue(mHost.waitFrames(count, 20000));
    }

    private boolean visible(final Object drawObject) throws Exception {
        return this.<Boolean>field(drawObject, "mIsVisible");
    }

    private Intent nextStarted() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * Goes through the engine's touch path with a down and an up at one point, unlike tap, which
     * arrives as the launcher's tap command.
     */
    private void press(final float x, final float y) {
        mHost.touch(MotionEvent.ACTION_DOWN, x, y);
        mHost.touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void buildsTheSceneAndDrawsItEveryFrame() throws Exception {
        final RiverCastleGlRenderer renderer = start(false);
        assertTrue(renderer.isRunning());
        final List<Texture> textures = new ArrayList<Texture>(renderer.mTextureList);
        assertTrue(textures.size() > 60);
        // Draw counts are totals since the texture was made, so only the difference across the
        // next frames is compared.
        final int background = StandInGL.draws(renderer.mBackgroundTexture.id);
        final int cone = StandInGL.draws(this.<Texture>field(renderer, "mConeBackTexture").id);
        frames(5);
        // Five frames must each draw the background at least once, so the difference is at least
        // 5.
        assertTrue(StandInGL.draws(renderer.mBackgroundTexture.id) - background >= 5);
        assertTrue(StandInGL.draws(this.<Texture>field(renderer, "mConeBackTexture").id) - cone >= 5);
        // Every texture the renderer holds must still be alive in StandInGL.
        for (final Texture texture : textures) {
            // the user text textures stay empty (-1) until there is a text
            assertTrue(texture.id == -1 || StandInGL.liveTextures().contains(texture.id));
        }
    }

    @Test
    public void frameRateFollowsFps() throws Exception {
        // Set before start so the engine begins at 5 fps; at that rate 1.5 seconds gives about 7
        // or 8 frames, and the bound of 9 leaves one frame of slack.
        mPrefs.edit().putFloat("fps", 5f).commit();
        start(false);
        final int slow = framesIn(1500);
        // Changed while running, so the faster rate shows the preference is picked up without a
        // restart.
        mPrefs.edit().putFloat("fps", 50f).commit();
        final int fast = framesIn(1500);
        assertTrue("5 fps gave " + slow, slow <= 9);
        assertTrue("5 fps gave " + slow + ", 50 fps " + fast, fast > 2 * slow);
    }

    /**
     * Unlike waitFrames, this runs for a fixed time and counts what came, so a throttled rate
     * shows as a smaller number.
     */
    private int framesIn(final long millis) {
        final int before = javax.microedition.khronos.egl.StandInEGL.frames();
        final long end = System.nanoTime() + millis * 1000000L;
        while (System.nanoTime() < end) {
            WallpaperHost.runMainLooper(20);
        }
        return javax.microedition.khronos.egl.StandInEGL.frames() - before;
    }

    @Test
    public void previewShowsThePreviewOffset() throws Exception {
        final RiverCastleGlRenderer renderer = start(true);
        // In preview the offset given by the launcher is ignored and the fixed preview offset is
        // used instead.
        mHost.offsets(0.9f, 0.25f);
        assertEquals(StaticSpecials.PREVIEW_OFFSET, renderer.getXOffset(), 0f);
    }

    @Test
    public void offsetsMoveTheViewAsTheSwipeTypeSays() throws Exception {
        final RiverCastleGlRenderer renderer = start(false);
        // automatic: a launcher with pages moves the view
        mHost.offsets(0.75f, 0.25f);
        assertEquals(0.75f, renderer.getXOffset(), 0f);
        // automatic without pages: swipes move it, from the middle
        mHost.offsets(0f, 0f);
        assertEquals(0.5f, renderer.getXOffset(), 0f);
        // A swipe from x 700 to x 100 moves the view from 0.5 to 0.75.
        mHost.touch(MotionEvent.ACTION_DOWN, 700, 240);
        mHost.touch(MotionEvent.ACTION_UP, 100, 240);
        assertEquals(0.75f, renderer.getXOffset(), 0f);

        // Each swipe type takes effect on commit with no further input or frame, as the asserts
        // that follow show: "1" gives 0, "5" gives 1 even with a launcher offset of 0.25, and "2"
        // gives 0.75 again.
        mPrefs.edit().putString("swipe_type", "1").commit();
        assertEquals(0f, renderer.getXOffset(), 0f);
        mPrefs.edit().putString("swipe_type", "5").commit();
        mHost.offsets(0.25f, 0.25f);
        assertEquals(1f, renderer.getXOffset(), 0f);
        mPrefs.edit().putString("swipe_type", "2").commit();
        assertEquals(0.75f, renderer.getXOffset(), 0f);
    }

    @Test
    public void hiddenItStopsDrawingAndShownItResumes() throws Exception {
        start(false);
        mHost.setVisible(false);
        // Lets a frame already in flight finish before the test checks that none follows.
        WallpaperHost.runMainLooper(100);
        // No frame may come in 600 ms while hidden.
        assertFalse(mHost.waitFrames(1, 600));
        mHost.setVisible(true);
        frames(2);
    }

    @Test
    public void destroyStopsTheGlThreadAndReleasesTexturesAndReceivers() throws Exception {
        // The texture ids, the GL thread and the receiver count are taken before destroy, since
        // destroy may empty the list and end the thread.
        final RiverCastleGlRenderer renderer = start(false);
        final List<Texture> textures = new ArrayList<Texture>(renderer.mTextureList);
        final Thread glThread = field(mHost.engine, "mGLThread");
        final int receivers = shadowOf(mApp).getRegisteredReceivers().size();
        final int[] ids = new int[textures.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = textures.get(i).id;
        }
        mHost.destroy();
        // Already destroyed here, so tearDown must not destroy it again.
        mHost = null;
        assertFalse(glThread.isAlive());
        for (final int id : ids) {
            assertFalse(StandInGL.liveTextures().contains(id));
        }
        // Destroy must unregister at least one receiver.
        assertTrue(shadowOf(mApp).getRegisteredReceivers().size() < receivers);
        assertNull(DroidTecLiveWallpaper.getLastUsedInstance());
    }

    @Test
    public void togglesReachTheRendererAtStartAndOnChange() throws Exception {
        // Set before start, so the renderer's first state must follow it and not only later
        // changes.
        mPrefs.edit().putBoolean("toggleevent13", false).commit();
        final RiverCastleGlRenderer renderer = start(false);
        final int blank = renderer.mBlank1.id;
        final int overlayDraws = StandInGL.draws(blank);
        frames(3);
        // With the toggle off, the overlay texture mBlank1 is not drawn at all during three
        // frames.
        assertEquals(overlayDraws, StandInGL.draws(blank));
        assertFalse(visible(field(renderer, "mFog")));

        // Both toggles are set in one commit; afterwards the overlay is drawn and the fog is
        // visible.
        mPrefs.edit().putBoolean("toggleevent13", true).putBoolean("toggleevent8", true).commit();
        frames(3);
        assertTrue(StandInGL.draws(blank) > overlayDraws);
        assertTrue(visible(field(renderer, "mFog")));
    }

    @Test
    public void daymoodAndResolutionReloadTheScene() throws Exception {
        final RiverCastleGlRenderer renderer = start(false);
        final Texture oldBackground = renderer.mBackgroundTexture;
        // A new day mood rebuilds the scene, so the background is a new Texture and the old one's
        // GL texture is deleted.
        mPrefs.edit().putString("daymood_type", "5").commit();
        frames(3);
        assertEquals(5, (int) this.<Integer>field(renderer, "mActDaymoodType"));
        assertNotEquals(oldBackground, renderer.mBackgroundTexture);
        assertFalse(StandInGL.liveTextures().contains(oldBackground.id));

        final Texture moodBackground = renderer.mBackgroundTexture;
        // Resolution 3 rebuilds the scene again at detail level 3 and leaves the renderer running.
        mPrefs.edit().putFloat("resolution", 3f).commit();
        frames(3);
        assertEquals(3, renderer.mDetailLevel);
        assertNotEquals(moodBackground, renderer.mBackgroundTexture);
        assertTrue(renderer.isRunning());
        // the rebuilt scene keeps the falling leaves
        final ArrayList<?> leaves = field(renderer, "mFallFlowers");
        assertFalse(leaves.isEmpty());
        assertTrue(this.<ArrayList<?>>field(renderer, "mSwayObjects").containsAll(leaves));
    }

    @Test
    public void sceneSettingsReachTheRenderer() throws Exception {
        final RiverCastleGlRenderer renderer = start(false);
        // All of these are read at commit, so the asserts that follow need no frames.
        mPrefs.edit().putFloat("watermove", 9f).putFloat("sway", 1f).putBoolean("falling_enabled", false)
                .putBoolean("flag_enabled", true).putString("flag_type", "2")
                .putBoolean("mood_color_enabled", true).putInt("mood_color", 0xffff0000).commit();
        // A water move of 9 gives reflections drawn with alpha 0.
        assertEquals(9, renderer.mWaterMove);
        assertEquals(0f, this.<StandardDrawObject>field(renderer, "mWaterReflections").onGetAlpha(), 0f);
        // A sway setting of 1 yields a shared sway factor of 0.0625.
        assertEquals(0.0625f, swayFactor(), 1e-6f);
        assertFalse(renderer.mFlowersFall);
        // Flag type "2" shows mUsaFlag and hides mGreyFlag, and the pole stays visible.
        assertTrue(visible(field(renderer, "mUsaFlag")));
        assertFalse(visible(field(renderer, "mGreyFlag")));
        assertTrue(visible(field(renderer, "mPole")));
        assertEquals(0xffff0000, (int) this.<Integer>field(renderer.mSunUpDown, "mAddColor"));
    }

    @Test
    public void userTextIsDrawnOnTheSign() throws Exception {
        final RiverCastleGlRenderer renderer = start(false);
        // The sign stays hidden until user text is enabled.
        assertFalse(visible(field(renderer, "mSign1")));
        mPrefs.edit().putString("user_text1", "Hello").putString("user_text2", "World")
                .putBoolean("user_text_enabled", true).commit();
        frames(3);
        assertTrue(visible(field(renderer, "mSign1")));
        assertTrue(visible(renderer.mUserText1));
        final int text = renderer.mUserTextTexture1.id;
        // Drawing of the text texture must continue over the next frames.
        final int draws = StandInGL.draws(text);
        frames(2);
        assertTrue(StandInGL.draws(text) > draws);
    }

    @Test
    public void aWindowThatTakesNoSurfaceHoldsUpNeitherItsEndNorTheNextSurface() throws Exception {
        // While windowGone is set, the engine is given no frames; it is reset in finally so later
        // tests get windows again.
        StandInEGL.windowGone(true);
        try {
            mHost = new WallpaperHost(false, 800, 480);
            assertFalse(mHost.waitFrames(1, 300));
            // Runs the surface teardown on its own thread through a FutureTask, so a hang shows as
            // a timeout after 10 seconds instead of blocking the test.
            final FutureTask<Void> gone = new FutureTask<>(() -> mHost.engine.onSurfaceDestroyed(mHost.engine.getSurfaceHolder()), null);
            new Thread(gone).start();
            gone.get(10, TimeUnit.SECONDS);
        } finally {
            StandInEGL.windowGone(false);
        }
        // A fresh surface after the failed one must still bring frames.
        mHost.engine.onSurfaceCreated(mHost.engine.getSurfaceHolder());
        frames(3);
    }

    @Test
    public void tapLowLeftShowsButtonsAndWriteOpensTheTextDialog() throws Exception {
        final RiverCastleGlRenderer renderer = start(false);
        // A tap at the lower left, (100, 400) on 800x480, shows the buttons; the press that
        // follows hits one of them.
        mHost.tap(100, 400);
        assertTrue(this.<Boolean>field(renderer, "mButtonsVisible"));
        press(400, 70);
        // The activity start is posted to the main looper, so the looper must run before it can be
        // read.
        WallpaperHost.runMainLooper(300);
        final Intent started = nextStarted();
        assertEquals(TextDisplayDialogActivity.class.getName(), started.getComponent().getClassName());
        // a tap elsewhere hides the buttons
        mHost.tap(700, 100);
        assertFalse(this.<Boolean>field(renderer, "mButtonsVisible"));
    }

    private void assertPostcardShared() throws Exception {
        // Gives the GL thread two frames in which to capture the frame and start the chooser.
        frames(2);
        final Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the SEND intent itself as EXTRA_INTENT.
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // the postcard stays private: the app shared with may read it through its content Uri
        final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(StaticSpecials.POSTCARD_FILENAME, uri.getLastPathSegment());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        final Bitmap postcard;
        // Read back through the content resolver, as the app it is shared with would read it.
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            postcard = BitmapFactory.decodeStream(in);
        }
        // The postcard has the surface's size, 800x480.
        assertEquals(800, postcard.getWidth());
        assertEquals(480, postcard.getHeight());
        // the stand-in GPU's frame is its clear colour, black
        assertEquals(0, postcard.getPixel(400, 240) & 0xffffff);
    }

    @Test
    public void postcardButtonSharesTheFrame() throws Exception {
        // Same flow as the write button, but the press at (400, 130) shares the frame.
        start(false);
        mHost.tap(100, 400);
        press(400, 130);
        assertPostcardShared();
    }

    @Test
    public void settingsButtonOpensTheSettings() throws Exception {
        start(false);
        mHost.tap(100, 400);
        press(600, 70);
        assertEquals(DroidTecLiveWallpaperSettings.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void settingsShareButtonSharesAPostcardOfTheRunningWallpaper() throws Exception {
        start(false);
        final DroidTecLiveWallpaperSettings settings = Robolectric.buildActivity(DroidTecLiveWallpaperSettings.class).setup().get();
        final Preference share = settings.findPreference("shareprefbutton");
        // Clicks the share preference in the settings; it must finish the settings and share a
        // postcard of the wallpaper already running.
        share.getOnPreferenceClickListener().onPreferenceClick(share);
        assertTrue(settings.isFinishing());
        assertPostcardShared();
    }

    @Test
    public void tapOnTheCastleWindowsTogglesTheLight() throws Exception {
        // Set before start so the light starts off at this sunset type.
        mPrefs.edit().putString("sunset_type", "2").commit();
        final RiverCastleGlRenderer renderer = start(false);
        assertFalse(this.<Boolean>field(renderer, "mCastleLightOn"));
        // Tapping the windows at (200, 200) turns the light on and fixes it; a second tap turns it
        // off and unfixes it.
        mHost.tap(200, 200);
        assertTrue(this.<Boolean>field(renderer, "mCastleLightOn"));
        assertTrue(this.<Boolean>field(renderer, "mCastleLightFixed"));
        mHost.tap(200, 200);
        assertFalse(this.<Boolean>field(renderer, "mCastleLightOn"));
        assertFalse(this.<Boolean>field(renderer, "mCastleLightFixed"));
    }

    @Test
    public void sunsetTypesSetTheSunFractionAndTintTheScene() throws Exception {
        final RiverCastleGlRenderer renderer = start(false);
        // Each type sets its fraction on commit; "3" comes last, with fraction 1, so the frames
        // drawn afterwards use that sun.
        final String[] types = { "2", "4", "5", "6", "3" };
        final float[] fractions = { 0f, 0.54f, 0.735f, 0.23f, 1f };
        for (int i = 0; i < types.length; i++) {
            mPrefs.edit().putString("sunset_type", types[i]).commit();
            assertEquals(fractions[i], renderer.mSunUpDown.getActSundownFraction(), 1e-6f);
        }
        frames(3);
        // night: the scene is drawn in the sun's very dark blue
        assertEquals(0x7ba3cb, StandInGL.lastColor(renderer.mBackgroundTexture.id) & 0xffffff);
    }

    @Test
    public void sunriseWithTheLightAlarmOpensTheAlarmScreen() throws Exception {
        mPrefs.edit().putString("sunset_type", "0").putBoolean("lightalarm_enabled", true).commit();
        start(false);
        // The broadcast is delivered on the main looper, which then starts the alarm screen.
        mApp.sendBroadcast(new Intent(SunUpDown2.SUNUP_ACTION));
        WallpaperHost.runMainLooper(50);
        assertEquals(TransparentLightAlarmActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(SunUpDown2.mAlarmRunning);
        // The flag is static and would carry over to later tests, so it is cleared here.
        SunUpDown2.mAlarmRunning = false;
    }

    @Test
    public void shakeOnStartsTheShakeListenerWithItsThreshold() throws Exception {
        final ShadowSensorManager sensors = shadowOf((SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE));
        // Robolectric's sensor manager starts with no accelerometer, so one is added before the
        // engine asks for it.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        mPrefs.edit().putBoolean("shake_enabled", true).putFloat("shakeintense", 6f).commit();
        start(false);
        assertEquals(1, sensors.getListeners().size());
        assertEquals(6f, (float) this.<Float>field(field(mHost.engine, "mShakeListener"), "mAccelThreshold"), 0f);
        // Turning shake off on commit unregisters the listener.
        mPrefs.edit().putBoolean("shake_enabled", false).commit();
        assertTrue(sensors.getListeners().isEmpty());
    }
}
