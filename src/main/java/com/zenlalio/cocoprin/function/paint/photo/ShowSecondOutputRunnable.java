/*
 * Posted to the UI thread by ProcessingRunnable after processImage succeeds; it loads the
 * processor's second output file into the photo view.
 */
package com.zenlalio.cocoprin.function.paint.photo;

import android.graphics.drawable.Drawable;

class ShowSecondOutputRunnable implements Runnable{
	final ProcessingRunnable owner;
	ShowSecondOutputRunnable(ProcessingRunnable owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		Drawable drawable = Drawable.createFromPath(
				owner.fragment.processor.getSecondOutput().toString());
		owner.fragment.photoView.setImageDrawable(drawable);
	}
}
