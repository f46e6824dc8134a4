package com.zenlalio.cocoprin.function.paint.photo;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenlalio.cocoprin.fragments.ProgressDialogFragment;

/**
 * Runs on a worker thread and touches views only through handler posts.
 */
class ProcessingRunnable implements Runnable {
	final PaintBGImagesFragment fragment;
	final boolean showLoading;
	final boolean useNative;
	final boolean updateImage;
	final Handler handler;
	ProgressDialogFragment progressDialog;
	/**
	 * Set when the dismissal finds no dialog. ShowLoadingRunnable reads it, both on the UI thread.
	 */
	boolean dismissPending;
	ProcessingRunnable(PaintBGImagesFragment fragment, boolean showLoading, boolean useNative,
			boolean updateImage, Handler handler) {
		this.fragment = fragment;
		this.showLoading = showLoading;
		this.useNative = useNative;
		this.updateImage = updateImage;
		this.handler = handler;
		this.dismissPending = false;
	}
	private void postLoadingState(boolean showLoading) {
		handler.post(new ShowLoadingRunnable(this, showLoading));
	}
	private void dismissDialog(boolean showLoading) {
		if (showLoading) {
			handler.post(new HideLoadingRunnable(this));
		} else {
			// Posted after ShowLoadingRunnable, so the check and the dismissal run on the UI thread
			// once that has created the dialog.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (progressDialog == null) {
						Log.w("dismissDialog", "dialog is null. couldn't dismiss");
						dismissPending = true; // the dialog is then not shown at all
					} else {
						progressDialog.dismiss();
					}
				}
			});
		}
	}
	@Override
	public void run() {
		// Posted first, so the loading state is queued before any output is shown.
		postLoadingState(showLoading);

		Context applicationContext = fragment.getActivity().getApplicationContext();

		// Without native processing, nothing is computed and only the first output is shown.
		if (!useNative) {
			if (updateImage) {
				handler.post(new ShowFirstOutputRunnable(this));
			}
		} else {
			if (fragment.processor.processImage(applicationContext)) {
				if (updateImage) {
					handler.post(new ShowSecondOutputRunnable(this));
				}
			} else {
				Log.e("Native Error", "didn't work well...");
			}
		}

		// Runs after both success and failure, so the loading state always ends.
		dismissDialog(showLoading);
	}

}
