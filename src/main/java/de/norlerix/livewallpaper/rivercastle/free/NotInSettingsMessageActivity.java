/*
 * Shows a cancelable dialog with the free app name and the background restriction message, and
 * records the visit through AnalyticsMaster; cancelling or pressing OK finishes the activity.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

public class NotInSettingsMessageActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty layout as content, so only the dialog is visible.
		setContentView(new LinearLayout(this));
		AnalyticsMaster.trackActLocation("notinsettings_dialog");
        try {
        	showMessageDialog();
        } catch (Exception e) {
        	Log.e("de.norlerix.livewallpapers.rivercastle", "NotInSettingsDialogActivity failed.", e);
        }
	}
	
	private void showMessageDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.app_name_free));
		alertDialogBuilder
				.setMessage(getString(R.string.free_version_backgrounds_restriction))
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						NotInSettingsMessageActivity.this.finish();
					}
				})

				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						NotInSettingsMessageActivity.this.finish();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

}
