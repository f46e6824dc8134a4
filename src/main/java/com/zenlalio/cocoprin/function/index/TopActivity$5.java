package com.zenlalio.cocoprin.function.index;

import android.os.CountDownTimer;

class TopActivity$5 extends CountDownTimer
{
	private final long windowMillis;

	TopActivity$5(TopActivity activity, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		
		this.activity = activity;
		this.windowMillis = 1000L;
	}
	
	final TopActivity activity;
  
	@Override
	public void onFinish()
	{
	}
	@Override
	public void onTick(long millisUntilFinished)
	{
		// Plays the voice at most once, while between 750 and 1,000 ms remain of 3,000. onFinish
		// does nothing.
		if(750L < millisUntilFinished && millisUntilFinished < 1000L)
		{
			this.activity.voicePlayer.playResource(2131099695);
			return;
		}
	}
}
