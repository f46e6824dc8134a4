package com.zenlalio.cocoprin.function.index;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes move events so the page cannot scroll.
 */
class TopActivity$2 implements View.OnTouchListener
{
	TopActivity$2(TopActivity activity)
	{
		this.activity = activity;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return event.getAction() == MotionEvent.ACTION_MOVE;
	}
	final TopActivity activity;
}
