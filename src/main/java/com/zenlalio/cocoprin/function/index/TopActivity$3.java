package com.zenlalio.cocoprin.function.index;

import android.os.CountDownTimer;

class TopActivity$3 extends CountDownTimer
{
	final long durationMillis;
	final int greetingRes;

	TopActivity$3(TopActivity activity, long millisInFuture, long countDownInterval, int greetingRes) {
		super(millisInFuture, countDownInterval);
		
		this.activity = activity;
		
		this.greetingRes = greetingRes;
		durationMillis = 18000L;
	}
	final TopActivity activity;
	
	@Override
	public void onFinish()
	{
		// Plays the closing voice once the full 20 s have elapsed.
		activity.voicePlayer.playResource(2131099665);
	}
	@Override
	public void onTick(long millisUntilFinished)
	{
		// True only while between 17,750 and 18,000 ms remain. With 250 ms ticks, the greeting
		// plays at most once, about 2 s in.
		if(18000L - 250L < millisUntilFinished && millisUntilFinished < 18000L)
		{
			this.activity.voicePlayer.playResource(this.greetingRes);
			return;
		}
	}
}
