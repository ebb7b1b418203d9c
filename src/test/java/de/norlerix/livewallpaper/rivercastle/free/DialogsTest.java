/*
 * Robolectric tests of the app's dialog activities: the text dialog for the two user texts and its
 * banner, the rate prompt with its launch counting and buttons, the light alarm's brightness ramp
 * and the free-version notice. Each test starts its activity through Robolectric or
 * RateDialogActivity.appLaunched, presses buttons found by their label text, and checks the stored
 * preferences, the next started intent or the window state. setUp empties the settings and rater
 * preferences before each test. tearDown resets the static state that the dialog and alarm classes
 * keep, so no test sees another's run.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static de.norlerix.livewallpaper.rivercastle.free.StartAndSettingsTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The text dialog, the rate prompt, the light alarm and the free-version notice, each started as
 * Robolectric starts an activity.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * One day in ms, 86400000. The launch ages and the remind-later check are counted with it.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application mApp;
    private SharedPreferences mPrefs;
    private SharedPreferences mRater;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = mApp.getSharedPreferences(StaticSpecials.FREE_SETTINGS, Context.MODE_MULTI_PROCESS);
        // commit writes synchronously, so the preferences are empty before any activity reads
        // them.
        mPrefs.edit().clear().commit();
        mRater = mApp.getSharedPreferences(StaticSpecials.FREE_RATER_SETTINGS, 0);
        mRater.edit().clear().commit();
    }

    @After
    public void tearDown() {
        // Static fields outlive a test's activities. Without these resets the next text dialog
        // would find an old active instance, and the alarm flag would stay set for the next test.
        TextDisplayDialogActivity.sActiveActivity = null;
        SunUpDown2.mAlarmRunning = false;
    }

    private Intent nextStarted() {
        // Takes the next intent started on the application out of Robolectric's list, or gives
        // null when none is left.
        return shadowOf(mApp).getNextStartedActivity();
    }

    private static void click(final Object root, final String text) {
        // Takes a view or a dialog; for a dialog the search starts at its window's decor view, and
        // the view that findText finds by its text is clicked.
        final View view = root instanceof View ? (View) root : ((Dialog) root).getWindow().getDecorView();
        findText(view, text).performClick();
    }

    private ActivityController<TextDisplayDialogActivity> textDialog() {
        // setup takes the activity through create, start, resume and visible, so the dialog is on
        // screen when the test gets it.
        return Robolectric.buildActivity(TextDisplayDialogActivity.class).setup();
    }

    private static EditText input(final TextDisplayDialogActivity dialog, final int id) {
        return (EditText) dialog.findViewById(id);
    }

    @Test
    public void textDialogShowsStoredOrInitialTextsAndOkStoresThem() {
        // Only text 1 and its colour are stored, so field 1 shows the stored values and field 2
        // shows the initial string and the default colour.
        mPrefs.edit().putString("user_text1", "Stored").putInt("text1color", 0xff112233).commit();
        final TextDisplayDialogActivity dialog = textDialog().get();
        assertEquals("Stored", input(dialog, R.id.editUserText1).getText().toString());
        assertEquals(0xff112233, input(dialog, R.id.editUserText1).getCurrentTextColor());
        assertEquals(mApp.getString(R.string.userstringinit2), input(dialog, R.id.editUserText2).getText().toString());
        assertEquals(StaticSpecials.TEXT_USER_COLOR_DEFAULT, input(dialog, R.id.editUserText2).getCurrentTextColor());

        input(dialog, R.id.editUserText2).setText("New");
        // OK writes all four values, stored and untouched alike, and turns the user text on.
        click(dialog.getWindow().getDecorView(), mApp.getString(R.string.ok));
        assertTrue(dialog.isFinishing());
        assertEquals("Stored", mPrefs.getString("user_text1", null));
        assertEquals("New", mPrefs.getString("user_text2", null));
        assertEquals(0xff112233, mPrefs.getInt("text1color", 0));
        assertEquals(StaticSpecials.TEXT_USER_COLOR_DEFAULT, mPrefs.getInt("text2color", 0));
        assertTrue(mPrefs.getBoolean("user_text_enabled", false));
    }

    @Test
    public void textDialogCancelStoresNothing() {
        final TextDisplayDialogActivity dialog = textDialog().get();
        input(dialog, R.id.editUserText1).setText("Lost");
        click(dialog.getWindow().getDecorView(), mApp.getString(R.string.cancel));
        assertTrue(dialog.isFinishing());
        // Cancel writes nothing, not even the edited text.
        assertFalse(mPrefs.contains("user_text1"));
    }

    @Test
    public void colourButtonsShowTheTeaserAndDefaultButtonsReset() {
        mPrefs.edit().putInt("text1color", 0xff112233).commit();
        final TextDisplayDialogActivity dialog = textDialog().get();
        // The colour buttons are looked up in the second child of the first text field's parent,
        // so this test depends on that layout.
        final ViewGroup layout = (ViewGroup) ((ViewGroup) input(dialog, R.id.editUserText1).getParent()).getChildAt(1);
        click(layout, mApp.getString(R.string.set_color));
        final AlertDialog teaser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.teaserdialog_title), shadowOf(teaser).getTitle().toString());
        // The teaser's positive button leads to the market page of the full version. Idling the
        // main looper runs what the click posted before the started intent is read.
        teaser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(StaticUtil.createMarketLink(mApp.getString(R.string.app_package_full_id)), nextStarted().getDataString());

        click(layout, mApp.getString(R.string.set_color_default));
        // The default button sets field 1's colour back from the stored 0xff112233 to
        // TEXT_USER_COLOR_DEFAULT.
        assertEquals(StaticSpecials.TEXT_USER_COLOR_DEFAULT, input(dialog, R.id.editUserText1).getCurrentTextColor());
    }

    @Test
    public void textDialogRunsOnceAndClosesOnPause() {
        final ActivityController<TextDisplayDialogActivity> first = textDialog();
        final ActivityController<TextDisplayDialogActivity> second = textDialog();
        // Starting a second dialog finishes the first and makes the second the active one; pausing
        // the second then finishes it as well.
        assertTrue(first.get().isFinishing());
        assertEquals(second.get(), TextDisplayDialogActivity.sActiveActivity);
        assertFalse(second.get().isFinishing());
        second.pause();
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void textDialogHoldsTheBannerAndRemovesItOnDestroy() {
        final ActivityController<TextDisplayDialogActivity> controller = textDialog();
        final FrameLayout frame = (FrameLayout) controller.get().findViewById(R.id.adViewFrame);
        // The frame holds exactly one banner, labelled with the place name textdialog, and
        // destroying the activity takes it out again.
        assertEquals(1, frame.getChildCount());
        assertEquals("textdialog", ((TextView) frame.getChildAt(0)).getText().toString());
        controller.pause().stop().destroy();
        assertEquals(0, frame.getChildCount());
    }

    /** Calls appLaunched with the given state and tells whether the rate dialog opened. */
    private boolean launched(final long launchesBefore, final double daysAgo, final boolean byUser) {
        // launchesBefore is the count before this launch, and the first launch is moved daysAgo
        // days back through DAY; for example 4.01 days is 346464000 ms.
        mRater.edit().putLong("launch_count", launchesBefore)
                .putLong("date_firstlaunch", System.currentTimeMillis() - (long) (daysAgo * DAY)).commit();
        RateDialogActivity.appLaunched(mApp, byUser);
        final Intent intent = nextStarted();
        return intent != null && RateDialogActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    @Test
    public void ratePromptComesAfterThreeLaunchesAndFourDaysOrAfterSevenDays() {
        // Traced cases: 2 earlier launches plus this one make 3, and with 4.01 days passed the
        // prompt opens. 2 launches at 6.9 days do not open it, and neither do 3 launches at 3.9
        // days. A launch not made by the user stays at 2, while 7.01 days opens the prompt
        // whatever the count.
        assertTrue(launched(2, 4.01, true));
        assertFalse(launched(1, 6.9, true));
        assertFalse(launched(2, 3.9, true));
        assertFalse(launched(2, 4.01, false));
        assertTrue(launched(0, 7.01, false));
        // launches not made by the user do not count
        assertEquals(0, mRater.getLong("launch_count", -1));
        mRater.edit().putBoolean("dontshowagain", true).commit();
        // dontshowagain outweighs any count and age, here 6 launches after 30 days.
        assertFalse(launched(5, 30, true));
    }

    @Test
    public void firstLaunchIsRecorded() {
        // The one-argument appLaunched records the first launch: count 1 and a first-launch time
        // within a minute of now, with no prompt.
        RateDialogActivity.appLaunched(mApp);
        assertEquals(1, mRater.getLong("launch_count", 0));
        assertTrue(Math.abs(System.currentTimeMillis() - mRater.getLong("date_firstlaunch", 0)) < 60000);
        assertNull(nextStarted());
    }

    private Dialog rateDialog() {
        // appLaunched puts the rater state in place before the rate activity is built, and the
        // dialog it shows is taken as the latest one.
        RateDialogActivity.appLaunched(mApp);
        Robolectric.buildActivity(RateDialogActivity.class).setup();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void rateOpensTheMarketAndNeverAsksAgain() {
        // The rate button's label is the rate string and the app name joined by one space.
        click(rateDialog(), mApp.getString(R.string.rate) + " " + mApp.getString(R.string.app_name));
        assertEquals(StaticUtil.createMarketLink(mApp.getString(R.string.app_package_id)), nextStarted().getDataString());
        assertTrue(mRater.getBoolean("dontshowagain", false));
    }

    @Test
    public void fullVersionOpensItsMarketPage() {
        click(rateDialog(), mApp.getString(R.string.rate_fullversion) + " " + mApp.getString(R.string.app_name_full));
        assertEquals(StaticUtil.createMarketLink(mApp.getString(R.string.app_package_full_id)), nextStarted().getDataString());
        // Going to the full version's page does not turn the prompt off.
        assertFalse(mRater.getBoolean("dontshowagain", false));
    }

    @Test
    public void remindLaterResetsTheCountAndMovesTheFirstLaunch() {
        final Dialog dialog = rateDialog();
        mRater.edit().putLong("launch_count", 5).commit();
        click(dialog, mApp.getString(R.string.remind_later));
        assertEquals(0, mRater.getLong("launch_count", -1));
        // The first launch is put 4 days minus 50 hours back, which is 46 hours. With three more
        // launches, the four-day rule is met again after 50 hours.
        final long expected = System.currentTimeMillis() + 50L * 60 * 60 * 1000 - 4 * DAY;
        assertTrue(Math.abs(expected - mRater.getLong("date_firstlaunch", 0)) < 60000);
        assertFalse(mRater.getBoolean("dontshowagain", false));
    }

    @Test
    public void noThanksNeverAsksAgain() {
        click(rateDialog(), mApp.getString(R.string.no_thanks));
        assertTrue(mRater.getBoolean("dontshowagain", false));
        assertNull(nextStarted());
    }

    @Test
    public void lightAlarmBrightensOverTheSunTimeAndDismissEndsIt() throws Exception {
        // suntime 1 gives a ramp of one minute, 60000 ms, and the brightness starts at 0.1.
        SunUpDown2.mAlarmRunning = true;
        mPrefs.edit().putFloat("suntime", 1f).commit();
        final TransparentLightAlarmActivity alarm = Robolectric.buildActivity(TransparentLightAlarmActivity.class).setup().get();
        assertEquals(0.1f, alarm.getWindow().getAttributes().screenBrightness, 0.01f);
        final Button dismiss = (Button) alarm.findViewById(R.id.dismiss_button);
        assertTrue(dismiss.getText().toString().endsWith(mApp.getString(R.string.dismiss_light_alarm)));

        // The start time is moved back by reflection instead of waiting. 30 s of 60 gives 0.1 +
        // 0.9 × 0.5 = 0.55, and 120 s is past the end, so the brightness is exactly 1.
        final java.lang.reflect.Field start = TransparentLightAlarmActivity.class.getDeclaredField("mSunriseStartTime");
        start.setAccessible(true);
        start.setLong(alarm, System.currentTimeMillis() - 30000);
        WallpaperHost.runMainLooper(600);
        assertEquals(0.55f, alarm.getWindow().getAttributes().screenBrightness, 0.02f);
        start.setLong(alarm, System.currentTimeMillis() - 120000);
        WallpaperHost.runMainLooper(600);
        assertEquals(1f, alarm.getWindow().getAttributes().screenBrightness, 0f);

        dismiss.performClick();
        // Dismiss clears the alarm flag and finishes the activity.
        assertFalse(SunUpDown2.mAlarmRunning);
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void lightAlarmLeftWithBackStopsItsBrightnessSteps() {
        SunUpDown2.mAlarmRunning = true;
        final ActivityController<TransparentLightAlarmActivity> alarm = Robolectric.buildActivity(TransparentLightAlarmActivity.class).setup();
        alarm.get().onBackPressed();
        alarm.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After Back and destroy, no brightness step is left queued; Robolectric reports a next
        // task time of zero when nothing is scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void freeVersionNoticeShowsTheRestrictionAndOkCloses() {
        final NotInSettingsMessageActivity notice = Robolectric.buildActivity(NotInSettingsMessageActivity.class).setup().get();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.app_name_free), shadowOf(dialog).getTitle().toString());
        assertEquals(mApp.getString(R.string.free_version_backgrounds_restriction), shadowOf(dialog).getMessage().toString());
        // Pressing the neutral button and idling the main looper finishes the notice activity.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(notice.isFinishing());
    }
}
