package de.norlerix.livewallpaper.rivercastle.free;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not to be had here: each event the app sends is
 * written to the log under the tag "AnalyticsMaster", and nothing at all while
 * StaticSpecials.ANALYTICS_OFF is set.
 */
public class AnalyticsMaster {
	static final String LOG_TAG = "AnalyticsMaster";

	/**
	 * Every event passes through here, so ANALYTICS_OFF is checked in one place.
	 */
	private static void record(final String event, final Object value) {
		if (!StaticSpecials.ANALYTICS_OFF) {
			Log.i(LOG_TAG, event + ": " + value);
		}
	}

	public static void trackActLocation(final String location) {
		record("location", location);
	}

	public static void trackEventButtonPressed(final String button) {
		record("button", button);
	}

	public static void setCameFromVar(final String cameFrom) {
		record("came_from", cameFrom);
	}

	public static void startTrackingSession(final Context context) {
		record("session", "start " + context.getPackageName());
	}

	public static void stopTrackingSession() {
		record("session", "stop");
	}

	public static void doDispatch() {
		// The empty value is logged as "dispatch: ".
		record("dispatch", "");
	}

	public static void trackNewServerAdCheck(final boolean online) {
		record("ad_check", online ? "online" : "offline");
	}

	public static void trackServerDownload(final String url, final boolean success) {
		record("download", url + (success ? " ok" : " failed"));
	}
}
