/*
 * Keeps a launch count, a start date and an opt-out flag in one preferences file. The dialog needs
 * all three checks to pass: no opt-out, at least ten launches, and seven days since the stored
 * date. The user's answer either stops further asks or starts the count again.
 */
package com.zenlalio.cocoprin.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.DialogFragmentListener;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;

/**
 * Asks for a rating once the app has been launched often enough over enough days.
 * countLaunch(Context) counts a launch; showRateDialogIfNeeded(Context, FragmentManager) shows the
 * question when it is due.
 */
public class RateThisApp {

	private static final String PREFS = "rate_this_app";
	private static final int LAUNCHES = 10;
	/**
	 * Seven days in milliseconds, 604,800,000; the L keeps the product in long arithmetic.
	 */
	private static final long DAYS = 7L * 24 * 3600 * 1000;

	public static void countLaunch(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The date is written once, at the first counted launch.
		if (!prefs.contains("install_date")) {
			editor.putLong("install_date", System.currentTimeMillis());
		}
		editor.putInt("launch_times", prefs.getInt("launch_times", 0) + 1).commit();
	}

	public static void showRateDialogIfNeeded(final Context context, FragmentManager fm) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean("opt_out", false) || prefs.getInt("launch_times", 0) < LAUNCHES
				|| System.currentTimeMillis() - prefs.getLong("install_date", System.currentTimeMillis()) < DAYS) {
			return;
		}
		MyDialogFragment.newInstance().setMessage(R.string.rate_this_app_message)
				.setPositiveLabel(R.string.rate_this_app_rate).setNegativeLabel(R.string.rate_this_app_later)
				.setListener(0, new DialogFragmentListener() {
			@Override
			public void onDialogResult(int requestCode, int resultCode) {
				// Result code 2 sets opt_out before opening the store page, so the dialog stays
				// away even if no app takes the intent. Code 3 restarts both counters. Any other
				// code changes nothing, so the dialog comes back at the next check.
				if (resultCode == 2) {
					prefs.edit().putBoolean("opt_out", true).commit();
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					} catch (ActivityNotFoundException e) {
						// no store on this device
					}
				} else if (resultCode == 3) {
					// Later: count again from now.
					prefs.edit().putLong("install_date", System.currentTimeMillis()).putInt("launch_times", 0).commit();
				}
			}
		}).show(fm);
	}
}
