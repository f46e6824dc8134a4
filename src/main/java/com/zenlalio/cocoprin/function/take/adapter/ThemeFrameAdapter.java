/*
 * Serves frames from the theme packs returned by Contents.getAll. Each theme is one frame type,
 * named by its packName and shown with its icon. prepareItem selects the current theme, whose
 * numOfFrame gives the count and whose getFrameFiles gives the paths.
 */
package com.zenlalio.cocoprin.function.take.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zenlalio.cocoprin.item_pack.theme.Contents;

import java.io.File;
import java.util.List;

public class ThemeFrameAdapter extends PriFrameAdapterAbstract {
	private final List<Contents> themes;
	private Contents currentTheme;

	public ThemeFrameAdapter(final Context context) {
		super(context);
		themes = Contents.getAll();
	}

	public ThemeFrameAdapter(final Context activity, OnInitializeCompletedListener listener, boolean loadThumbnails) {
		super(activity, listener, loadThumbnails);
		themes = Contents.getAll();
	}

	@Override
	public boolean prepareItem(int position) {
		if (themes != null && position < themes.size()) {
			currentTheme = themes.get(position);
		} else {
			currentTheme = null;
		}
		return super.prepareItem(position);
	}

	@Override
	public int getFrameTypeCount() {
		return themes == null ? 0 : themes.size();
	}

	@Override
	public String getFrameName(int position) {
		return themes.get(position).packName;
	}

	@Override
	public Drawable getThumbnail(int position) {
		Bitmap thumbnail = themes.get(position).getIcon();
		return new BitmapDrawable(context.getResources(), thumbnail);
	}

	@Override
	public int getCount() {
		// The count comes from numOfFrame rather than from the files, so getItem returns null for
		// positions beyond the files that are actually present.
		return currentTheme == null ? 0 : currentTheme.numOfFrame;
	}

	@Override
	public Object getItem(int position) {
		// Needs prepareItem to have selected a theme. The frame files are fetched again on every
		// call.
		File[] frames = currentTheme.getFrameFiles(context);
		if (frames.length <= position) {
			return null;
		}

		return frames[position].toString();
	}

	@Override
	public long getItemId(int position) {
		// For theme id 2 and position 3 this gives 2 * 256 + 3 = 515, which stays distinct per
		// theme while position is below 256.
		return currentTheme.getId() * 256L + position;
	}
}
