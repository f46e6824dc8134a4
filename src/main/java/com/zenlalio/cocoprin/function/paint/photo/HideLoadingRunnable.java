/*
 * Runs on the UI thread after processing that used the full-screen loading view. It removes the
 * view tagged loading-view from the activity content and, the first time only, shows the tutorial.
 */
package com.zenlalio.cocoprin.function.paint.photo;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class HideLoadingRunnable implements Runnable{
	final ProcessingRunnable owner;
	HideLoadingRunnable(ProcessingRunnable owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		View v = owner.fragment.getContentView().findViewWithTag("loading-view");
		owner.fragment.getContentView().removeView(v);
		/*
		 * Show tutorial only first time
		 */
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(owner.fragment.getActivity());
		if (!sp.getBoolean("tutorial_already_shown", false)) {
			// The flag is saved before showTutorial runs, so the tutorial appears once per
			// preferences store.
			sp.edit().putBoolean("tutorial_already_shown", true).commit();
			owner.fragment.showTutorial();
		}
	}
}
