// Stand-in for Google Analytics' GoogleAnalytics: hands out trackers that log hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	boolean dryRun;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker(this, configResId);
	}

	/** Dry run: hits are only logged (nothing is ever sent by this stand-in). */
	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}
}
