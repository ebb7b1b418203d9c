/*
 * Starts the welcome activity and the settings activity through Robolectric and checks what they
 * show and which intents their buttons and entries start. It also covers the region rule that
 * hides the promo, the entries disabled in the free version, and how SeekBarPreference maps stored
 * values to progress. setUp clears the free settings file. tearDown restores the default locale
 * and the static welcome and promo flags, which several tests change, so that test order does not
 * matter. findText is a depth-first text search, also used by HouseAdsTest. click picks a
 * preference entry by its position in the root adapter, as a tap on that list row would.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The welcome screen and the settings screen, each started from its layout or XML.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {
    private Application mApp;
    private SharedPreferences mPrefs;
    /**
     * Captured when the test object is made, so tearDown can restore whatever locale a test sets.
     */
    private final Locale mLocale = Locale.getDefault();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = mApp.getSharedPreferences(StaticSpecials.FREE_SETTINGS, Context.MODE_MULTI_PROCESS);
        // Clearing with commit makes each test start from the defaults of the settings XML.
        mPrefs.edit().clear().commit();
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        // decideRegionSpecifics and the tests change these static flags, so they are set back to
        // true for the next test.
        DroidTecLiveWallpaperSettings.mShowWelcome = true;
        DroidTecLiveWallpaperSettings.mShowPromo = true;
    }

    private static String started(final Intent intent) {
        return intent.getComponent().getClassName();
    }

    private Intent nextStarted() {
        // Each call takes the next activity intent the app started off Robolectric's queue, or
        // returns null when none is left.
        return shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * Matches the whole text exactly and returns the first match in child order. Buttons are
     * TextViews, so callers can click what it finds.
     */
    static View findText(final View view, final String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the entry as the list of the settings screen does. */
    private static void click(final DroidTecLiveWallpaperSettings settings, final String key) {
        // Positions in the root adapter match the rows of the list, so the index of the matching
        // item is the row to click.
        final ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference(key)) {
                settings.getListView().performItemClick(null, i, 0);
                return;
            }
        }
        // Fails with the key as message when no entry of the screen has that key.
        throw new AssertionError(key);
    }

    private DroidTecLiveWallpaperSettings settings() {
        // setup() runs the activity through creation to visible, so the preference screen and its
        // list exist.
        return Robolectric.buildActivity(DroidTecLiveWallpaperSettings.class).setup().get();
    }

    @Test
    public void welcomeShowsTextAboveTheIconAndSetWallpaperOpensTheChooser() {
        final StartSettingsActivity start = Robolectric.buildActivity(StartSettingsActivity.class).setup().get();
        // Child 0 of the content frame is the activity's own layout, with the welcome text first
        // and the icon layout last.
        final LinearLayout content = (LinearLayout) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(start.getString(R.string.welcome), ((TextView) content.getChildAt(0)).getText().toString());
        final RelativeLayout icon = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
        assertTrue(icon.getChildAt(0) instanceof ImageView);

        findText(content, start.getString(R.string.set_wallpaper)).performClick();
        final ShadowActivity shadow = shadowOf(start);
        // The chooser is started for a result, and the activity stays open until that result
        // arrives.
        final ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.intent.getAction());
        assertFalse(start.isFinishing());
        // Only a RESULT_OK answer from the chooser finishes the welcome screen.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(start.isFinishing());
    }

    @Test
    public void withoutAChooserTheWelcomeSaysSoAndStays() {
        // With activity checks on, starting an intent that no activity resolves fails, as on a
        // device without a wallpaper chooser.
        shadowOf(mApp).checkActivities(true);
        final StartSettingsActivity start = Robolectric.buildActivity(StartSettingsActivity.class).setup().get();
        findText(start.getWindow().getDecorView(), start.getString(R.string.set_wallpaper)).performClick();
        assertEquals(start.getString(R.string.live_wallpaper_feature_no), ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());
    }

    @Test
    public void welcomeSettingsButtonOpensTheSettings() {
        final StartSettingsActivity start = Robolectric.buildActivity(StartSettingsActivity.class).setup().get();
        findText(start.getWindow().getDecorView(), start.getString(R.string.show_prefs)).performClick();
        assertEquals(DroidTecLiveWallpaperSettings.class.getName(), started(nextStarted()));
    }

    @Test
    public void koreanLocaleSkipsTheWelcome() {
        // With Korean as the default locale, the welcome is skipped and the chooser opens at once.
        Locale.setDefault(Locale.KOREAN);
        final StartSettingsActivity start = Robolectric.buildActivity(StartSettingsActivity.class).setup().get();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER,
                shadowOf(start).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void regionDecisionHidesPromoForAsianLanguagesAndIndianSims() {
        // Each case is language, SIM country and whether the promo shows; an empty country stands
        // for a SIM without one.
        final String[][] cases = { { "ja", "de", "false" }, { "zh", "de", "false" }, { "en", "in", "false" },
                { "en", "de", "true" }, { "de", "", "true" } };
        for (final String[] c : cases) {
            Locale.setDefault(new Locale(c[0]));
            shadowOf(mApp.getSystemService(TelephonyManager.class)).setSimCountryIso(c[1]);
            DroidTecLiveWallpaperSettings.decideRegionSpecifics(mApp);
            assertEquals(c[0] + "/" + c[1], Boolean.parseBoolean(c[2]), DroidTecLiveWallpaperSettings.mShowPromo);
        }
    }

    @Test
    public void freeVersionEntriesAreDisabledAndUnticked() {
        final DroidTecLiveWallpaperSettings settings = settings();
        // Entries of the full version, disabled in the free one.
        for (final String key : new String[] { "toggleevent0", "toggleevent12", "falling_enabled", "flag_type",
                "mood_color_enabled", "sunset_type", "suntime", "lightalarm_enabled", "shake_enabled", "shakeintense",
                "fps", "watermove", "sway" }) {
            assertFalse(key, settings.findPreference(key).isEnabled());
        }
        for (final String key : new String[] { "toggleevent13", "daymood_type", "swipe_type", "resolution", "shareprefbutton" }) {
            assertTrue(key, settings.findPreference(key).isEnabled());
        }
        // Both boxes are unticked in the screen.
        assertFalse(((CheckBoxPreference) settings.findPreference("falling_enabled")).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference("shake_enabled")).isChecked());
        // The default of true here means false can only come from a value written to the file.
        assertFalse(mPrefs.getBoolean("falling_enabled", true));
    }

    @Test
    public void writeButtonOpensTheTextDialogAndSosTheBrowser() {
        final DroidTecLiveWallpaperSettings settings = settings();
        click(settings, "writeprefbutton");
        assertEquals(TextDisplayDialogActivity.class.getName(), started(nextStarted()));
        assertTrue(TextDisplayDialogActivity.sStartFromActivePrefs);
        // The static flag is reset so it cannot leak into later tests.
        TextDisplayDialogActivity.sStartFromActivePrefs = false;

        click(settings, "sosbutton");
        final Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The SOS entry opens a browser view intent for the promo site.
        assertTrue(browser.getDataString().startsWith("http://www.promo-site.example/"));
    }

    @Test
    public void shareWithoutARunningWallpaperDoesNothing() {
        // No wallpaper instance has run, so sharing has nothing to work on: nothing starts and the
        // settings stay open.
        assertNull(DroidTecLiveWallpaper.getLastUsedInstance());
        final DroidTecLiveWallpaperSettings settings = settings();
        click(settings, "shareprefbutton");
        assertFalse(settings.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void noticeEntryOpensTheFreeVersionNotice() {
        final DroidTecLiveWallpaperSettings settings = settings();
        click(settings, "backgroundsnotice");
        assertEquals(NotInSettingsMessageActivity.class.getName(), started(nextStarted()));
    }

    @Test
    public void promoShowsBothPromosAndItsImagesOpenTheMarket() {
        final DroidTecLiveWallpaperSettings settings = settings();
        final Preference promo = settings.findPreference("productinfo");
        // Builds the promo entry's row view as the list would.
        final View view = promo.getView(null, settings.getListView());
        assertTrue(findText(view, mApp.getString(R.string.fullversion_promo_endtext)) != null);
        assertTrue(findText(view, mApp.getString(R.string.extrapromo_starttext)) != null);

        // Three steps into the first children lead to the image of the full-version promo.
        final ImageView fullImage = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) view).getChildAt(0)).getChildAt(0)).getChildAt(0);
        fullImage.performClick();
        assertEquals(StaticUtil.createMarketLink(mApp.getString(R.string.rivercastle_full_package_name)),
                nextStarted().getDataString());

        // Once no activity resolves the market link, the click shows the not-found toast instead
        // of starting anything.
        shadowOf(mApp).checkActivities(true);
        fullImage.performClick();
        assertEquals(mApp.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarDialogShowsTheStoredValueAndStoresOnOkOnly() {
        mPrefs.edit().putFloat("resolution", 3f).commit();
        final SeekBarPreference resolution = (SeekBarPreference) settings().findPreference("resolution");
        assertEquals("Detail level 3", resolution.getSummary().toString());

        final ViewGroup dialog = (ViewGroup) resolution.onCreateDialogView();
        final SeekBar seekBar = (SeekBar) dialog.getChildAt(2);
        // Detail levels 1 to 5 in steps of 1 give a max of 4, and the stored 3 gives progress 2.
        assertEquals(4, seekBar.getMax());
        assertEquals(2, seekBar.getProgress());
        assertTrue(findText(dialog, "3") != null);

        // Progress 0 stands for value 1; closing without OK keeps the stored 3, and only OK stores
        // 1 and updates the summary.
        resolution.onProgressChanged(seekBar, 0, true);
        assertTrue(findText(dialog, "1") != null);
        resolution.onDialogClosed(false);
        assertEquals(3f, mPrefs.getFloat("resolution", 0f), 0f);
        resolution.onDialogClosed(true);
        assertEquals(1f, mPrefs.getFloat("resolution", 0f), 0f);
        assertEquals("Detail level 1", resolution.getSummary().toString());
    }

    @Test
    public void seekBarMapsDecimalValuesToProgressAndBack() {
        mPrefs.edit().putFloat("suntime", 3f).commit();
        final SeekBarPreference suntime = (SeekBarPreference) settings().findPreference("suntime");
        final ViewGroup dialog = (ViewGroup) suntime.onCreateDialogView();
        final SeekBar seekBar = (SeekBar) dialog.getChildAt(2);
        // 1.0 to 30.0 in steps of 0.1
        assertEquals(290, seekBar.getMax());
        // 3.0 minus the minimum 1.0 is 2.0, which is 20 steps of 0.1.
        assertEquals(20, seekBar.getProgress());
        assertTrue(findText(dialog, "3.0") != null);
        // Progress 45 gives 1.0 + 4.5, which is 5.5 minutes, stored on OK and shown in the
        // summary.
        suntime.onProgressChanged(seekBar, 45, true);
        suntime.onDialogClosed(true);
        assertEquals(5.5f, mPrefs.getFloat("suntime", 0f), 1e-6f);
        assertEquals("5.5 minutes for a sunrise or sunset", suntime.getSummary().toString());
    }
}
