/*
 * Reads range, precision, default and suffix attributes from the preference XML, builds a dialog
 * with a message, a large value label between the minimum and maximum, and a seek bar, and stores
 * the chosen float. The seek bar works in integer steps: progress 0 is the minimum and each step
 * is one unit of the last kept decimal, so values are scaled up by mDecimalMultiplier going in and
 * down coming out. The value is read from storage each time the dialog view is built, changed in
 * mCurrentValue while dragging, and persisted only when the dialog closes with a positive result.
 */
package de.norlerix.livewallpaper.rivercastle.free;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog preference showing a seek bar for a float value.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
	private static final String ATTR_MIN_VALUE = "minValue";
	private static final String ATTR_DECIMALS = "decimals";
	private static final String ATTR_MAX_VALUE = "maxValue";
	private static final String ATTR_DEFAULT_VALUE = "defaultValue";
	private static final String ATTR_SUFFIX = "suffix";

	private static final int DEFAULT_MIN_VALUE = 1;
	private static final int DEFAULT_MAX_VALUE = 10;
	private static final int DEFAULT_DECIMALS = 1;
	private static final int DEFAULT_CURRENT_VALUE = 3;
	private static final String DEFAULT_SUFFIX = "";

	private final Context mContext;

    /**
     * Namespace from which the custom attributes minValue, decimals, maxValue, defaultValue and
     * suffix are read.
     */
    private static final String PREFERENCE_NS = "de.norlerix.livewallpaper.rivercastle.free";
    private final static String ANDROID_NS ="http://schemas.android.com/apk/res/android";

    private SeekBar mSeekBar;
    private TextView mSplashText,mValueText;

    private final float mMaxValue;

    private final float mMinValue;

    private final int mDecimalMultiplier;
	private float mCurrentValue;

    private final float mDefaultValue;
	private String mDialogMessage;
	private String mSuffix;

	public SeekBarPreference(Context context, AttributeSet attrs) { 
		super(context,attrs); 

		mContext = context;

		mDialogMessage = attrs.getAttributeValue(ANDROID_NS, "dialogMessage");
		if (mDialogMessage != null) {
			// A value beginning with @ is taken as a resource reference followed by its numeric id
			// and replaced by that string; plain text is used as it stands.
			if (mDialogMessage.startsWith("@")) {
				int id = Integer.parseInt(mDialogMessage.substring(1, mDialogMessage.length()));
				mDialogMessage = context.getResources().getString(id);
			}
		}

        mMinValue = attrs.getAttributeFloatValue(PREFERENCE_NS, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
        int decimals = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_DECIMALS, DEFAULT_DECIMALS);
        // Decimals 1 gives a multiplier of 10 and decimals 0 gives 1; the multiplier sets both the
        // seek bar steps per unit and whether values are shown as integers.
        mDecimalMultiplier = (int) Math.pow(10, decimals);
        mMaxValue = attrs.getAttributeFloatValue(PREFERENCE_NS, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
        mDefaultValue = attrs.getAttributeFloatValue(PREFERENCE_NS, ATTR_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);
        mSuffix = attrs.getAttributeValue(PREFERENCE_NS, ATTR_SUFFIX);
        // A missing suffix becomes the empty default so setCurrentValueText can append it without
        // printing null.
        if (mSuffix == null)
        	mSuffix = DEFAULT_SUFFIX;

	} 

	@Override 
	protected View onCreateDialogView() { 
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(mContext); 
		layout.setOrientation(LinearLayout.VERTICAL); 
		layout.setPadding(6,6,6,6); 

		mSplashText = new TextView(mContext); 
		mSplashText.setTextColor(Color.LTGRAY);
		if (mDialogMessage != null)
			mSplashText.setText(mDialogMessage);
		layout.addView(mSplashText); 

		mValueText = new TextView(mContext); 
		mValueText.setTextSize(32); 
		mValueText.setTextColor(Color.LTGRAY);
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL); 
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight=10;
		params.gravity=Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		mValueText.setLayoutParams(params);

		TextView startText, stopText;
		final int textColor = Color.GREEN;
		startText = new TextView(mContext);
		startText.setTextSize(16);
		startText.setTextColor(textColor);
		startText.setGravity(Gravity.LEFT);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight=1;
		params.gravity=Gravity.BOTTOM | Gravity.LEFT;
		startText.setLayoutParams(params);

		stopText = new TextView(mContext);
		stopText.setTextSize(16);
		stopText.setTextColor(textColor);
		stopText.setGravity(Gravity.RIGHT);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight=1;
		params.gravity=Gravity.BOTTOM | Gravity.RIGHT;
		stopText.setLayoutParams(params);

		LinearLayout valueLayout = new LinearLayout(mContext);
		valueLayout.setOrientation(LinearLayout.HORIZONTAL); 
		valueLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		valueLayout.addView(startText);
		valueLayout.addView(mValueText);
		valueLayout.addView(stopText);
		
		layout.addView(valueLayout);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mSeekBar = new SeekBar(mContext);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Reloaded from storage each time the view is built, so a value dragged in a cancelled
		// dialog does not carry over to the next opening.
		mCurrentValue = getPersistedFloat(mDefaultValue);
		
		// With no decimals the end labels drop the fraction, so a maximum of 10.0 shows as 10.
		startText.setText(mDecimalMultiplier <= 1 ? Integer.toString((int)mMinValue) : Float.toString(mMinValue));
		stopText.setText(mDecimalMultiplier <= 1 ? Integer.toString((int)mMaxValue) : Float.toString(mMaxValue));

		// With the defaults (1 to 10, one decimal) the bar has 90 steps, and a stored 3 sets
		// progress 20.
		mSeekBar.setMax((int)((mMaxValue - mMinValue) * mDecimalMultiplier));
		mSeekBar.setProgress((int) (mDecimalMultiplier * (mCurrentValue - mMinValue)));

		mSeekBar.setOnSeekBarChangeListener(this);

		setCurrentValueText();
		return layout; 
	}
	private void setCurrentValueText() {
		
		// Rounds to the kept decimals before display: 3.46 with multiplier 10 gives 34.6, rounded
		// to 35, shown as 3.5.
		float out = (float)Math.round(mCurrentValue * mDecimalMultiplier)/mDecimalMultiplier;
		String t= mDecimalMultiplier <= 1 ? Integer.toString((int)out) : Float.toString(out);
		mValueText.setText(t+mSuffix);
	}
	
	@Override 
	protected void onBindDialogView(View v) { 
		super.onBindDialogView(v); 
	} 

	@Override 
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) { 
		// Only user drags update the value; the setProgress call made while building the view has
		// fromTouch false, so the loaded mCurrentValue is kept.
		if (fromTouch) {
			
			// Progress is a step offset from the minimum: with minimum 1 and multiplier 10,
			// progress 25 gives (10 + 25) / 10 = 3.5. The change listener receives the raw
			// progress, not this float.
			mCurrentValue = (float)((int)(mMinValue * mDecimalMultiplier) + value)/mDecimalMultiplier;

			setCurrentValueText();
			callChangeListener(new Integer(value));
		}
	} 

	@Override 
	public void onStartTrackingTouch(SeekBar seek) {} 

	@Override 
	public void onStopTrackingTouch(SeekBar seek) {} 
	
	@Override 
	protected void onDialogClosed(boolean positiveResult){

		super.onDialogClosed(positiveResult); 

		// Return if change was cancelled 
		if(!positiveResult){ 
			return; 
		} 

		// Persist current value if needed 
		if(shouldPersist()){ 
			persistFloat(mCurrentValue);
		}

		// Notify activity about changes (to update preference summary line) 
		notifyChanged();
	} 

	/**
	 * Formats the summary with the persisted value.
	 */
	@Override
	public CharSequence getSummary() {
		// A summary must be set since toString is called on it; it serves as a format string for
		// the persisted float, and with no specifier in it the value is simply not shown.
		String summary = super.getSummary().toString();
        float value = getPersistedFloat(mDefaultValue);

    	return String.format(summary, value);
	}
}
