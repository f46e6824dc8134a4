/*
 * Swallows every touch on the view it is attached to, so touches on the loading overlay never
 * reach the views underneath it.
 */
package com.zenlalio.cocoprin.function.paint.photo;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener{
	final ShowLoadingRunnable owner;
	ConsumeTouchListener(ShowLoadingRunnable owner) {
		this.owner = owner;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
