package com.zenlalio.cocoprin.function.index;

import com.zenlalio.cocoprin.monetize.MyCAR;

class TopActivity$6 implements Runnable
{
	TopActivity$6(TopActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// Runs off the UI thread and passes along the intent that launched the activity.
		MyCAR.notifySponsor(this.activity.getApplicationContext(), this.activity.getIntent());
	}

	final TopActivity activity;
}
