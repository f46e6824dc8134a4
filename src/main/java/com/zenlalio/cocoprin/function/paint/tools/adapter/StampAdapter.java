/*
 * Lists the stamp image files of the stamp item chosen by the selected group index and turns each
 * into a downsampled icon or a stamp tool. setSelectedIndex picks the item from
 * Item.getStampItems, and getItem resolves a position to a file path in that item's storage
 * directory. The sorted file names are cached per group, first in memory and then as a comma list
 * in preferences, so later calls skip listing the directory. createTool passes the resolved file
 * and the repeat flag to ToolFactory.
 */
package com.zenlalio.cocoprin.function.paint.tools.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.TouchDrawToolAbstract;
import com.zenlalio.cocoprin.item_pack.basic.Item;

import java.io.File;
import java.util.List;

public class StampAdapter extends DrawToolAdapterAbstract {

    private final SparseArray<String[]> stampNamesByGroup = new SparseArray<String[]>();

    private final List<Item> items;

    private Item selectedItem;

    private boolean repeatStamp;

    public StampAdapter(Context context) {
        super(context);
        items = Item.getStampItems();
    }

    @Override
    protected int getColumnCount() {
        return 5;
    }

    @Override
    protected Bitmap loadIcon(Object data) {
        String stampPath = (String) data;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stampPath, opts);
        opts.inSampleSize = 1;
        // The sample size doubles until both sides are at most 100 px; for example, a 450x300
        // image goes 1, 2, 4, 8, giving 56x37.
        while (opts.outWidth / opts.inSampleSize > 100
                || opts.outHeight / opts.inSampleSize > 100) opts.inSampleSize *= 2;

        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(stampPath, opts);
    }

    @Override
    public TouchDrawToolAbstract createTool(int position, DrawingView view) {
        File stamp = new File((String) getItem(position));
        return new ToolFactory(view).createStampTool(stamp, true, repeatStamp);
    }

    @Override
    protected void setupItemView(int pixSize, ImageView iv) {
        iv.setLayoutParams(new AbsListView.LayoutParams(pixSize, pixSize));
        int p = pixSize / 10;
        iv.setPadding(p, p, p, p);
    }

    public void setRepeatStamp(boolean b) {
        repeatStamp = b;
    }

    @Override
    public boolean setSelectedIndex(int position) {
        // A position past the end of the item list leaves no item, and getItem then returns null
        // for every position.
        selectedItem = items == null || position >= items.size() ? null : items.get(position);
        return super.setSelectedIndex(position);
    }

    @Override
    public int getCount() {
        String[] names = stampNamesByGroup.get(selectedIndex);
        if (names != null) return names.length;
        // getItem(0) fills the name cache as a side effect, so the recursive call reads the cached
        // length.
        return getItem(0) == null ? 0 : getCount();
    }

    @Override
    public Object getItem(int position) {
        String[] names = stampNamesByGroup.get(selectedIndex);

        String itemFilePath = null;

        if (selectedItem != null) {

            String storagePath = selectedItem.getStorageFile(context).toString();

            // Names are taken from the in-memory cache, then from preferences, then from the
            // directory listing, and each earlier level is filled from the later one.
            if (names == null) {
                if (prefs.contains("stamp_group" + selectedIndex)) {
                    names = prefs.getString("stamp_group" + selectedIndex, null).split(",", 0);
                    stampNamesByGroup.append(selectedIndex, names);
                } else {
                    File storageDir = new File(storagePath);

                    // A missing or empty directory returns null without caching, so the listing is
                    // tried again on the next call.
                    if (!storageDir.exists()) return null;

                    names = storageDir.list();
                    sortStrings(names);

                    if (names != null && names.length > 0) {
                        stampNamesByGroup.append(selectedIndex, names);

                        StringBuilder sb = new StringBuilder();
                        for (String n : names) {
                            sb.append(n).append(",");
                        }
                        prefs.edit()
                                .putString("stamp_group" + selectedIndex, sb.toString())
                                .commit();
                    } else {
                        return null;
                    }
                }
            }

            if (names.length != 0)
                itemFilePath = storagePath + "/" + names[position];
        }

        return itemFilePath;
    }

}
