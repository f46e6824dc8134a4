package com.zenlalio.cocoprin.function.paint.photo;

import android.view.LayoutInflater;
import android.view.View;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.ProgressDialogFragment;

/**
 * Posted at the start of processing to show either the full overlay or a progress dialog.
 */
class ShowLoadingRunnable implements Runnable {
	final ProcessingRunnable owner;
	final boolean showLoading;
	ShowLoadingRunnable(ProcessingRunnable owner, boolean showLoading) {
		this.owner = owner;
		this.showLoading = showLoading;
	}
	@Override
	public void run() {
		if (showLoading) {
			// set up the loading view and consume all touches while loading
			LayoutInflater inflater = owner.fragment.getInflater();
			final View v = inflater.inflate(R.layout.fragment_loading, null, false);
			// HideLoadingRunnable finds the overlay by this tag.
			v.setTag("loading-view");
			v.setOnTouchListener(new ConsumeTouchListener(this));
			owner.fragment.getContentView().addView(v);
		} else {
			// Skips the dialog when dismissPending is already set. Otherwise the dialog would never
			// be dismissed.
			if (!owner.dismissPending) {
				owner.progressDialog = ProgressDialogFragment.newInstance(1);
				owner.progressDialog.setTitleResId(R.string.effects_progress_title)
				.setMessageResId(R.string.effects_progress_msg)
				.showDialog(owner.fragment.getActivity().getSupportFragmentManager());
			}
		}
	}
}
