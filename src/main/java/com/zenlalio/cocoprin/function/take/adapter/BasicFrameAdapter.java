/*
 * Lists the frame image paths of the frame item chosen by prepareItem, cached separately for each
 * getCurrentGroup value. The first getItem for a group builds the list. It either splits a
 * comma-joined string stored in preferences under "group" plus the group number, or scans the
 * item's storage directory two levels deep in sorted order and stores the result there. The array
 * is then kept in frameCache. getCount depends on getItem(0) to fill that cache. The returned
 * paths are the storage root joined with relative "leaf/file" entries.
 */
package com.zenlalio.cocoprin.function.take.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.zenlalio.cocoprin.item_pack.basic.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BasicFrameAdapter extends PriFrameAdapterAbstract {
	private final List<Item> items;
	private Item currentItem;
	private final SparseArray<String[]> frameCache = new SparseArray<String[]>();

	/**
	 * Sorts in place by plain String.compareTo. A null array, as File.list gives for an unreadable
	 * or missing directory, is left unchanged.
	 */
	private final static void sortStrings(String[] inputs) {
		if (inputs != null) {
			List<String> list = new ArrayList<String>();
			for (String input : inputs) {
				list.add(input);
			}

			Collections.sort(list, new CaseSensitiveOrder());

			for (int i = 0; i < inputs.length; i++) {
				inputs[i] = list.get(i);
			}
		}
	}

	public BasicFrameAdapter(final Context context) {
		super(context);
		items = Item.getFrameItems();
	}

	public BasicFrameAdapter(Context activity, OnInitializeCompletedListener listener, boolean loadThumbnails) {
		super(activity, listener, loadThumbnails);
		items = Item.getFrameItems();
	}

	@Override
	public boolean prepareItem(int position) {
		// A position past the items leaves currentItem null, so getItem then returns null and
		// getCount returns 0.
		if (items != null && position < items.size()) {
			currentItem = items.get(position);
		} else {
			currentItem = null;
		}
		return super.prepareItem(position);
	}

	@Override
	public int getFrameTypeCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public String getFrameName(int position) {
		return items.get(position).name;
	}

	@Override
	public Drawable getThumbnail(int position) {
		return null;
	}

	@Override
	public int getCount() {
		int group = getCurrentGroup();
		String[] frameArrays = frameCache.get(group);

		if (frameArrays == null) {
			// Loading the first item fills the cache for this group
			return getItem(0) == null ? 0 : getCount();
		} else {
			return frameArrays.length;
		}
	}

	@Override
	public Object getItem(int position) {
		int group = getCurrentGroup();
		String[] frameArrays = frameCache.get(group);

		String result = null;

		// Without a current item the result stays null.
		if (currentItem == null) {
		} else {
			String rootPath = currentItem.getStorageFile(context).toString();

			if (frameArrays == null) {
				// Frame list comes from preferences if stored, otherwise from a directory scan
				if (preferences.contains("group" + group)) {
					// Stored lists end with ",". split with limit 0 drops the trailing empty
					// field: "a/1.png,b/2.png," gives two entries, and an empty list is stored as
					// "", which gives none. Once stored, newly added files are not seen.
					String stored = preferences.getString("group" + group, null);
					frameArrays = stored.isEmpty() ? new String[0] : stored.split(",", 0);
					frameCache.append(group, frameArrays);
				} else {
					String[] leafs = new File(rootPath).list();

					sortStrings(leafs);

					// An empty or unreadable root returns null without caching or storing
					// anything, so the next call scans the directory again.
					if (leafs == null || leafs.length <= 0) {
						return null;
					}

					List<String> subList = new ArrayList<String>();
					for (String leaf : leafs) {
						// This local "items" shadows the field. Each leaf such as "a" adds its
						// sorted files as "a/1.png". A leaf that lists as null or empty adds
						// nothing.
						String[] items = new File(rootPath + "/" + leaf).list();

						sortStrings(items);

						if (items != null && items.length > 0) {
							for (String item : items) {
								subList.add(new File(leaf, item).toString());
							}
						}
					}

					frameArrays = subList.toArray(new String[0]);
					frameCache.append(group, frameArrays);

					StringBuilder sb = new StringBuilder();
					for (String leaf : subList) {
						sb.append(leaf).append(",");
					}
					// commit writes synchronously. Each entry ends with a comma, which matches the
					// split in the branch that reads preferences.
					preferences.edit().putString("group" + group, sb.toString()).commit();
				}
			}

			// A position past the cached list returns null.
			if (frameArrays.length <= position) {
				return null;
			}

			result = rootPath + "/" + frameArrays[position];
		}

		return result;
	}

	@Override
	public long getItemId(int position) {
		// Needs prepareItem to have set an item. For item id 3 and position 5 this gives 3 * 1024
		// + 5 = 3077, which stays distinct per item while position is below 1024.
		return currentItem.getId() * 1024L + position;
	}

	/**
	 * Natural String order, so uppercase letters sort before lowercase ones.
	 */
	static final class CaseSensitiveOrder implements Comparator<String> {
		CaseSensitiveOrder() {
		}

		public int compare(String lhs, String rhs) {
			return lhs.compareTo(rhs);
		}
	}
}
