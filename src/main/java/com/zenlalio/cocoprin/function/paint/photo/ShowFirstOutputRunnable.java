/*
 * Posted to the UI thread by ProcessingRunnable when native processing is skipped; it loads the
 * processor's first output file into the photo view.
 */
package com.zenlalio.cocoprin.function.paint.photo;

import android.graphics.drawable.Drawable;

class ShowFirstOutputRunnable implements Runnable{
	final ProcessingRunnable owner;
	ShowFirstOutputRunnable(ProcessingRunnable owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		Drawable drawable = Drawable.createFromPath(
				owner.fragment.processor.getFirstOutput().toString());
		owner.fragment.photoView.setImageDrawable(drawable);
	}
}
