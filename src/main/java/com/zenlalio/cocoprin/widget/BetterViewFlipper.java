/*
 * ViewFlipper that animates to a chosen child one neighbour at a time, sliding left or right
 * depending on direction, until the requested child is shown.
 */
package com.zenlalio.cocoprin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.zenlalio.cocoprin.R;

public class BetterViewFlipper extends ViewFlipper {

	public BetterViewFlipper(Context context) {
		super(context);
	}
	
	public BetterViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Steps one child at a time towards the target, re-entering after each animation.
	public void flipTo(int index) {
		if(index == getDisplayedChild())
			return;
		
		
		// Needs at least one child, because the modulo divides by the child count; an index past
		// the end wraps, so 5 with 3 children targets 2.
		final int target = index % getChildCount();
		
		// Halts automatic flipping so the timer does not advance children during the stepped walk.
		stopFlipping();
		
		if(getDisplayedChild() > target) {
			setInAnimation(getContext(), R.anim.slide_in_left);
			setOutAnimation(getContext(), R.anim.slide_out_right);
			getInAnimation().setAnimationListener(new Animation.AnimationListener() {
				
				final int childIndex = target;
				final BetterViewFlipper flipper = BetterViewFlipper.this;
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// With child 3 showing and a target of 1, this call shows 2, then 1, and the
					// final call returns at the equality check.
					flipper.flipTo(childIndex);
				}
			});
			showPrevious();
		}
		
		if(getDisplayedChild() < target) {
			setInAnimation(getContext(), R.anim.slide_in_right);
			setOutAnimation(getContext(), R.anim.slide_out_left);
			getInAnimation().setAnimationListener(new Animation.AnimationListener() {
				
				final int childIndex = target;
				final BetterViewFlipper flipper = BetterViewFlipper.this;
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					flipper.flipTo(childIndex);
				}
			});
			showNext();
		}
	}
}
