/*
 * Shows a welcome screen and sends the user on to the system live wallpaper chooser. The screen is
 * two inflated layouts with a white title inserted at the top. The chooser opens right away when
 * the welcome flag is off; otherwise setWallpaper starts it. While the chooser opens, a hint toast
 * is shown again and again. onActivityResult closes the activity once the chooser returns, unless
 * mDoNotStop was set because the chooser could not be started. The analytics session runs from
 * onCreate to onDestroy.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class StartSettingsActivity extends Activity {
	/**
	 * Passed to startActivityForResult and matched again in onActivityResult, so only the
	 * chooser's result is acted on.
	 */
	private static final int REQUEST_CODE = 1;
 
	/**
	 * Set when the chooser fails to start, so the next REQUEST_CODE result leaves the activity
	 * open; it is cleared once that result is consumed.
	 */
	private boolean mDoNotStop = false;
	
	@Override
	protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        AnalyticsMaster.startTrackingSession(this);
        AnalyticsMaster.trackActLocation("start_settings");
        
        // Runs before mShowWelcome is read at the end of onCreate.
        DroidTecLiveWallpaperSettings.decideRegionSpecifics(this);
        
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        LinearLayout ll = (LinearLayout) li.inflate(R.layout.start_settings,null);
        RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.centered_image,null);
        
        ll.addView(rl);

        TextView tv = new TextView(this);
        tv.setText(R.string.welcome);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(28);
        tv.setPadding(14, 9, 9, 0);
        // Index 0 puts the title above the layout's own children, including the image appended
        // just before.
        ll.addView(tv,0);
        
        setContentView(ll);
        
        // With the welcome disabled the screen goes straight to the chooser; passing null is fine
        // because setWallpaper never reads its argument.
        if (!DroidTecLiveWallpaperSettings.mShowWelcome) {
        	setWallpaper((View) null);
        }
    }
	
	public void setWallpaper(View v) {
		try {
			String s = String.format(getResources().getString(R.string.wallpaper_choose),
					getResources().getString(R.string.app_name));
			final Toast answer = Toast.makeText(StartSettingsActivity.this, s, Toast.LENGTH_LONG);
			answer.show();
			// keep the hint visible while the chooser is opening
			final CountDownTimer countdown = new CountDownTimer(9000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					answer.show();
				}

				@Override
				public void onFinish () {
					answer.show();
				}
			};
			countdown.start();
			try {
				Intent intent = new Intent();
				intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
				startActivityForResult(intent, REQUEST_CODE);
			} catch (Exception e) {
				this.mDoNotStop = true;
				final Toast answer2 = Toast.makeText(StartSettingsActivity.this,
						R.string.live_wallpaper_feature_no, Toast.LENGTH_LONG);
				countdown.cancel();
				answer.cancel();
				answer2.show();			
			}
		} catch (Exception e) {
			// Any other failure, such as a resource lookup or format error, just closes the
			// activity.
			StartSettingsActivity.this.finish();
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes fall through and are ignored.
        switch (requestCode) {
          case REQUEST_CODE:
        	  if (mDoNotStop) {
        		  mDoNotStop = false;
        	  } else {
        		  finish();
        	  }
            break;
        }
    }
	
	public void showPreferences(View v) {
		StaticUtil.showPreferences(this);
	}
	
	@Override
	protected void onDestroy() {
		AnalyticsMaster.stopTrackingSession();
		super.onDestroy();
	}
}
