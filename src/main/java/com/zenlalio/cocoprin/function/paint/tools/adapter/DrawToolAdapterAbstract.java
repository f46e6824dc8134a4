/*
 * Base adapter for a grid of tool icons, where subclasses supply the column count, cell shape,
 * items, icon loading and tool creation. getView sizes new cells from the screen width and starts
 * an AsyncTask for each cell. The task looks for the icon in a shared memory cache, then in Base64
 * PNG strings stored in this adapter's preferences, and only then calls loadIcon. At most four
 * loads run at once; extra loads wait on a stack and start as running tasks end. Each cell's tag
 * holds its position, which the load tasks and createToolForView read back.
 */
package com.zenlalio.cocoprin.function.paint.tools.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.TouchDrawToolAbstract;
import com.zenlalio.cocoprin.util.ItemIconLruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public abstract class DrawToolAdapterAbstract extends BaseAdapter {
	
	/**
	 * Loads beyond the running limit wait here; because this is a stack, the most recently queued
	 * request starts first.
	 */
	final Stack<Pair> pendingTasks = new Stack<Pair>();
	int runningTasks = 0;
	
	protected final Context context;
	protected final SharedPreferences prefs;
	protected int selectedIndex = 0;
	/**
	 * Serves as both the preferences file name and the prefix of memory-cache keys, so each
	 * adapter subclass keeps its own icons.
	 */
	final String prefsName = getClass().getSimpleName();
	private ViewGroup lastParent;
	final ItemIconLruCache iconCache;
	
	public DrawToolAdapterAbstract(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		this.iconCache = ItemIconLruCache.getInstance(context);
	}
	
	public final int getPositionFromView(View view) {
		return (Integer) view.getTag();
	}
	
	protected abstract int getColumnCount();
	
	protected abstract Bitmap loadIcon(Object item); 
	
	@Deprecated
	public abstract TouchDrawToolAbstract createTool(int index, DrawingView view);
	
	public final TouchDrawToolAbstract createToolForView(View view, DrawingView drawingView) {
		return createTool(((Integer) view.getTag()), drawingView);
	}
	
	protected abstract void setupItemView(int itemWidth, ImageView item);
	
	class Pair {
		public AsyncTask<Object, Void, Bitmap> task;
		public Object item;
		final DrawToolAdapterAbstract adapter;
		Pair(DrawToolAdapterAbstract adapter) { this.adapter = adapter; }
	}
	
	public boolean setSelectedIndex(int index) {
		// Returns false for the current index, so no refresh is requested; otherwise
		// notifyDataSetChanged makes the grid rebuild its cells for the new group.
		if (selectedIndex == index) {
			return false;
		} else {
			selectedIndex = index;
			notifyDataSetChanged();
			return true;
		}
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	protected int getDefaultIcon(int position) {
		// 預設背景的 drawable 資源 ID
		return 2130837569;
	}
	
	public final TouchDrawToolAbstract createToolAt(int position, DrawingView view) {
		return createTool(position, view);
	}
	
	protected static final void sortStrings(String[] results) {
		if (results != null) {
			// Sorts in place by natural String order, which is case-sensitive, so Z.png comes
			// before a.png; null input is ignored.
			List<String> list = new ArrayList<String>();
			for (String result : results) {
				list.add(result);
			}
			Collections.sort(list, 
			new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
				
			});
			for (int index = 0; index < results.length; index++) {
				results[index] = list.get(index);
			}
		}
	}
	
	public final void clearCache() {
		// Only the preferences are cleared, which removes the stored folder lists and encoded
		// icons; the shared memory cache and in-memory lists kept by subclasses are left as they
		// are.
		prefs.edit().clear().commit();
	}
	
	@Override
	public long getItemId(int position) {
		// Combines group and position so ids stay distinct while position is below 4096: group 2,
		// position 5 gives 8197. The id also keys both icon caches.
		return selectedIndex * 4096 + position;
	}
	
	@Override
	public final View getView(final int position, View view, ViewGroup parent) {
		final ImageView icon;
		if (view != null) {
			icon = (ImageView) view;
		} else {
			GridView grid = (GridView) parent;
			int fullWidth = context.getResources().getDisplayMetrics().widthPixels;
			int padding = grid.getPaddingLeft() + grid.getPaddingRight();
			fullWidth -= padding;
			final int divide = 4;
			int itemPadding = padding / divide;
			
			if (parent != lastParent) {
				grid.setNumColumns(getColumnCount());
				grid.setHorizontalSpacing(itemPadding);
				grid.setVerticalSpacing(itemPadding);
				lastParent = parent;
			}
			// Example: a 1080 pixel screen with 40 pixels of grid padding on each side leaves 1000
			// pixels, spacing is 80 / 4 = 20, and three columns give (1000 - 40) / 3 = 320.
			int cellWidth = (fullWidth - itemPadding * (getColumnCount() - 1)) / getColumnCount();
			icon = new ImageView(context);
			setupItemView(cellWidth, icon);
			icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			icon.setFocusable(false);
		}
		icon.setBackgroundResource(getDefaultIcon(position));
		// The tag records which position this possibly recycled cell now shows; load tasks compare
		// it with the position they started for.
		icon.setTag(position);
		
		AsyncTask<Object, Void, Bitmap> loadTask =  new AsyncTask<Object, Void, Bitmap>() {
			private final long itemId = getItemId(position);
			private final int tagId = (Integer) icon.getTag();
			
			@Override
			protected void onPreExecute() {
				runningTasks++;
			}
			
			protected Bitmap loadBitmap(Object... params) {
				Bitmap result = iconCache.get(prefsName + itemId);
				if (result == null) {
					// Stored icons are Base64 PNG strings under "encoded" plus the item id; they
					// are decoded at a lower colour depth and put back into the memory cache.
					if (prefs.contains("encoded" + itemId)) {
						byte[] decode = Base64.decode(prefs.getString("encoded" + itemId, null), Base64.DEFAULT);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_4444;
						result = BitmapFactory.decodeByteArray(decode, 0, decode.length, options);
						if (result != null) iconCache.put(prefsName + itemId, result);
					} else {
						result = loadIcon(params[0]);
						// If the cell was rebound to another position during loading, the result
						// is discarded and nothing is cached or stored.
						if (tagId != (Integer) icon.getTag()) {
							result = null;
						} else {
							if (result != null) {
								iconCache.put(prefsName + itemId, result);
							}
							try {
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								if (result != null) {
									result.compress(Bitmap.CompressFormat.PNG, 100, out);
								}
								byte[] encoded = out.toByteArray();
								out.close();
								String encodedString = Base64.encodeToString(encoded, Base64.DEFAULT);
								prefs.edit().putString("encoded" + itemId, encodedString).commit();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				return result;
			}
			
			protected void onBitmapLoaded(Bitmap result) {
				// The same check is repeated on the main thread, so a late result is not placed in
				// a cell that now shows another item.
				if (result != null && tagId == (Integer) icon.getTag()) {
					icon.setImageBitmap(result);
				}
				
				finishTask();
			}
			
			protected void onBitmapCancelled(Bitmap result) {
				finishTask();
			}
			
			private void finishTask() {
				runningTasks--;
				// Each finished or cancelled task starts at most one queued task, which keeps the
				// number of running loads within the limit.
				if (!pendingTasks.isEmpty()) {
					Pair pair = pendingTasks.pop();
					pair.task.execute(pair.item);
				}
			}

			@Override
			protected Bitmap doInBackground(Object... params) {
				return loadBitmap(params);
			}

			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onCancelled(java.lang.Object)
			 */
			@Override
			protected void onCancelled(Bitmap result) {
				onBitmapCancelled(result);
			}

			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(Bitmap result) {
				onBitmapLoaded(result);
			}
		};
		if (runningTasks < 4) {
			loadTask.execute(getItem(position));
		} else {
			Pair pair = new Pair(this);
			pair.task = loadTask;
			pair.item = getItem(position);
			pendingTasks.push(pair);
		}
		return icon;
	}
	
	
}
