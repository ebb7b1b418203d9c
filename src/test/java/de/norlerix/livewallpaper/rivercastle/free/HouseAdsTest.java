package de.norlerix.livewallpaper.rivercastle.free;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static de.norlerix.livewallpaper.rivercastle.free.StartAndSettingsTest.findText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * House ads from the server stand-in into the settings promo, and HttpMaster's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();
    private Application mApp;
    private HouseAdServer mServer;
    private WallpaperHost mHost;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        serve("Also new:|Lake Autumn|de.norlerix.lakeautumn");
        Files.copy(Paths.get("src/main/res/drawable-nodpi/icon512pro.png"), mFolder.getRoot().toPath().resolve(AdsMaster.HOUSE_AD_IMAGE));
        mServer = new HouseAdServer(mFolder.getRoot().toPath());
        mApp.getSharedPreferences(AdsMaster.ADS_PREFS, 0).edit().putString(AdsMaster.HOUSE_AD_URL_KEY, mServer.url()).commit();
        ProductInfoPreference.setHouseAds(null, null, null, null);
        final Field lastSuccess = AdsMaster.class.getDeclaredField("sLastSuccessHouseAdsMillis");
        lastSuccess.setAccessible(true);
        lastSuccess.setLong(null, 0);
    }

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.destroy();
        }
        mServer.close();
    }

    private void serve(final String text) throws Exception {
        Files.write(mFolder.getRoot().toPath().resolve(AdsMaster.HOUSE_AD_TEXT), text.getBytes(StandardCharsets.UTF_8));
    }

    private static View promo() {
        return new ProductInfoPreference(RuntimeEnvironment.getApplication(), null).onCreateView(null);
    }

    private void connectivityChange() {
        mHost = new WallpaperHost(false, 800, 480);
        assertTrue(mHost.waitFrames(2, 20000));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void connectivityChangeAfterFiveHoursFetchesTheHouseAdIntoThePromo() {
        connectivityChange();
        final long end = System.nanoTime() + 20000000000L;
        while (findText(promo(), "Also new:") == null && System.nanoTime() < end) {
            WallpaperHost.runMainLooper(50);
        }
        assertNotNull(findText(promo(), "Also new:"));
        assertNull(findText(promo(), mApp.getString(R.string.extrapromo_starttext)));
    }

    @Test
    public void withinFiveHoursNothingIsFetched() {
        AdsMaster.setSuccessHouseAdsMillis();
        connectivityChange();
        WallpaperHost.runMainLooper(1500);
        assertNotNull(findText(promo(), mApp.getString(R.string.extrapromo_starttext)));
    }

    @Test
    public void failedOrWarningDownloadsLeaveThePromoAsItWas() throws Exception {
        mApp.getSharedPreferences(AdsMaster.ADS_PREFS, 0).edit().putString(AdsMaster.HOUSE_AD_URL_KEY, mServer.url() + "gone/").commit();
        AdsMaster.checkUpdateHouseAds(mApp, true);
        assertNotNull(findText(promo(), mApp.getString(R.string.extrapromo_starttext)));

        mApp.getSharedPreferences(AdsMaster.ADS_PREFS, 0).edit().putString(AdsMaster.HOUSE_AD_URL_KEY, mServer.url()).commit();
        serve("<b>Warning</b>: broken|Lake Autumn|de.norlerix.lakeautumn");
        AdsMaster.checkUpdateHouseAds(mApp, true);
        assertNotNull(findText(promo(), mApp.getString(R.string.extrapromo_starttext)));
    }

    @Test
    public void existsAnswersTrueOnlyForFound() {
        assertTrue(HttpMaster.exists(mServer.url() + AdsMaster.HOUSE_AD_TEXT));
        assertFalse(HttpMaster.exists(mServer.url() + "missing.txt"));
    }
}
