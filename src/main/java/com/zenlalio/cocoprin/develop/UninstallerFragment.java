/*
 * Developer list of installed item packs: each row shows the serial, theme name, id and theme
 * directory, and its icon is loaded through a BackWorker. Rows with a theme get a checkbox tagged
 * with the theme id. The uninstall button deletes the theme and contents rows for each ticked box,
 * removes the theme directory and rebuilds the list. The Controller from getController lets
 * another fragment trigger that rebuild through a weak reference.
 */
package com.zenlalio.cocoprin.develop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.item_pack.theme.Contents;
import com.zenlalio.cocoprin.item_pack.theme.Theme;
import com.zenlalio.cocoprin.util.BackWorker;
import com.zenlalio.cocoprin.util.FileUtility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UninstallerFragment extends Fragment implements View.OnClickListener {

	/**
	 * Holds only the checkboxes of rows that have a theme; cleared and refilled on every
	 * populateList.
	 */
	private final List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	
	private File fileInFilesDir(String fileName) {
		Activity activity = getActivity();
		return new File(activity.getFilesDir(), fileName);
	}
	
	@SuppressWarnings("unchecked")
	private void uninstallTheme(int themeId) {
		// Matches on the tid column. No match logs an error and deletes nothing. If several rows
		// match, all of them are deleted, but contents are looked up only for the first.
		List<Theme> removingThemes = 
				new Select().from(Theme.class)
					.where("tid = ?", themeId).execute();
		if (removingThemes.size() < 1) {
			Log.e("Uninstaller", "Error occurred in uninstalling!!");
			return;
		} else if (removingThemes.size() > 1)
			Log.w("Uninstaller", "Mystery occurred in uninstalling!?");
		// Contents rows point to a theme through the Theme column, compared here with the theme's
		// row id from getId().
		List<Contents> removingitems = 
				new Select().from(Contents.class)
					.where("Theme = ?", removingThemes.get(0).getId()).execute();
		if (removingitems.size() < 1)
			Log.e("Uninstaller", "Failed to delete an old data "
					+ "from the table.");
		else if (removingitems.size() > 1)
			Log.w("Uninstaller", "Mystery occurred in uninstalling!?");
		for (Model m : removingThemes) {
			m.delete();
			Log.d("Uninstaller",
					"Succeeded to delete a row from DB-table \u201Cthemes\u201D");
		}
		for (Model m : removingitems) {
			m.delete();
			Log.d("Uninstaller",
					"Succeeded to delete a row from DB-table "
							+ "\u201Citem_packs\u201D");
		}
		// The directory removed is the first contents row's, internal or external.
		int removed = FileUtility
				.deleteRecursively(removingitems.get(0).getThemeDir(getActivity()));
		if (removed > 0)
			Log.d("Uninstaller", "Succeeded to remove " + removed
					+ " old files and directories in total.");
		else
			Log.e("Uninstaller",
					"Couldn't remove old files and directory.");
		Log.i("Uninstaller", "Succeeded to uninstall an item "
				+ "whose serial is \u201C" + themeId + "\u201D.");
	}
	
	private void populateList(View layout, LayoutInflater inflater) {
		// Does nothing when called before a view or inflater is available.
		if (layout == null || inflater == null)
			return;
		ViewGroup itemGroups = (ViewGroup) layout.findViewById(R.id.item_groups);
		List<Contents> items = Contents.getAllOrderedByTheme();
		BackWorker backWorker = new BackWorker(3);
		// The list is rebuilt from scratch, so old rows and their checkboxes are dropped before
		// new ones are added.
		itemGroups.removeAllViews();
		checkBoxes.clear();
		Context appContext = getActivity().getApplicationContext();
		for (Contents itemPack : items) {
			View itemGroup = inflater.inflate(R.layout.uninstaller_item, null, false);
			String itemSerial = itemPack.serial;
			TextView t = (TextView) itemGroup.findViewById(R.id.serial);
			t.setText("Serial: " + itemSerial);
			// Rows without a theme show only their serial and icon and get no registered checkbox,
			// so they cannot be picked for uninstall.
			if (itemPack.theme != null) {
				String name = itemPack.theme.tname;
				t = (TextView) itemGroup.findViewById(R.id.name);
				t.setText("Name: " + name);
				String id = String.valueOf(itemPack.theme.id);
				t = (TextView) itemGroup.findViewById(R.id.id);
				t.setText("ID: " + id);
				String resLoc = itemPack.getThemeDir(appContext).toString();
				t = (TextView) itemGroup.findViewById(R.id.resloc);
				t.setText("ResLoc: " + resLoc);
				CheckBox cb = (CheckBox) itemGroup.findViewById(R.id.checkbox);
				// The tag is the theme id as a String; onClick parses it back with
				// Integer.valueOf.
				cb.setTag(id);
				checkBoxes.add(cb);
			}
			// Loads the icon in the background
			backWorker.submit(new IconLoader(this, itemPack, itemGroup));
			
			itemGroups.addView(itemGroup);
		}
	}
	
	final void refreshList() {
		// Skips the rebuild when the fragment has no activity, for example after it has been
		// detached.
		if (getActivity() != null) {
			populateList(getView(), getActivity().getLayoutInflater());
		}
	}
	
	public Controller getController() {
		// Both arguments are this fragment; refresh reaches it through the weak reference.
		return new Controller(this, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.uninstall_button:
			// Each ticked box is uninstalled in turn, then the list is rebuilt once, which also
			// drops the ticks.
			for (CheckBox cb : checkBoxes) {
				if (cb.isChecked()) {
					Object tag = cb.getTag();
					if (tag instanceof String) {
						uninstallTheme(Integer.valueOf((String) tag));
					}
				}
			}
			refreshList();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View layout = inflater.inflate(R.layout.uninstaller, container, false);
		layout.findViewById(R.id.uninstall_button).setOnClickListener(this);
        populateList(layout, inflater);		
		
        return layout;
	}

	static class IconLoader implements BackWorker.Work {
		final UninstallerFragment fragment;
		final Contents contents;
		final View itemView;
		
		IconLoader(UninstallerFragment fragment, Contents itemPack,
				View itemGroup) {
			this.fragment = fragment;
			this.contents = itemPack;
			this.itemView = itemGroup;
		}
		
		/**
		 * Runs through compute, and the result is delivered to onResult.
		 */
		public Bitmap loadBitmap() {
			return contents.getIcon();
		}
		
		public void showBitmap(Bitmap result) {
			// A null result from getIcon fails the instanceof test, leaving the icon view
			// unchanged.
			if (result instanceof Bitmap) {
				ImageView iv = (ImageView) itemView.findViewById(R.id.icon);
				iv.setImageBitmap(result);
			}
		}
		
		@Override
		public void onResult(Object result) {
			showBitmap((Bitmap) result);
		}
		
		@Override
		public Object compute() {
			return loadBitmap();
		}
	}

	public static class Controller
	{
		private final WeakReference<UninstallerFragment> fragmentRef;
		final UninstallerFragment fragment;

		Controller(UninstallerFragment fragment, UninstallerFragment target)
		{
			this.fragment = fragment;
			fragmentRef = new WeakReference<UninstallerFragment>(target);
		}
		
		public boolean refresh()
		{
			// Returns false once the referenced fragment has been collected; otherwise it rebuilds
			// the list and returns true.
			UninstallerFragment f = (UninstallerFragment)fragmentRef.get();
			if (f == null)
				return false;
			f.refreshList();
			return true;
		}
	}
}
