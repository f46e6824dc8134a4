/*
 * A ListAdapter that also has frame types: a count, a name and thumbnail for each type,
 * prepareItem to select a type, and preview drawables for a position or a view.
 */
package com.zenlalio.cocoprin.function.take.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

public interface IPriFrameAdapter extends ListAdapter {
	public int getFrameTypeCount();

	public boolean prepareItem(int position);

	public String getFrameName(int position);

	public Drawable getThumbnail(int position);

	public Drawable getPreviewDrawable(int position, int[] sizes);

	public Drawable getViewPreview(View view, int[] sizes);

	public int getViewPosition(View view);
}
