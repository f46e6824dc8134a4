package com.zenlalio.cocoprin.function.index;

import android.content.Context;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.zenlalio.cocoprin.fragments.ProgressDialogFragment;
import com.zenlalio.cocoprin.item_pack.basic.Item;
import com.zenlalio.cocoprin.item_pack.theme.Contents;

import java.util.List;

final class TopActivity$8 implements Runnable
{
	final boolean toExternal;
	final FragmentManager fragmentManager;
	final Context context;
	TopActivity$8(boolean toExternal, FragmentManager fragmentManager, Context context) {
		this.toExternal = toExternal;
		this.fragmentManager = fragmentManager;
		this.context = context;
	}
  
	@Override
	public void run()
	{
		// Does nothing unless external storage is mounted.
		if (!Environment.getExternalStorageState().equals("mounted"))
			return;
			
		// The location code is 0 when moving to external storage and 1 when moving back.
		List<Contents> themes = Contents.findByResLocation(this.toExternal ? 0 : 1);
		List<Item> items = Item.getItemsByResLocation(this.toExternal ? 0 : 1);

		int total = themes.size() + items.size();

		// With nothing to move, no progress dialog is shown.
		if (total == 0)
		{
			Log.i("fixer", "No item which needs fix.");

			return;
		}
		ProgressDialogFragment dialog = ProgressDialogFragment.newInstance().setTitleResId(2131624049).setMessageResId(2131624048).setMax(total);

		dialog.show(this.fragmentManager, "dataloc_fix_progress_dialog");

		int c_theme = 0;
		for(Contents theme : themes) {
			if(toExternal ? theme.moveToExternal(this.context) : theme.moveToInternal(this.context)) ++c_theme;
			// Progress advances for every entry whether or not its move succeeded, so it always
			// reaches total. Only successful moves are counted.
			dialog.incrementProgress(1);
		}

		int c_item = 0;
		for(Item item : items) {
			if(toExternal ? item.moveToExternal(this.context) : item.moveToInternal(this.context)) ++c_item;
			dialog.incrementProgress(1);
		}

		// Dismissed after both loops, so the dialog stays up for the whole move.
		dialog.dismiss();

		Log.d("Fix data saved location", c_theme + " themes and " + c_item + " basics are moved onto external-storage");
	}
}
