package de.norlerix.livewallpaper.rivercastle.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DroidTecLiveWallpaperSettings extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	private SharedPreferences mSharedPrefs;
  
  private final static int MEDIA_IMAGE_REQUEST_CODE = 1;

  
  static final int SCORE_DIALOG_ID = 2;

  public static boolean mShowPromo = true;
  public static boolean mShowWelcome = true;
  public static boolean mNoMoney = false;
  
@Override
protected void onCreate(Bundle icicle) {
	
    super.onCreate(icicle);
    RateDialogActivity.appLaunched(this);



    AnalyticsMaster.trackActLocation("prefs");
    
    // With MODE_MULTI_PROCESS, changes written here are re-read by the wallpaper process.
    // The name must match the one given to the preference manager below, or the preference screen
    // and this listener would use different files.
    mSharedPrefs = getSharedPreferences("de.norlerix.livewallpapers.rivercastle.free.settings", Context.MODE_MULTI_PROCESS);
    getPreferenceManager().setSharedPreferencesName("de.norlerix.livewallpapers.rivercastle.free.settings");
    
    addPreferencesFromResource(R.xml.mountainsummer_settings);
    
    mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
    

    //assigning listens to share button
	  Preference button = findPreference("shareprefbutton");
	  button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {  
	      public boolean onPreferenceClick(Preference preference) {
	    	  AnalyticsMaster.trackEventButtonPressed("prefs_share_screenshot");
	    	  	    	  
	    	  
	    	  //open share dialog and finish this window
	    	  //simply by using a more or less live wallpaper instance    	  
	    	  DroidTecLiveWallpaper.DroidTecGLEngine act = DroidTecLiveWallpaper.getLastUsedInstance();
	    	  // Sharing needs a running engine instance; if there is none, the click does nothing
	    	  // and the screen stays open.
	    	  if(act != null) {	    		  
	    		  //close this view
	    		  DroidTecLiveWallpaperSettings.this.finish();

	    		  //return to the live wallpaper and share content
		    	  act.shareContent();
	    	  }
	    	  
	    	  return true;
	      }                     
	  });

	//assigning listens to edit text button
	  button = findPreference("writeprefbutton");
	  button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {  
	      public boolean onPreferenceClick(Preference preference) {
	    	  AnalyticsMaster.trackEventButtonPressed("prefs_edit_user_text");
	    	  //open the text dialog
	    	  Intent displayActivity = new Intent(DroidTecLiveWallpaperSettings.this, TextDisplayDialogActivity.class);
	    	  // Starting with NEW_TASK, so the dialog opens as its own task.
	    	  displayActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	  // Set before starting, so the dialog can tell that it was opened from the settings
	    	  // screen.
	    	  TextDisplayDialogActivity.sStartFromActivePrefs = true;
	    	  startActivity(displayActivity);

	    	  
	    	  return true;
	      }                     
	  });
	  
	//assigning listens to promo button
	  button = findPreference("sosbutton");
	  button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {  
	      public boolean onPreferenceClick(Preference preference) {
	    	  AnalyticsMaster.trackEventButtonPressed("prefs_goto_sos");
	    	  Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
	    			  Uri.parse("http://www.promo-site.example/?utm_source=livewallpaper&utm_medium=prefsteaser&utm_campaign=sospromo"));
	    	  startActivity(browserIntent);
	    	  
	    	  return true;
	      }                     
	  });
	  
		
		 // Runs after the preference XML is loaded, because findPreference returns null before
		 // that.
		 disableFreeVersion();
		
	  

}

private void disableFreeVersion() {
	//disable and deselect entries not available in the free version
	String[] toDisableFull = {"mood_color_enabled", "mood_color",
			"toggleevent0", "toggleevent1", "toggleevent2", "toggleevent3", "toggleevent4", "toggleevent5", "toggleevent6", "toggleevent7", "toggleevent8", "toggleevent9", "toggleevent10", "toggleevent11", 
			"toggleevent12",
			"toggleevent14",
			"falling_enabled", "flag_enabled", "flag_type", "flag_color",
			"sunset_type", "lightalarm_enabled", "suntime", "sunrise_time", "shakeintense", "sunset_time", "shake_enabled",
			"fps", "watermove", "sway"};
	String[] toDeselect = {"falling_enabled", "shake_enabled"};
	
	for (String string : toDisableFull) {
		disableEntry(string);
	}
	
	
	for (String string : toDeselect) {
		deselectEntry(string);
	}
}

/**
 * Deselects a checkbox preference
 * @param pTag key of the preference
 */
private void deselectEntry(String pTag) {
	Preference pref = findPreference(pTag);
	// Only checkbox preferences can be unchecked; missing or other kinds of keys are skipped.
	if(pref != null && pref instanceof CheckBoxPreference) {
		((CheckBoxPreference)pref).setChecked(false);
	}
}

private void disableEntry(String pTag) {
	Preference pref = findPreference(pTag);
	if(pref != null) {
		pref.setEnabled(false);
	}

}
 

@Override
protected void onDestroy() {
	// Unregisters on the same preferences file it registered on in onCreate, to avoid leaking this
	// activity through the listener.
	getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(DroidTecLiveWallpaperSettings.this);
	
	
	AdsMaster.removeAdView(getListView());
		

	
	super.onDestroy();
}

@Override
public void onSharedPreferenceChanged(SharedPreferences pSharedPrefs, String pKey) {
	AnalyticsMaster.setCameFromVar("prefs");
}



@Override
protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
  super.onActivityResult(pRequestCode, pResultCode, pData);

  if (pResultCode == RESULT_OK) {

	  switch (pRequestCode) {

      case MEDIA_IMAGE_REQUEST_CODE: {
        // Let's read picked image data - its URI 

    	  Uri _uri = pData.getData();

    	  if (_uri != null) {
    		  // Let's read picked image path using content resolver
    		  String[] projection = { MediaStore.Images.Media.DATA };
    		  Cursor cursor = getContentResolver().query(_uri, projection, null, null, null);
    		  // The cursor is assumed to return a row; if the query gives null or no rows, this
    		  // throws.
    		  cursor.moveToFirst();
    		  int columnIndex = cursor.getColumnIndex(projection[0]);
    		  String filePath = cursor.getString(columnIndex);
    		  cursor.close();

    		  //store preference to support live wallpaper reloading of pic    		  
    		  mSharedPrefs.edit().putString("image_select", filePath).commit();
    		  // Writing true and then false triggers a change on "background_new" each time, which
    		  // listeners can treat as a reload signal even though the stored value ends up false.
    		  mSharedPrefs.edit().putBoolean("background_new", true).commit();
    		  mSharedPrefs.edit().putBoolean("background_new", false).commit();
    	  }
      } 
      break;
	  }
  }
}
/** Decides whether promo and welcome are shown, based on language and SIM country. */
public static void decideRegionSpecifics(Context pContext) {

	// Only mShowPromo is reset here; mShowWelcome stays false once an earlier call has cleared it.
	mShowPromo = true;
	
	String lang = "";
	String country = "";
	
	try {
		Locale locLang = Locale.getDefault();     
	    lang = locLang.getLanguage();
		
	} catch (Exception e) {
	}    

	try {
	    TelephonyManager tm = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
	    country = tm.getSimCountryIso();    		
		
	} catch (Exception e) {
		
		// If the SIM country can't be read, the language code is used instead, so the "in" check
		// below compares against the language.
		country = lang;  
	}

    
    //korean
    if(  lang.toLowerCase().startsWith("ko")) {
    	mShowPromo = false;
    	mShowWelcome = false;
    } 

    //japanese version    
    if( lang.toLowerCase().startsWith("ja")) {
    	mShowPromo = false;
    	mShowWelcome = false;
    } 

    //chinese version    
    if( lang.toLowerCase().startsWith("zh")) {
    	mShowPromo = false;
    	mShowWelcome = false;
    }
    
    //indian users
    if( country.toLowerCase().startsWith("in")) {
    	mShowPromo = false;
    	mShowWelcome = false;
    }
    
}
  


}
