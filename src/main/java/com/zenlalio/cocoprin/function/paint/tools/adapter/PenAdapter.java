/*
 * Supplies pen presets to a grid whose getColumnCount is 5; the selected group index (0 to 4)
 * picks a pen style and each position picks one color set. Callers first register color arrays
 * with putIdArray and tie them to a group with relateGroup. getItem then builds one stroke Paint
 * per related array, using the entry at the position as the color and the group's row of
 * strokeWidths as the width. loadIcon draws those paints over the shared nib curve, or as a
 * patterned rounded box for group 4. createTool hands the same paints, blur settings, zoom scale
 * and pattern asset to ToolFactory.
 */
package com.zenlalio.cocoprin.function.paint.tools.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.SparseArray;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.TouchDrawToolAbstract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PenAdapter extends DrawToolAdapterAbstract {

    /**
     * Blur styles for groups 2 and 3; createBlurInfos pairs them with a fixed radius.
     */
    private static final BlurMaskFilter.Blur pen2Blur = BlurMaskFilter.Blur.NORMAL,
            pen3Blur = BlurMaskFilter.Blur.NORMAL;

    /**
     * idArrays maps each putIdArray id to its color array; groupIds maps a group index to the
     * idArrays keys in pen order, set once per group by relateGroup.
     */
    private final SparseArray<int[]> idArrays = new SparseArray<int[]>(),
            groupIds = new SparseArray<int[]>();
    /**
     * getItem attaches blur mask filters only while this is true; loadIcon sets it around drawing
     * the nib paths.
     */
    private boolean rendering = false;

    /**
     * Zoom factor from setZoomLevel, passed to every tool createTool builds; stays 1 until set.
     */
    private float scale = 1f;

    /**
     * One row per group index and one width per pen, read as [selectedIndex][n] by getItem, so row
     * lengths (1, 2, 2, 1, 2) must match the number of arrays relateGroup lets each group hold.
     */
    private final static float[][] strokeWidths = {
            {3.0f},
            {2.25f, 4.50f},
            {2.6999998f, 4.8599997f},
            {3.6000001f},
            {2.25f, 4.50f},
    };

    /**
     * Sorted pattern asset names; in group 4 each pen color carries an index into this array in
     * its blue channel.
     */
    private final String[] patternNames;

    private static final Path nibPath = createNibPath();

    /**
     * Builds the sample stroke drawn on pen icons, scaled to half size.
     */
    private static Path createNibPath() {
        Path np = new Path();

        np.moveTo(2.527f, 85.986f);
        np.cubicTo(4.562f, 86.263f, 37.171f, 96.474f, 68.867f, 59.868f);
        np.cubicTo(100.562f, 23.263f, 62.273f, -7.651f, 52.417f, 29.306f);
        np.cubicTo(52.417f, 29.306f, 40.078f, 2.240f, 25.820f, 18.751f);
        np.cubicTo(11.562f, 35.263f, 33.437f, 88.115f, 96.500f, 86.689f);

        // The curve's coordinates run up to about 100, so halving fits it inside the 50-pixel
        // icon.
        Matrix half = new Matrix();
        half.postScale(0.5f, 0.5f);
        np.transform(half);

        return np;
    }

    /**
     * Each getItem call builds fresh paints, so loadIcon can change their width, style and
     * xfermode without affecting other items.
     */
    private static Paint createStrokePaint() {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setAntiAlias(true);
        return p;
    }

    @Override
    protected int getColumnCount() {
        return 5;
    }

    @Override
    protected Bitmap loadIcon(Object input) {
        Bitmap icon = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(icon);
        Paint[] pens = (Paint[]) input;
        // getItem sets the underline flag only on group 4's first pen, and it serves here as the
        // marker for pattern drawing.
        if (pens[0].isUnderlineText()) {
            // On the 50-pixel icon the box spans 5 to 45 px, with 10 px corner radii.
            float l = c.getWidth() * 0.10f, r = c.getWidth() * 0.90f;
            float t = c.getHeight() * 0.10f, b = c.getHeight() * 0.90f;
            RectF oval = new RectF(l, t, r, b);
            float rx = oval.width() * 0.25f, ry = oval.height() * 0.25f;

            // Only the first pen carries a pattern index; later pens just outline the box with a
            // 2.5 px stroke.
            boolean setPattern = true;
            for (Paint pen : pens) {
                if (!setPattern) {
                    pen.setStrokeWidth(2.5f);
                    c.drawRoundRect(oval, rx, ry, pen);
                    continue;
                }
                setPattern = false;
                // The pattern goes through a separate transparent bitmap so that SRC_IN keeps
                // pattern pixels only inside the filled box, and the rest of the icon is left
                // alone.
                Bitmap result = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), icon.getConfig());
                result.eraseColor(Color.TRANSPARENT);
                Canvas temp = new Canvas(result);
                Bitmap patternBmp = loadPatternBitmap(pen.getColor());
                pen.setStyle(Paint.Style.FILL);
                temp.drawRoundRect(oval, rx, ry, pen);
                pen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                if (patternBmp != null) temp.drawBitmap(patternBmp, 0, 0, pen);
                c.drawBitmap(result, 0, 0, null);
                if (patternBmp != null) patternBmp.recycle();
                result.recycle();
            }
            return icon;
        }

        rendering = true;
        // Pens are drawn from last to first, so pens[0] lands on top; in group 2 that puts the
        // white core over the wider, blurred colored stroke.
        for (int i = pens.length; i > 0; ) {
            Paint pen = pens[--i];
            c.drawPath(nibPath, pen);
        }
        rendering = false;
        return icon;
    }

    @Override
    public TouchDrawToolAbstract createTool(int position, DrawingView view) {
        ToolFactory factory = new ToolFactory(view);
        // getItem builds new paints here, separate from any drawn into icons.
        Paint[] pens = (Paint[]) getItem(position);
        ToolFactory.BlurInfo[] infos = createBlurInfos();
        File patternAssetFile = null;
        // Group 4 needs the pattern file named at this position; without one no tool is created.
        if (selectedIndex == 4) {
            if (patternNames == null || patternNames[position] == null)
                return null;
            patternAssetFile =
                    new File("preinstalled/pens/patterns", patternNames[position]);
        }
        return factory.createPenTool(pens, infos, scale, patternAssetFile);
    }

    public void setZoomLevel(int index, int steps) {
        // The scale doubles every steps/4 levels and equals 1 at the middle; with steps 8, index 4
        // gives 1, index 8 gives 4 and index 0 gives 0.25.
        scale = (float) Math.pow(2, (index - steps / 2.0) / (steps / 4.0));
    }

    @Override
    protected void setupItemView(int sizePix, ImageView iv) {
        iv.setLayoutParams(new AbsListView.LayoutParams(sizePix, sizePix));
        // Padding is a tenth of the cell on each side; for example, an 80 px cell gets 8 px.
        int p = sizePix / 10;
        iv.setPadding(p, p, p, p);
    }

    /**
     * @param id         group to relate colorIds element sets to.<br>
     *                   <pre>
     *                   case 0,3 -- one colorIds array
     *                   case 1 -- two colorIds arrays of the same length
     *                   case 2,4 -- one or two colorIds arrays
     *                   </pre>
     * @param colorIdSet relate one or two colorIds arrays
     * @throws IllegalArgumentException if the ids don't fit the group or the group is already related
     */
    public void relateGroup(int id, int... colorIdSet) {
        if (colorIdSet.length == 0) {
            throw new IllegalArgumentException("no id...");
        } else if (id == 0) {
            if (colorIdSet.length != 1)
                throw new IllegalArgumentException("choose an id from that was set so far");
        } else if (id == 1) {
            if (colorIdSet.length != 2)
                throw new IllegalArgumentException("choose 2 ids from that was set so far");
            // Both ids must already be registered with putIdArray; equal lengths matter because
            // getItem reads the same position from each array.
            if (idArrays.get(colorIdSet[0]).length != idArrays.get(colorIdSet[1]).length)
                throw new IllegalArgumentException("chosen arrays must be same length");
        } else if (id == 2) {
            if (colorIdSet.length == 1) {
                // With one set, group 2 gets an all-white array of the same length under id 9999,
                // placed first so it becomes pens[0]; the recursive call then checks it as the
                // two-set case.
                int[] colorIds = new int[idArrays.get(colorIdSet[0]).length];
                for (int i = 0; i < colorIds.length; i++)
                    colorIds[i] = Color.WHITE;
                putIdArray(colorIds, 9999);
                relateGroup(id, 9999, colorIdSet[0]);
                return;
            }
            if (colorIdSet.length != 2)
                throw new IllegalArgumentException("choose an id from that was set so far");
        } else if (id == 3) {
            if (colorIdSet.length != 1)
                throw new IllegalArgumentException("choose an id from that was set so far");
        } else if (id == 4) {
            if (colorIdSet.length == 1) {
                int[] colorIds = new int[idArrays.get(colorIdSet[0]).length];
                for (int i = 0; i < colorIds.length; i++)
                    colorIds[i] = Color.argb(255, 255, 255, i);
                putIdArray(colorIds, 9998);
                relateGroup(id, 9998, colorIdSet[0]);
                return;
            }
            if (colorIdSet.length != 2)
                throw new IllegalArgumentException("choose an id from that was set so far");
        }

        // A second relate of the same group throws; group ids other than 0 to 4 reach this point
        // with no count check.
        if (groupIds.get(id) != null)
            throw new IllegalArgumentException("Group " + id + " has already been related to colors!!");

        groupIds.append(id, colorIdSet);
    }

    public void putIdArray(int[] colorIds, int id) {
        // relateGroup uses ids 9998 and 9999 for its generated arrays.
        idArrays.append(id, colorIds);
    }

    @Override
    public boolean setSelectedIndex(int position) {
        // Selecting a group that has not been related reports false, and getCount then returns 0
        // for it.
        return super.setSelectedIndex(position) && groupIds.get(position) != null;
    }

    public Bitmap loadPatternBitmap(int color) {
        // The pattern index is carried in the blue channel, as set up for group 4 by relateGroup.
        int patternId = Color.blue(color);
        File patternAssetFile =
                new File("preinstalled/pens/patterns", patternNames[patternId]);
        Bitmap patternBmp = null;
        try {
            InputStream is = context.getAssets().open(patternAssetFile.toString());
            patternBmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            // On a read failure the method returns null, and loadIcon skips drawing the pattern.
            e.printStackTrace();
        }

        return patternBmp;
    }

    public ToolFactory.BlurInfo[] createBlurInfos() {
        // Groups other than 2 and 3 get null, meaning no blur. In group 2, slot 0 stays null, so
        // only the second, colored pen is blurred.
        ToolFactory.BlurInfo[] infos = null;
        switch (selectedIndex) {
            case 2:
                infos = new ToolFactory.BlurInfo[2];
                infos[1] = new ToolFactory.BlurInfo();
                infos[1].radius = 2.6999998f;
                infos[1].blurStyle = pen2Blur;
                break;
            case 3:
                infos = new ToolFactory.BlurInfo[]{new ToolFactory.BlurInfo()};
                infos[0].radius = 2.88f;
                infos[0].blurStyle = pen3Blur;
                break;
        }
        return infos;
    }

    private String[] loadPatternNames(Context ac) {
        String[] names = null;
        if (prefs.contains("pen_patterns")) {
            // Names are cached as a comma-joined string ending in a comma; a limit of 0 in split
            // drops the trailing empty entry.
            names = prefs.getString("pen_patterns", null).split(",", 0);
        } else {
            try {
                names = ac.getAssets().list("preinstalled/pens/patterns");
                // Sorting keeps indices stable between runs, so the blue-channel indices in group
                // 4 keep naming the same files.
                sortStrings(names);
                StringBuilder sb = new StringBuilder();
                for (String n : names)
                    sb.append(n).append(",");
                prefs.edit().putString("pen_patterns", sb.toString()).commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return names;
    }

    public PenAdapter(Context context) {
        super(context);

        int currentVersion = -1;
        try {
            // If the lookup fails, currentVersion stays -1.
            currentVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_ACTIVITIES)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The -2 default differs from the -1 failure value, so a missing entry always triggers the
        // reset. Pattern names are read after this check, so a cleared cache is rebuilt at once.
        if (prefs.getInt("version_code", -2) != currentVersion) {
            prefs.edit()
                    .clear()
                    .putInt("version_code", currentVersion)
                    .commit();
        }
        patternNames = loadPatternNames(context);

    }

    @Override
    public int getCount() {
        int[] n = groupIds.get(selectedIndex);
        // The count is the length of the group's first array; relateGroup keeps the other array
        // the same length or builds it from the first.
        return n == null ? 0 : idArrays.get(n[0]).length;
    }

    @Override
    public Object getItem(int position) {
        int[] ids = groupIds.get(selectedIndex);
        // The position is read from each related array in group order, so pen n takes its color
        // from the n-th array.
        int[] colorIds = new int[ids.length];
        for (int i = 0; i < colorIds.length; i++)
            colorIds[i] = idArrays.get(ids[i])[position];

        Paint[] pens = new Paint[colorIds.length];

        ToolFactory.BlurInfo[] infos = null;
        // Blur filters are added only during icon rendering, so paints built for createTool carry
        // none.
        if (rendering)
            infos = createBlurInfos();

        for (int n = 0; n < pens.length; n++) {
            Paint pen = createStrokePaint();
            pens[n] = pen;
            pen.setColor(colorIds[n]);

            pen.setStrokeWidth(strokeWidths[selectedIndex][n]);

            if (infos == null || infos[n] == null) continue;

            pen.setMaskFilter(new BlurMaskFilter(infos[n].radius, infos[n].blurStyle));
        }

        // The white core in group 2 copies the alpha of the colored pen beneath it.
        if (selectedIndex == 2) pens[0].setAlpha(pens[1].getAlpha());
        if (selectedIndex == 4) pens[0].setUnderlineText(true);

        return pens;
    }
}
