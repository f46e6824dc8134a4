/*
 * Reopens the tutorial's click gate: when an enter animation ends it sets the flipper's tag back
 * to true, and TutorialClickListener needs that tag before it acts on another click.
 */
package com.zenlalio.cocoprin.function.paint.photo;

import android.view.animation.Animation;
import android.widget.ViewFlipper;

class TutorialAnimationListener implements Animation.AnimationListener {
	final PaintBGImagesFragment fragment;
	final ViewFlipper flipper;
	TutorialAnimationListener(PaintBGImagesFragment fragment, ViewFlipper flipper) {
		this.fragment = fragment;
		this.flipper = flipper;
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		flipper.setTag(true);
	}

	/**
	 * Repeat and start need no action; only the end of an animation changes the gate.
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
}
