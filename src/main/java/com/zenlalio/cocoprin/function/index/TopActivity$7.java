package com.zenlalio.cocoprin.function.index;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

class TopActivity$7 implements View.OnClickListener
{
	TopActivity$7(TopActivity activity, View rootView, View dialogView, RadioButton onRadio, TopActivity$OnAttentionDismissed onDismissed)
	{
		this.activity = activity;
		this.rootView = rootView;
		this.dialogView = dialogView;
		this.onRadio = onRadio;
		this.onDismissed = onDismissed;
	}

	@Override
	public void onClick(View view)
	{
		((ViewGroup)this.rootView).removeView(this.dialogView);

		// The overlay is removed first, then the chosen value is read.
		boolean flag = this.onRadio.isChecked();

		// The same choice is written to three preference keys. commit() stores the values
		// synchronously, before onDismissed runs.
		this.activity.prefs.edit().putBoolean(this.activity.getString(2131623962), flag).putBoolean(this.activity.getString(2131623964), flag).putBoolean(this.activity.getString(2131623963), flag).commit();
		this.onDismissed.run();
	}

	final TopActivity activity;
	final View dialogView;
	final View rootView;
	final RadioButton onRadio;
	final TopActivity$OnAttentionDismissed onDismissed;
}
