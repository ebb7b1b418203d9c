/*
 * The start (stubs/): runs the program in Robolectric, playing the launcher and the wallpaper
 * manager. It opens StartSettingsActivity, then shows a DroidTecLiveWallpaper engine on a surface
 * of -Dsize=WIDTHxHEIGHT (800x480) for -Dseconds=N (4) and prints what the program did.
 * Not part of the default test run: mvn test -Dtest=WallpaperStart
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.content.Intent;

import java.util.Set;

import javax.microedition.khronos.egl.StandInEGL;
import javax.microedition.khronos.opengles.StandInGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

    @Test
    public void run() {
        final String[] size = System.getProperty("size", "800x480").split("x");
        final int seconds = Integer.parseInt(System.getProperty("seconds", "4"));
        final ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());

        System.out.println("launcher: starting StartSettingsActivity");
        Robolectric.buildActivity(StartSettingsActivity.class).setup();
        printStarted(app);

        System.out.println("wallpaper manager: engine on a " + size[0] + "x" + size[1] + " surface, visible");
        final WallpaperHost host = new WallpaperHost(false, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        final int startFrames = StandInEGL.frames();
        final long start = System.nanoTime();
        while (System.nanoTime() - start < seconds * 1000000000L) {
            WallpaperHost.runMainLooper(50);
        }
        final Set<Integer> textures = StandInGL.liveTextures();
        int draws = 0;
        for (final int texture : textures) {
            draws += StandInGL.draws(texture);
        }
        System.out.println("frames drawn in " + seconds + " s: " + (StandInEGL.frames() - startFrames));
        System.out.println("textures: " + textures.size() + ", draw calls: " + draws);
        printStarted(app);
        host.destroy();
        System.out.println("wallpaper destroyed, textures left: " + StandInGL.liveTextures().size());
    }

    private static void printStarted(final ShadowApplication app) {
        Intent intent;
        while ((intent = app.getNextStartedActivity()) != null) {
            System.out.println("started activity: " + intent);
        }
    }
}
