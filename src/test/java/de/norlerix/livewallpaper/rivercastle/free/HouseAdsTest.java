/*
 * Checks that house-ad text and image served over HTTP from a temporary folder by HouseAdServer
 * end up in the settings promo, and how FileMaster and HttpMaster answer. setUp writes the ad
 * files into the folder and stores the server URL in the ads preferences. It also clears the
 * promo's house ads and resets AdsMaster's static last-success time to 0 by reflection, so each
 * test starts as if no fetch had ever succeeded. A fetch is started by a connectivity broadcast,
 * by a renderer's hourly check, or by calling checkUpdateHouseAds directly. promoShowsTheHouseAd
 * then polls the main looper until a freshly built promo holds the ad's text, and tearDown
 * destroys any wallpaper host and closes the server.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static de.norlerix.livewallpaper.rivercastle.free.StartAndSettingsTest.findText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * House ads from the server stand-in into the settings promo, and HttpMaster's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
    /**
     * Gives the server a fresh root folder for each test, deleted afterwards, so served files
     * never carry over between tests.
     */
    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();
    private Application mApp;
    private HouseAdServer mServer;
    private WallpaperHost mHost;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The served text is split by pipes, and its first field "Also new:" is the text the tests
        // later look for in the promo.
        serve("Also new:|Lake Autumn|de.norlerix.lakeautumn");
        // Copies a real PNG from the app's resources under the image name AdsMaster requests, so
        // the served ad has an image beside its text.
        Files.copy(Paths.get("src/main/res/drawable-nodpi/icon512pro.png"), mFolder.getRoot().toPath().resolve(AdsMaster.HOUSE_AD_IMAGE));
        mServer = new HouseAdServer(mFolder.getRoot().toPath());
        // commit writes synchronously, so the URL is stored before any fetch reads it.
        mApp.getSharedPreferences(AdsMaster.ADS_PREFS, 0).edit().putString(AdsMaster.HOUSE_AD_URL_KEY, mServer.url()).commit();
        // Clears the promo's static house ads so an ad fetched in an earlier test cannot show in
        // this one.
        ProductInfoPreference.setHouseAds(null, null, null, null);
        // Setting the last success to 0 makes it seem long past, so the five-hour limit lets a
        // fetch through; tests that need the limit call setSuccessHouseAdsMillis instead.
        final Field lastSuccess = AdsMaster.class.getDeclaredField("sLastSuccessHouseAdsMillis");
        lastSuccess.setAccessible(true);
        lastSuccess.setLong(null, 0);
    }

    @After
    public void tearDown() {
        // Only tests that started a wallpaper host have one to destroy.
        if (mHost != null) {
            mHost.destroy();
        }
        mServer.close();
    }

    private void serve(final String text) throws Exception {
        Files.write(mFolder.getRoot().toPath().resolve(AdsMaster.HOUSE_AD_TEXT), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a new promo view on each call, so it shows the current static house ads rather than
     * those of an earlier view.
     */
    private static View promo() {
        return new ProductInfoPreference(RuntimeEnvironment.getApplication(), null).onCreateView(null);
    }

    private void connectivityChange() {
        mHost = new WallpaperHost(false, 800, 480);
        // Waits up to 20 s for two drawn frames, so the wallpaper is running before the broadcast
        // is sent.
        assertTrue(mHost.waitFrames(2, 20000));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private boolean promoShowsTheHouseAd(final long millis) {
        // With millis 0 the deadline is already reached, so the loop never runs and only the
        // single check below is made.
        final long end = System.nanoTime() + millis * 1000000L;
        while (findText(promo(), "Also new:") == null && System.nanoTime() < end) {
            // Runs queued main-thread work for 50 ms so that a finished download can reach the
            // promo.
            WallpaperHost.runMainLooper(50);
        }
        return findText(promo(), "Also new:") != null;
    }

    @Test
    public void connectivityChangeAfterFiveHoursFetchesTheHouseAdIntoThePromo() {
        // The last success is 0 from setUp, so this broadcast comes more than five hours after it.
        connectivityChange();
        assertTrue(promoShowsTheHouseAd(20000));
        // The extra promo's default start text must be gone once the house ad is shown.
        assertNull(findText(promo(), mApp.getString(R.string.extrapromo_starttext)));
    }

    /** Makes the renderer's next frame an hourly check that follows the given number of checks. */
    private void hourlyCheck(final Object renderer, final int checksBefore) throws Exception {
        // Sets the check counter and moves the next check time one second into the past, so the
        // very next frame runs the check.
        final Field ticker = DroidTecGlRenderer.class.getDeclaredField("mFiveHourTicker");
        final Field nextCheck = DroidTecGlRenderer.class.getDeclaredField("mNextRoutineCheckTime");
        ticker.setAccessible(true);
        nextCheck.setAccessible(true);
        ticker.setInt(renderer, checksBefore);
        nextCheck.setLong(renderer, System.currentTimeMillis() - 1000);
    }

    @Test
    public void everyFifthHourlyCheckFetchesTheHouseAd() throws Exception {
        // The last success is set to now, so neither the five-hour rule nor a broadcast can cause
        // a fetch here; only the fifth-check rule can.
        AdsMaster.setSuccessHouseAdsMillis();
        mHost = new WallpaperHost(false, 800, 480);
        assertTrue(mHost.waitFrames(2, 20000));
        final Object renderer = WallpaperTest.field(mHost.engine, "mRenderer");
        // After three checks this one is the fourth and must not fetch; after four, the next one
        // is the fifth and must fetch.
        hourlyCheck(renderer, 3);
        // A short 1.5 s wait is enough, since no ad is expected here.
        assertFalse(promoShowsTheHouseAd(1500));
        hourlyCheck(renderer, 4);
        assertTrue(promoShowsTheHouseAd(20000));
    }

    @Test
    public void withinFiveHoursNothingIsFetched() {
        // The success is recorded now, so the broadcast below comes within five hours of it.
        AdsMaster.setSuccessHouseAdsMillis();
        connectivityChange();
        // Allows 1.5 s for a fetch that should not happen to reach the promo anyway.
        WallpaperHost.runMainLooper(1500);
        assertNotNull(findText(promo(), mApp.getString(R.string.extrapromo_starttext)));
    }

    @Test
    public void failedOrWarningDownloadsLeaveThePromoAsItWas() throws Exception {
        // Points the ads at a path under the server that serves nothing, so the download fails.
        mApp.getSharedPreferences(AdsMaster.ADS_PREFS, 0).edit().putString(AdsMaster.HOUSE_AD_URL_KEY, mServer.url() + "gone/").commit();
        AdsMaster.checkUpdateHouseAds(mApp, true);
        assertNotNull(findText(promo(), mApp.getString(R.string.extrapromo_starttext)));

        mApp.getSharedPreferences(AdsMaster.ADS_PREFS, 0).edit().putString(AdsMaster.HOUSE_AD_URL_KEY, mServer.url()).commit();
        // A download whose text starts with a bold "Warning" marker must count as failed and leave
        // the default promo text in place.
        serve("<b>Warning</b>: broken|Lake Autumn|de.norlerix.lakeautumn");
        AdsMaster.checkUpdateHouseAds(mApp, true);
        assertNotNull(findText(promo(), mApp.getString(R.string.extrapromo_starttext)));
    }

    @Test
    public void filesAreSavedForTheAppAloneAsAndroid7AndNewerAsk() {
        // With a target of Android 7 the files must still be saved and read back by the app.
        mApp.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        FileMaster.saveFile(mApp, "text", "user.txt");
        assertEquals("text", FileMaster.loadText(mApp, "user.txt"));
        assertTrue(FileMaster.saveFile(mApp, new byte[] { 1, 2 }, "data.bin"));
        AdsMaster.checkUpdateHouseAds(mApp, true);
        // promoShowsTheHouseAd(0) checks once without running the looper, so the ad must already
        // be in the promo when checkUpdateHouseAds returns.
        assertTrue(promoShowsTheHouseAd(0));
    }

    @Test
    public void aBrokenDownloadKeepsTheSavedFileAndASlowOneHoldsUpNoOtherFile() throws Exception {
        // An existing file that the broken download below must not damage.
        FileMaster.saveFile(mApp, "kept", "kept.txt");
        // Yields ten bytes and then throws, as a connection reset partway through a download does.
        final InputStream broken = new InputStream() {
            private int mRead;

            @Override
            public int read() throws IOException {
                if (mRead++ < 10) {
                    return 'x';
                }
                throw new IOException("connection reset");
            }
        };
        // A failed save returns false, keeps the old text, and leaves no partial or extra file:
        // the files folder holds only kept.txt.
        assertFalse(FileMaster.saveFile(mApp, broken, "kept.txt"));
        assertEquals("kept", FileMaster.loadText(mApp, "kept.txt"));
        assertArrayEquals(new String[] { "kept.txt" }, mApp.getFilesDir().list());

        // The pipe keeps the download open until the test writes to it.
        final PipedOutputStream network = new PipedOutputStream();
        final PipedInputStream stalled = new PipedInputStream(network);
        final FutureTask<Boolean> download = new FutureTask<>(() -> FileMaster.saveFile(mApp, stalled, "slow.txt"));
        final Thread downloading = new Thread(download);
        downloading.start();
        try {
            // PipedInputStream.read waits with a timeout while the pipe is empty, so TIMED_WAITING
            // shows the download is blocked inside saveFile.
            while (downloading.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(10);
            }
            // Loading another file on its own thread must finish within 5 s while the download is
            // stuck, so a slow download holds up no other file.
            final FutureTask<String> load = new FutureTask<>(() -> FileMaster.loadText(mApp, "kept.txt"));
            new Thread(load).start();
            assertEquals("kept", load.get(5, TimeUnit.SECONDS));
            network.write("done".getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing the pipe ends the stream and lets the download finish; because it is in
            // finally, the download thread cannot hang if an assertion fails.
            network.close();
        }
        assertTrue(download.get(5, TimeUnit.SECONDS));
        assertEquals("done", FileMaster.loadText(mApp, "slow.txt"));
    }

    @Test
    public void existsAnswersTrueOnlyForFound() {
        // exists must be true for the served text file and false for a name the server does not
        // have.
        assertTrue(HttpMaster.exists(mServer.url() + AdsMaster.HOUSE_AD_TEXT));
        assertFalse(HttpMaster.exists(mServer.url() + "missing.txt"));
    }
}
