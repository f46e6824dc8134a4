/*
 * Makes radio buttons spread over table rows act as one group. Each radio in a row added to the
 * table gets this table as its listener, and when one becomes checked, every other radio in any
 * row is unchecked.
 */
package com.zenlalio.cocoprin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * Rows of {@link RadioButton}s of which one is checked across all rows.
 */
public class TableRadioGroup extends TableLayout implements CompoundButton.OnCheckedChangeListener {

	public TableRadioGroup(Context context) {
		super(context);
	}

	public TableRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		if (child instanceof TableRow) {
			TableRow row = (TableRow) child;
			// Only direct children of the row are hooked, as the row stands when it is added.
			for (int i = 0; i < row.getChildCount(); i++) {
				if (row.getChildAt(i) instanceof RadioButton)
					((RadioButton) row.getChildAt(i)).setOnCheckedChangeListener(this);
			}
		}
	}

	public int getRadioButtonCount() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			if (row instanceof TableRow)
				count += ((TableRow) row).getChildCount();
		}
		return count;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Unchecking the others calls back here with false, which returns at once and so ends the
		// chain.
		if (!isChecked)
			return;
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			if (!(row instanceof TableRow))
				continue;
			for (int j = 0; j < ((TableRow) row).getChildCount(); j++) {
				View radio = ((TableRow) row).getChildAt(j);
				if (radio != button && radio instanceof RadioButton)
					((RadioButton) radio).setChecked(false);
			}
		}
	}
}
