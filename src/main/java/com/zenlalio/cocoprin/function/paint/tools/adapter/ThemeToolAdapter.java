/*
 * Lists the contents of the selected theme as grid items: the first numOfStamp positions are stamp
 * files and the next numOfCrcr positions are crcr directories. getItem wraps each file in an Item
 * with its kind. loadIcon decodes that item's image, or the directory's icon.png for crcr items,
 * and pads it to a square. createTool builds a stamp tool or a directory-based tool from the same
 * Item.
 */
package com.zenlalio.cocoprin.function.paint.tools.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.TouchDrawToolAbstract;
import com.zenlalio.cocoprin.item_pack.theme.Contents;

import java.io.File;
import java.util.List;

public class ThemeToolAdapter extends DrawToolAdapterAbstract {

    private static final String TAG = ThemeToolAdapter.class.getSimpleName();

    /**
     * Repeat flag passed to stamp tools; it is not used for crcr tools.
     */
    private boolean repeatTheme;

    private final List<Contents> contentsList;

    public ThemeToolAdapter(Context context, List<Contents> contentsList) {
        super(context);
        this.contentsList = contentsList;
    }

    @Override
    protected int getColumnCount() {
        return 5;
    }

    /**
     * @param data must be {@link Item}
     */
    @Override
    protected Bitmap loadIcon(Object data) {
        Item item = (Item) data;
        if (item == null) return null;
        int kind = item.kind;
        String stampPath = item.file.toString();
        // A crcr item is a directory, and its icon is read from icon.png inside it.
        if (kind == Item.KIND_CRCR) stampPath += "/icon.png";

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stampPath, opts);
        opts.inSampleSize = 1;
        // The sample size doubles until both sides are at most 200 px; for example, a 450x300
        // image stops at 4, giving 112x75.
        while (opts.outWidth / opts.inSampleSize > 200
                || opts.outHeight / opts.inSampleSize > 200) opts.inSampleSize *= 2;

        opts.inJustDecodeBounds = false;
        final Bitmap icon = BitmapFactory.decodeFile(stampPath, opts);
        if (icon == null) return null;

        int w = icon.getWidth(), h = icon.getHeight();
        // Images whose sides differ by more than 3 px are centered on a transparent square; for
        // example, 200x150 becomes 200x200 with the image drawn at y 25.
        if (Math.abs(w - h) > 3) {
            int max = Math.max(w, h);
            Bitmap ic = Bitmap.createBitmap(max, max, Bitmap.Config.ARGB_4444);
            Canvas c = new Canvas(ic);
            c.drawBitmap(icon, (max - w) / 2, (max - h) / 2, null);
            icon.recycle();
            return ic;
        }

        return icon;
    }

    @Override
    public TouchDrawToolAbstract createTool(int position, DrawingView view) {
        final Item item = (Item) getItem(position);
        ToolFactory factory = new ToolFactory(view);

        TouchDrawToolAbstract tool = null;
        // Kinds other than 0 and 1, and a missing item, yield no tool.
        switch (item == null ? -1 : item.kind) {
            case 0:
                tool = factory.createStampTool(item.file, true, repeatTheme);
                break;
            case Item.KIND_CRCR:
                tool = factory.createToolFromDirectory(item.file);
                break;
        }
        return tool;
    }

    @Override
    protected void setupItemView(int pixSize, ImageView iv) {
        iv.setLayoutParams(new AbsListView.LayoutParams(pixSize, pixSize));
        int p = pixSize / 10;
        iv.setPadding(p, p, p, p);
    }

    @Override
    protected int getDefaultIcon(int position) {
        // drawable resource id used for crcr items
        return getItem(position) != null && ((Item) getItem(position)).kind == Item.KIND_CRCR
                ? 2130837566
                : super.getDefaultIcon(position);
    }

    public Contents getSelectedContents() {
        // An empty list gives null, and getCount then returns 0.
        return contentsList.isEmpty() ? null : contentsList.get(selectedIndex);
    }

    @Override
    public int getCount() {
        final Contents c = getSelectedContents();
        if (c == null) return 0;
        return c.numOfStamp + c.numOfCrcr;
    }

    @Override
    public Object getItem(int position) {
        final Contents c = contentsList.get(selectedIndex);
        final int stampLen = c.numOfStamp, crcrLen = c.numOfCrcr;
        Item item;
        if (position < stampLen) {
            File[] stamps = c.getStampFiles(context);
            // The file arrays can be shorter than the counts, and a position with no file yields
            // null.
            if (stamps.length <= position) return null;
            File stamp = stamps[position];
            item = new Item(0, stamp);
        } else if (position < stampLen + crcrLen) {
            File[] crcrs = c.getCrcrFiles(context);
            // Crcr positions are offset by the stamp count; with 4 stamps, position 6 reads
            // crcrs[2].
            if (crcrs.length <= position - stampLen) return null;
            File crcr = crcrs[position - stampLen];
            item = new Item(Item.KIND_CRCR, crcr);
        } else {
            Log.e(TAG, "position must be < num of stamp + crcr");
            item = null;
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        final Contents c = contentsList.get(selectedIndex);
        // For example, theme 3 at position 5 gives 773; ids from different themes stay distinct
        // while positions are below 256.
        return c.theme.id * 256 + position;
    }


    /**
     * Pairs a file with its kind: 0 for a stamp image, KIND_CRCR for a crcr directory.
     */
    class Item {
        final static int KIND_CRCR = 1;
        final int kind;
        final File file;

        public Item(int kind, File file) {
            this.kind = kind;
            this.file = file;
        }
    }

}
