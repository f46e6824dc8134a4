package com.zenlalio.cocoprin.campaign;

import android.widget.CompoundButton;

/**
 * Copies each checkbox change into the field that dismiss reads.
 */
class DecoPriContestDialogFragment$1
	implements CompoundButton.OnCheckedChangeListener {
	final DecoPriContestDialogFragment fragment;

	DecoPriContestDialogFragment$1(DecoPriContestDialogFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
			fragment.checkboxChecked = isChecked;
	}
}
