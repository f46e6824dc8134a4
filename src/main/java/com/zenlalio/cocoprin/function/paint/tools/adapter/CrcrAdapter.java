/*
 * Grid adapter listing the folders inside the storage directory of the currently selected item,
 * three per row. The folder names for each group are read once, sorted, cached in memory and
 * persisted to preferences. getItem returns full folder paths, which loadIcon turns into
 * downscaled thumbnails and createTool turns into tools.
 */
package com.zenlalio.cocoprin.function.paint.tools.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.TouchDrawToolAbstract;
import com.zenlalio.cocoprin.item_pack.basic.Item;

import java.io.File;
import java.util.List;

public class CrcrAdapter extends DrawToolAdapterAbstract {
	private static final int CELL_COLUMN_NUMBER = 3;
	private static final float CRCR_SCALED_HEIGHT = 0.57f;
	private final List<Item> items;
	private final SparseArray<String[]> fileCache = new SparseArray<String[]>();
	private Item selectedItem;
	
	public CrcrAdapter(Context context) {
		super(context);
		items = Item.getCrcrItems();
	}

	@Override
	protected int getColumnCount() {
		return CELL_COLUMN_NUMBER;
	}

	@Override
	protected Bitmap loadIcon(Object toLoadPath) {
		Bitmap bitmap = null;
		String file = (String) toLoadPath + "/icon.png";
		// icon.png is preferred; cr.png is still accepted with a warning, and a folder with
		// neither file yields no icon.
		if (!new File(file).exists()) {
			file = (String) toLoadPath + "/cr.png";
			if (!new File(file).exists()) {
				return bitmap;
			} else {
				Log.w("Deprecated", "Shouldn't use “cr.png” to name of CrcrIcon");
			}
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		
		options.inSampleSize = 1;
		// Doubles the sample size until the decoded image fits within 200 by 100: an 800 by 300
		// image goes through 1, 2 and then 4, and decodes to 200 by 75.
		while (options.outWidth / options.inSampleSize > 200 || options.outHeight / options.inSampleSize > 100) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(file, options);
		return bitmap;
	}

	@Override
	public TouchDrawToolAbstract createTool(int index, DrawingView view) {
		File file = new File((String) getItem(index));
		return new ToolFactory(view).createToolFromDirectory(file);
	}

	/* (non-Javadoc)
	 * @see com.zenlalio.cocoprin.function.paint.tools.adapter.DrawToolAdapterAbstract#setupItemView(int, android.widget.ImageView)
	 */
	@Override
	protected void setupItemView(int cellWidth, ImageView cellview) {
		// Cells are 57 percent as tall as they are wide, with a tenth of the width as padding, so
		// a 320 pixel cell becomes 320 by 182 with 32 pixel padding.
		cellview.setLayoutParams(new AbsListView.LayoutParams(cellWidth, (int) (cellWidth * CRCR_SCALED_HEIGHT)));
		int padding = cellWidth / 10;
		cellview.setPadding(padding, padding, padding, padding);
	}
	
	/* (non-Javadoc)
	 * @see com.zenlalio.cocoprin.function.paint.tools.adapter.DrawToolAdapterAbstract#setSelectedIndex(int)
	 */
	@Override
	public boolean setSelectedIndex(int index) {
		// selectedItem is refreshed even when the index is unchanged and the superclass returns
		// false; an index past the end of the list leaves no selection.
		if (items != null && index < items.size()) {
			selectedItem = items.get(index);
		} else {
			selectedItem = null;
		}
		return super.setSelectedIndex(index);
	}

	@Override
	public int getCount() {
		String[] results = fileCache.get(selectedIndex);
		if (results == null) {
			// With nothing cached yet, getItem(0) loads and caches the folder list as a side
			// effect, so the recursive call then finds it; no selected item, a missing folder or
			// an empty folder gives 0.
			return getItem(0) == null ? 0 : getCount();
		} else {
			return results.length;
		}
	} 

	@Override
	public Object getItem(int index) {
		String item = null;
		String[] results = fileCache.get(selectedIndex);
		if (selectedItem == null) {
			item = null;
		} else {
			String path = selectedItem.getStorageFile(context).toString();
			if (results == null) {
				if (prefs.contains("crcr_group" + selectedIndex)) {
					// The stored list is joined with commas and ends with a trailing comma, which
					// split with limit 0 drops, so "a,b," becomes two names. Once stored, the list
					// is reused and new folders are not seen until clearCache.
					results = prefs.getString("crcr_group" + selectedIndex, null).split(",", 0);
					fileCache.append(selectedIndex, results);
				} else {
					File file = new File(path);
					if (!file.exists()) {
						return null;
					} 
					results = file.list();
					sortStrings(results);
					if (results == null || results.length <= 0) {
						return null;
					} else {
						fileCache.append(selectedIndex, results);
					}
					StringBuilder builder = new StringBuilder();
					for (String result : results) {
						builder.append(result).append(",");
					}
					prefs.edit()
					.putString("crcr_group" + selectedIndex, builder.toString())
					.commit();
				}
			}
			if (results.length == 0) {
				item = null;
			} else {
				item = path + "/" + results[index];
			}
		}
		return item;
	}
	
}
