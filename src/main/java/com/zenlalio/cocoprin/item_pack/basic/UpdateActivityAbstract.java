/*
 * Runs at most one update at a time on a new thread and reacts to the result through a callback.
 * The updating flag is set before the thread starts and cleared in each callback, so a later
 * startUpdate can run again. On success, unless silent, a download question dialog is shown. On
 * failure, a full-screen overlay is shown; it is inflated from one of three layouts the first time
 * and reused after that. On finish, the result chooses which message dialog is shown, and
 * hideUpdateOverlay lets subclasses dismiss the overlay.
 */
package com.zenlalio.cocoprin.item_pack.basic;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;
import com.zenlalio.cocoprin.item_pack.Callback;

import java.util.Random;

@SuppressLint("Registered")
public class UpdateActivityAbstract extends MyActivityAbstract {
	/**
	 * Guards startUpdate against overlapping runs; set before the thread starts and cleared by
	 * each of the three callbacks.
	 */
	boolean updating = false;
	/**
	 * Inflated lazily on the first failure and then only switched between VISIBLE and GONE, never
	 * removed.
	 */
	View overlayView;

	/**
	 * Hides the update-failure overlay if it shows; returns true when it did.
	 */
	protected boolean hideUpdateOverlay() {
		if (overlayView == null || overlayView.getVisibility() != View.VISIBLE) return false;
		overlayView.setVisibility(View.GONE);
		return true;
	}

	protected void startUpdate(final boolean silently) {
		// A call made while a run is still pending is ignored, whatever its silently argument.
		if (!updating) {
			updating = true;
			final Updater up = new Updater(this, getSupportFragmentManager());
			up.setCallback(new Callback() {
				private boolean silent = silently;
				private UpdateActivityAbstract activity = UpdateActivityAbstract.this;

				@Override
				public void onSuccess(long installedVersion) {
					updating = false;
					if (!silent) MyDialogFragment.newInstance(2)
							.setTitle(R.string.download).setMessage(R.string.question_download)
							.show(activity.getSupportFragmentManager());
				}

				@Override
				public void onFailure() {
					updating = false;
					if (overlayView != null) {
						overlayView.setVisibility(View.VISIBLE);
					} else {
						int[] layouts = { R.layout.app_updates_header0, R.layout.app_updates_header1,
							R.layout.app_updates_header2 };
						// Each header layout has an equal chance; for example, nextInt(3)
						// returning 1 selects app_updates_header1. The choice is made once,
						// because later failures reuse overlayView.
						int i = new Random().nextInt(layouts.length);
						overlayView = activity.getLayoutInflater().inflate(layouts[i], null);
						activity.addContentView(overlayView, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						// findViewById searches the whole activity, so header_updates is looked up
						// after the overlay is added; tapping it hides the overlay without
						// removing it.
						activity.findViewById(R.id.header_updates).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								overlayView.setVisibility(View.GONE);
							}
						});
					}
				}

				@Override
				public void onFinished(boolean result) {
					updating = false;
					// The result only chooses the message; both dialogs share the same title and
					// fragment argument.
					if (result) {
						MyDialogFragment.newInstance(2)
							.setTitle(R.string.download).setMessage(R.string.question_install)
							.show(activity.getSupportFragmentManager());
					} else {
						MyDialogFragment.newInstance(2)
							.setTitle(R.string.download).setMessage(2131624089)
							.show(activity.getSupportFragmentManager());
					}
				}
			});
			new Thread(up).start();
		}
	}
}
