// Stand-in for Google Analytics' Tracker: logs each hit and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final GoogleAnalytics analytics;
	private final int configResId;

	Tracker(GoogleAnalytics analytics, int configResId) {
		this.analytics = analytics;
		this.configResId = configResId;
	}

	public void send(Map<String, String> hit) {
		Log.i("Tracker", "hit (config 0x" + Integer.toHexString(configResId) + ", dry run " + analytics.dryRun + "): " + hit);
	}
}
