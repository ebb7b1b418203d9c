/*
 * Decides when to ask the user to rate the app and shows that request as a dialog over the
 * wallpaper. appLaunched loads titles, store ids and button labels into static fields. It counts
 * launches and records the first-launch time in a private preferences file, then starts this
 * activity once the timing thresholds are met. onCreate builds the dialog from those shared static
 * fields, so appLaunched must have run in the same process first or the labels stay empty. Each
 * button writes its choice back to the same preferences and finishes the activity.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RateDialogActivity extends Activity {

	private static final String RATER_PREFS_NAME = "de.norlerix.livewallpapers.rivercastle.free.apprater";

	private static final int DAYS_UNTIL_PROMPT = 4;
	private static final int LAUNCHES_UNTIL_PROMPT = 3;

	private static final int DAYS_UNTIL_MANDATORY_PROMPT = 7;
	private static final int HOURS_UNTIL_FURTHER_PROMPT = 50;
	private static final int LAUNCHES_UNTIL_FURTHER_PROMPT = 2;

	private static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	private static String mAppTitle = "";
	private static String mAppTitleFull = "";
	private static String mAppId = "";
	private static String mFullId = "";
	private static String mRate = "";
	private static String mHelp = "";
	private static String mFullVersion = "";
	private static SharedPreferences mPrefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty layout serves only as a host; all visible content comes from the dialog.
		setContentView(new LinearLayout(this));
		AnalyticsMaster.trackActLocation("rate_dialog");
		try {
			// Lets the live wallpaper show behind the activity window.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
			// Reopened here so the dialog's handlers get a non-null preferences object even if
			// appLaunched never ran in this process.
			mPrefs = getSharedPreferences(RATER_PREFS_NAME, Context.MODE_PRIVATE);
			showRateDialog();
		} catch (Exception e) {
			Log.e("de.norlerix.livewallpapers.rivercastle", "RateDialogActivity failed.", e);
		}
	}

	public static void appLaunched(Context mContext) {
		// Counts this call as a user launch.
		appLaunched(mContext, true);
	}

	public static void appLaunched(Context mContext, boolean byUserAction) {
		try {
			mAppTitle = mContext.getResources().getString(R.string.app_name);
			mAppTitleFull = mContext.getResources().getString(R.string.app_name_full);
			mAppId = mContext.getResources().getString(R.string.app_package_id);
			mFullId = mContext.getResources().getString(R.string.app_package_full_id);
			mRate = mContext.getResources().getString(R.string.rate);
			mHelp = mContext.getResources().getString(R.string.help);
			mFullVersion = mContext.getResources().getString(R.string.rate_fullversion);
			mPrefs = mContext.getSharedPreferences(RATER_PREFS_NAME, Context.MODE_PRIVATE);
			// Once the user has rated or declined, nothing is counted or written again.
			if (mPrefs.getBoolean("dontshowagain", false)) {
				return;
			}

			SharedPreferences.Editor editor = mPrefs.edit();
			// A launch not caused by the user leaves the counter unchanged, but the first-launch
			// date is still recorded and the thresholds still checked.
			final int launchcorrect = byUserAction ? 1 : 0;
			// Increment launch counter
			long launch_count = mPrefs.getLong("launch_count", 0) + launchcorrect;
			editor.putLong("launch_count", launch_count);

			// Get date of first launch
			Long date_firstLaunch = mPrefs.getLong("date_firstlaunch", 0);
			// Zero means no date was stored yet, so the current time becomes the start date.
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstLaunch);
			}

			// Wait at least n days or m launches before opening
			long currentTime = System.currentTimeMillis();
			// The prompt needs both at least 3 launches and 4 days (345,600,000 ms), or 7 days
			// alone (604,800,000 ms). Both products fit in an int. For example, a third launch on
			// day 2 shows nothing, that launch on day 4 prompts, and day 7 prompts regardless of
			// the count.
			if ((launch_count >= LAUNCHES_UNTIL_PROMPT && currentTime >= date_firstLaunch + DAYS_UNTIL_PROMPT * MILLIS_PER_DAY)
					|| currentTime >= date_firstLaunch + DAYS_UNTIL_MANDATORY_PROMPT * MILLIS_PER_DAY) {
				Intent rateDialog = new Intent(mContext, RateDialogActivity.class);
				// NEW_TASK is required when the context is not an Activity. NO_USER_ACTION keeps
				// the current foreground activity from treating this launch as the user leaving.
				rateDialog.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(rateDialog);
			}

			// Commits the counter and any new start date whether or not the prompt was shown.
			editor.commit();
		} catch (Exception e) {
			Log.e("de.norlerix.livewallpapers.rivercastle", "RateDialog failed.", e);
		}
	}

	private void showRateDialog() {
		// Back or stop also finishes the hosting activity so its empty window does not remain.
		final Dialog dialog = new Dialog(this) {
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				finish();
			}

			@Override
			protected void onStop() {
				super.onStop();
				finish();
			}
		};
		// One editor is shared by all button handlers below.
		final SharedPreferences.Editor editor = mPrefs.edit();
		dialog.setTitle(mHelp + " " + mAppTitle);

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(0xaf003f6f);

		final TextView tv = new TextView(this);
		tv.setText(getResources().getString(R.string.rate_question_pre) + " " + mAppTitle
				+ getResources().getString(R.string.rate_question_post));
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);

		final Button b1 = new Button(this);
		b1.setText(mRate + " " + mAppTitle);
		final RateDialogActivity activity = this;
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsMaster.trackEventButtonPressed("rate_app");
				StaticUtil.showInMarket(activity, mAppId);
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				finish();
				dialog.dismiss();
			}
		});
		ll.addView(b1);

		// The full-version button appears only when this settings flag is false, and pressing it
		// does not stop future prompts.
		if (!DroidTecLiveWallpaperSettings.mNoMoney) {
			final Button bFull = new Button(this);
			bFull.setText(mFullVersion + " " + mAppTitleFull);
			bFull.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsMaster.trackEventButtonPressed("rate_get_full");
					StaticUtil.showInMarket(activity, mFullId);
					finish();
					dialog.dismiss();
				}
			});
			ll.addView(bFull);
		}

		final Button b2 = new Button(this);
		b2.setText(getResources().getString(R.string.remind_later));
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsMaster.trackEventButtonPressed("rate_remind_later");
				// reset launch count if we remind later
				long launch_count = mPrefs.getLong("launch_count", 0);
				// Launch counting starts over, so three more launches are needed.
				if (launch_count >= 1) {
					launch_count = 0;
				}
				editor.putLong("launch_count", launch_count);
				Long date_firstLaunch = mPrefs.getLong("date_firstlaunch", 0);
				// Moves the start date to now plus 50 hours minus 4 days, that is now minus
				// 165,600,000 ms. The 4-day condition is then met 50 hours from now, and the 7-day
				// condition 122 hours from now.
				if (date_firstLaunch > 0) {
					// Shift the start date so the next reminder comes
					// a number of hours after the current time
					date_firstLaunch = System.currentTimeMillis()
							+ HOURS_UNTIL_FURTHER_PROMPT * 60 * 60 * 1000 - DAYS_UNTIL_PROMPT
							* MILLIS_PER_DAY;
					editor.putLong("date_firstlaunch", date_firstLaunch);
				}
				editor.commit();
				finish();
				dialog.dismiss();
			}
		});
		ll.addView(b2);

		final Button b3 = new Button(this);
		b3.setText(getResources().getString(R.string.no_thanks));
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsMaster.trackEventButtonPressed("rate_never_again");
				// Declining sets the same flag as rating, so appLaunched returns early from then
				// on.
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				finish();
				dialog.dismiss();
			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);
		dialog.show();
	}

}
