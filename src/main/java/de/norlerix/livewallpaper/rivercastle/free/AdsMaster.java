package de.norlerix.livewallpaper.rivercastle.free;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * House ads for the settings promo and the banner of the text dialog.
 * <p>
 * The house ad is a text "start text|link text|package id" at HOUSE_AD_TEXT and an image at
 * HOUSE_AD_IMAGE below the address in the setting "house_ad_url" of the preferences ADS_PREFS.
 * <p>
 * There is no ad network here: the banner from createAdView is a stand-in, a plain text view.
 */
public class AdsMaster {
	public static final Object sHouseAdLoadGuardian = new Object();

	static final String ADS_PREFS = StaticSpecials.TAG + ".ads";
	static final String HOUSE_AD_URL_KEY = "house_ad_url";
	static final String DEFAULT_HOUSE_AD_URL = "http://www.promo-site.example/housead/";
	static final String HOUSE_AD_TEXT = "housead.txt";
	static final String HOUSE_AD_IMAGE = "housead.png";
	private static final String AD_VIEW_TAG = "AdsMaster.adView";

	/**
	 * Stays 0 until setSuccessHouseAdsMillis runs, so the time since then is the whole current
	 * epoch time and reads as long ago.
	 */
	private static long sLastSuccessHouseAdsMillis = 0;

	public static void setSuccessHouseAdsMillis() {
		sLastSuccessHouseAdsMillis = System.currentTimeMillis();
	}

	/**
	 * @return ms since the last successful check; a check that never happened counts as long ago
	 */
	public static long getTimeSinceLastSuccessfulHouseAdCheckMillis() {
		return System.currentTimeMillis() - sLastSuccessHouseAdsMillis;
	}

	/**
	 * Fetches the house ad and hands it to the settings promo; a failed or warning-marked download
	 * leaves the promo as it was.
	 * @param synchronous true fetches in the calling thread, false in a thread of its own
	 */
	public static void checkUpdateHouseAds(final Context context, final boolean synchronous) {
		final Runnable update = new Runnable() {
			@Override
			public void run() {
				// The application context keeps a background download from holding on to the
				// caller, such as an activity that has already ended.
				updateHouseAds(context.getApplicationContext());
			}
		};
		if (synchronous) {
			update.run();
		} else {
			// Each call starts its own thread, and the download stays off the calling thread.
			new Thread(update, "HouseAdUpdate").start();
		}
	}

	private static void updateHouseAds(final Context context) {
		// The file names are appended as they are, so a stored address needs its trailing "/", as
		// the default has.
		final String baseUrl = context.getSharedPreferences(ADS_PREFS, Context.MODE_PRIVATE).getString(HOUSE_AD_URL_KEY, DEFAULT_HOUSE_AD_URL);
		// Null stands for a failed download or a warning-marked one; either way the promo stays as
		// it was.
		final String text = HttpMaster.downloadGetTextWarningCheck(context, baseUrl + HOUSE_AD_TEXT);
		if (text == null) {
			return;
		}
		// split takes a regex, so "|" must be escaped; trailing empty parts are dropped, so "a|b|"
		// gives 2 parts and is refused.
		final String[] parts = text.split("\\|");
		// The image is fetched only after the text has split into exactly three parts.
		if (parts.length != 3 || !HttpMaster.downloadSaveFile(context, baseUrl + HOUSE_AD_IMAGE, HOUSE_AD_IMAGE)) {
			return;
		}
		// A saved file that does not decode gives null and leaves the promo unchanged.
		final Bitmap bitmap = FileMaster.loadBitmap(context, HOUSE_AD_IMAGE);
		if (bitmap != null) {
			// Trimming drops spaces and a line end the text file may carry; the order is start
			// text, link text, package id.
			ProductInfoPreference.setHouseAds(bitmap, parts[0].trim(), parts[1].trim(), parts[2].trim());
		}
	}

	/**
	 * @return the banner for the given place; a stand-in view, as there is no ad network
	 */
	public static View createAdView(final Activity activity, final String place) {
		final TextView banner = new TextView(activity);
		banner.setText(place);
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.DKGRAY);
		// removeAdView uses this tag to tell its own banners from other views.
		banner.setTag(AD_VIEW_TAG);
		return banner;
	}

	/**
	 * Takes a banner from createAdView out of its parent; other views stay.
	 */
	public static void removeAdView(final View view) {
		// An untagged view or a detached banner is left alone, so repeated calls do nothing.
		if (view != null && AD_VIEW_TAG.equals(view.getTag()) && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
