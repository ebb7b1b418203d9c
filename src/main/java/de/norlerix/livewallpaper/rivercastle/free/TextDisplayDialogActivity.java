/*
 * Shows an editor for two user text strings and their colors, which are read from and written back
 * to the shared settings file. The static lock and fields make sure only one instance is
 * registered: onCreate finishes any earlier instance and registers itself, and onDestroy
 * unregisters it. onCreate builds the layout with createEditTextDialog, and the Ok handler writes
 * the edits back. The color buttons open a teaser dialog instead of a color chooser. The activity
 * finishes itself on pause, and also on focus loss while mNoDialogOpen is true.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Android Activity Class
 * Page with EditText views for two User defineable comment strings, and buttons: Ok, Cancel
 */
public class TextDisplayDialogActivity extends Activity {
	
	/**
	 * When true, onCreate runs even if sDoNotStart is set; onDestroy of the registered instance
	 * resets it to false.
	 */
	public static boolean sStartFromActivePrefs = false; //ONLY from activeX Prefs we are allowed to start
	
	/**
	 * Guards sActiveActivity and the start flags, so that at most one instance is registered at a
	 * time.
	 */
	static Object sActiveActLock = new Object();
	public static TextDisplayDialogActivity sActiveActivity = null;
	/**
	 * When set, onCreate finishes at once unless sStartFromActivePrefs is also true.
	 */
	public static boolean sDoNotStart = false;
	
	/**
	 * Starts true and is cleared in onCreate just before the layout is built; while true, losing
	 * window focus finishes the activity.
	 */
	private boolean mNoDialogOpen = true;
	private EditText mInput1 = null;
	private EditText mInput2 = null;
	private View mAdViewParent = null;
	private SharedPreferences mPrefs = null;
	
	/**
	 * The last teaser dialog shown; it is dismissed on focus loss and on pause so it does not
	 * outlive the activity.
	 */
	private AlertDialog mDialog;

	@Override
	protected void onDestroy() {
		// Only the registered instance clears the shared state. An older instance that a newer
		// onCreate has finished is destroyed later, and it must not unregister the newer one.
		synchronized (sActiveActLock) {
			if (sActiveActivity == this) {
				sActiveActivity = null;
				mNoDialogOpen = true;
				sStartFromActivePrefs = false;
			}
		}
		// The ad view is released here because createEditTextDialog attached it to this activity's
		// layout.
		if (mAdViewParent != null) {
			AdsMaster.removeAdView(mAdViewParent);
			mAdViewParent = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		synchronized (sActiveActLock) {
			// A second launch replaces the first: the old one is finished and unregistered before
			// this one decides whether to run.
			if (sActiveActivity != null) {
				//More than one instance found. We kill all but the last.
				sActiveActivity.finish();
				sActiveActivity = null;
			}
			
			// A blocked start returns before registering, so sActiveActivity stays null and
			// onDestroy leaves the flags untouched.
			if (TextDisplayDialogActivity.sDoNotStart == true && TextDisplayDialogActivity.sStartFromActivePrefs == false) {
				finish();
				return;
			}
		
			sActiveActivity = this;
		}
		
		
		AnalyticsMaster.trackActLocation("text_display_dialog");
		
		RateDialogActivity.appLaunched(this);
		
		//First we kill this frame - so it doesn't scratch the users view at startup
		final LinearLayout view = new LinearLayout(this);
		// An empty layout is shown first, so nothing appears if building the dialog layout fails.
		setContentView(view);

		try {
			// Show the wallpaper behind the dialog
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
			
			mNoDialogOpen = false;
			final LinearLayout layoutDialog = createEditTextDialog();
			// Null means the preferences could not be opened, so the empty layout stays.
			if (layoutDialog != null)
				setContentView(layoutDialog);
		} catch (Exception e) {
			Log.e("de.norlerix.livewallpapers.rivercastle", "RateDialogActivity failed.", e);
		}
		
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus && mNoDialogOpen) {
			if (mDialog != null)
				mDialog.dismiss();
			
			finish();
		
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	private LinearLayout createEditTextDialog () {
		LinearLayout textLayout = null;
		mPrefs = getSharedPreferences("de.norlerix.livewallpapers.rivercastle.free.settings", Context.MODE_MULTI_PROCESS);
		if (mPrefs == null) {
			StaticUtil.Log("Prefs missing!");
		} else {
			final LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			textLayout = (LinearLayout)factory.inflate(R.layout.textuser_settings, null);
			final String text1 = mPrefs.getString("user_text1", getString(R.string.userstringinit1));
			final String text2 = mPrefs.getString("user_text2", getString(R.string.userstringinit2));
			mInput1 = (EditText) textLayout.findViewById(R.id.editUserText1);
			mInput2 = (EditText) textLayout.findViewById(R.id.editUserText2);
			
			// An empty stored string keeps whatever text the inflated layout already holds.
			if (text1 != null && text1.compareTo("") != 0)
				mInput1.setText(text1);
			
			mInput1.setTextColor(mPrefs.getInt("text1color", StaticSpecials.TEXT_USER_COLOR_DEFAULT));
			
			if (text2 != null && text2.compareTo("") != 0)
				mInput2.setText(text2);
			
			mInput2.setTextColor(mPrefs.getInt("text2color", StaticSpecials.TEXT_USER_COLOR_DEFAULT));

			// Any earlier ad view is released before a new one is created, so at most one is held.
			if (mAdViewParent != null)
				AdsMaster.removeAdView(mAdViewParent);
			mAdViewParent = AdsMaster.createAdView(this, "textdialog");
			final FrameLayout frame = (FrameLayout)textLayout.findViewById(R.id.adViewFrame);
			if (frame != null && mAdViewParent != null) {
				// Index 0 puts the ad first among the frame's children.
				frame.addView(mAdViewParent, 0);
			}
		}
		return textLayout;
	}
	
	public void onDlgCancel (View view) {
		AnalyticsMaster.trackEventButtonPressed("text_cancel");
		finish();
	}
	

	public void onDlgOk (View view) {
		AnalyticsMaster.trackEventButtonPressed("text_ok");
		// If the layout was never built, Ok does nothing and the activity stays open.
		if (mPrefs != null && mInput1 != null && mInput2 != null) {
			final String value1 = mInput1.getText().toString();
			// getDefaultColor returns the color last set by setTextColor: the stored one, or the
			// default after a reset button.
			final int col1 = mInput1.getTextColors().getDefaultColor();
			
			final String value2 = mInput2.getText().toString();
			final int col2 = mInput2.getTextColors().getDefaultColor();
			
			// commit writes synchronously. Every Ok also turns user text on, even when both
			// strings are empty.
			mPrefs.edit()
			.putString ("user_text1", value1)
			.putString ("user_text2", value2)
			.putInt ("text1color", col1)
			.putInt ("text2color", col2)
			.putBoolean("user_text_enabled", true)
			.commit();
			
			finish();
		}
	}
	
	public void setColor1 (View view) {
		AnalyticsMaster.trackEventButtonPressed("set_color1");
		showColorChooserDialog(mInput1); 
	}
	public void setColor1Default (View view) {
		AnalyticsMaster.trackEventButtonPressed("set_color1_default");
		mInput1.setTextColor(StaticSpecials.TEXT_USER_COLOR_DEFAULT); 
	}
	public void setColor2 (View view) { 
		AnalyticsMaster.trackEventButtonPressed("set_color2");
		showColorChooserDialog(mInput2);
	}
	public void setColor2Default (View view) { 
		AnalyticsMaster.trackEventButtonPressed("set_color2_default");
		mInput2.setTextColor(StaticSpecials.TEXT_USER_COLOR_DEFAULT);
	}
	//TODO- choose color for text changing.
	private void showColorChooserDialog (EditText input) {
		// The EditText argument is not used; each color button leads to the same teaser dialog.
		showTeaserTextDialog();
	}
	
	private void showTeaserTextDialog () {
		final LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		final LinearLayout teaserLayout = (LinearLayout)factory.inflate(R.layout.fullversion_teaser, null);
		

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.teaserdialog_title));
		alert.setView(teaserLayout);

		alert.setPositiveButton(getString(R.string.teaserok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AnalyticsMaster.trackEventButtonPressed("teaser_ok");
				// Opens the full version's store page from inside the dialog.
				StaticUtil.showInMarket(TextDisplayDialogActivity.this, getString(R.string.app_package_full_id));
			}
		});

		alert.setNegativeButton(getString(R.string.teasercancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AnalyticsMaster.trackEventButtonPressed("teaser_cancel");
				// Canceled.
			}
		});

		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AnalyticsMaster.trackEventButtonPressed("teaser_away");
			}
		});
		
		AnalyticsMaster.trackActLocation("teaser_dialog");
		
		mDialog = alert.show();
	}
	
	//We enable a intent-link to click on for more info:
	public void gotoFullversion (View view) {
		StaticUtil.showInMarket(this, getString(R.string.app_package_full_id));
	}
	
	/**
	 * Leaving the screen always dismisses the teaser and ends the activity, so edits not confirmed
	 * with Ok are lost.
	 */
	@Override
	protected void onPause() {
		if (mDialog != null)
			mDialog.dismiss();
		finish();
		super.onPause();
	}

}
