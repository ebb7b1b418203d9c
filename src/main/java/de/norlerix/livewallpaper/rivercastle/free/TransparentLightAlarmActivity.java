package de.norlerix.livewallpaper.rivercastle.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.text.DateFormat;
import java.util.Date;

public class TransparentLightAlarmActivity extends Activity {

	private SharedPreferences mPrefs;
	
	private long mSunriseStartTime = -1;
	private int mTotalTime;
	
	// is set to true if Screen-Height < Screen-Width
	private boolean mIsLandscape = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sunalarm);
		AnalyticsMaster.trackActLocation("light_alarm");
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON +
				             WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED +
				             WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER +
		                     WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		getOrientation();
        OrientationEventListener orientationListener = new OrientationEventListener(this) {
            @Override public void onOrientationChanged(int orientation) {
                getOrientation();
            }
        };

		 mPrefs =  getSharedPreferences("de.norlerix.livewallpapers.rivercastle.free.settings", Context.MODE_PRIVATE);

		 startSunrise();
	}

	private void getOrientation() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
 		mIsLandscape = display.getWidth() > display.getHeight();
 	}
	
	// used to schedule the repeated brightness steps of mDimmer
	private final Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
        }
	};

	public void startSunrise() {
		// this time in ms. equals the user's preference given in minutes
		mTotalTime = (int) (mPrefs.getFloat("suntime", 3.0f) * 60 * 1000);
		mDimmer.run();
	}

	final private Runnable mDimmer = new Runnable()
	{
		@Override
		public void run() {
			if (SunUpDown2.mAlarmRunning) {
				WindowManager.LayoutParams layoutParams =  getWindow().getAttributes();
				// get the current time to get the correct brightness level
				if (mSunriseStartTime < 0) {
					mSunriseStartTime = System.currentTimeMillis();
				}
				
				// Fraction of the sunrise elapsed, e.g. with 180000 ms total and 90000 ms elapsed
				// this gives 0.5.
				float brightness = 1 - (float)(mTotalTime - (System.currentTimeMillis() - mSunriseStartTime)) / mTotalTime;
				// Maps 0..1 onto 0.1..1, so the 0.5 above becomes 0.55 and the screen never starts
				// fully dark.
				brightness = 0.1f + 0.9f * brightness;
				
				// Clamped because the fraction passes 1 once the sunrise time is over, and goes
				// below 0 if the clock moves back.
				if (brightness > 1) brightness = 1;
				else if (brightness < 0.1f) brightness = 0.1f;
				
				
				layoutParams.screenBrightness = brightness;
		        		
				getWindow().setAttributes(layoutParams);
				
				Button dismissText = (Button)getWindow().findViewById(R.id.dismiss_button);
				if (dismissText != null) {
					CharSequence dismissMsg = getResources().getText(R.string.dismiss_light_alarm);
					Date date = new Date();
					DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
					// Landscape screens get the time and message on one line, portrait on two.
					dismissText.setText(dateFormat.format(date) + (mIsLandscape ? " " : "\n") + dismissMsg);
				}
				
				// Reschedules itself every 500 ms; the loop ends once SunUpDown2.mAlarmRunning is
				// false or the activity is destroyed.
				mHandler.postDelayed(mDimmer, 500);
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Left by the back button, the alarm is still running: its brightness steps end here.
		mHandler.removeCallbacks(mDimmer);
		super.onDestroy();
	}
	
	public void onDismissClicked(View view) {
		AnalyticsMaster.trackEventButtonPressed("sunrise_dismiss_clicked");
		// reset for the next run
		mSunriseStartTime = -1;
		SunUpDown2.mAlarmRunning = false;
		finish();
	}
}
