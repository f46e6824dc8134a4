/*
 * Image button that beats by alternating a pulse-in and a pulse-out animation: the end of each
 * animation starts the other while beating is true. start sets the flag and launches the cycle.
 * stop clears it, so the cycle ends once the running animation finishes, and detaching from the
 * window stops it the same way.
 */
package com.zenlalio.cocoprin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.zenlalio.cocoprin.R;

public class PulseImageButton extends ImageButton implements IPulseView {

	final static String TAG = PulseImageButton.class.getSimpleName();
	
	/**
	 * Field initializers run after the superclass constructor, so getContext already returns the
	 * view's context here.
	 */
	final Animation pulseInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pulse_in),
			pulseOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pulse_out);

	/**
	 * Starts as true, but nothing animates until start is called.
	 */
	boolean beating = true;
	
	public PulseImageButton(Context context) {
		super(context);
		initListeners();
	}
	
	public PulseImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners();
	}
	
	public PulseImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListeners();
	}
	
	// Chains the two animations so each one starts the other while beating.
	private void initListeners() {
		
		pulseInAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			final PulseImageButton button = PulseImageButton.this;
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Checked at the end of each half, so stop takes effect after the current
				// animation instead of cutting it short.
				if(button.beating) {
					button.startAnimation(button.pulseOutAnimation);
				} else {
					Log.d(TAG, "stop heartbeat!!");
				}
			}
		});
		
		pulseOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			final PulseImageButton button = PulseImageButton.this;
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(button.beating) {
					button.startAnimation(button.pulseInAnimation);
				} else {
					Log.d(TAG, "stop heartbeat!!");
				}
			}
		});
	}
	
	@Override
	public void start() {
		beating = true;
		startAnimation(pulseInAnimation);
		
		Log.d(TAG, "start heartbeat!!");
	}

	@Override
	public void stop() {
		beating = false;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the chain so it does not keep restarting on a detached view.
		stop();
	}
}
