/*
 * Builds drawing tools for a DrawingView from files on disk: stamp tools from one image or from a
 * directory of numbered frames, and pen tools from a set of Paint objects. A directory is listed,
 * sorted and split into frame, start, end and metadata files. The frames become a RollingStamp,
 * which buildStampTool wraps in a RichPaint together with start and end SingleStamps when those
 * images exist. A metadata file is then handed to ToolInflater so pens can be layered with the
 * stamp. Each public method returns null when its input file or paint array is missing or empty.
 */
package com.zenlalio.cocoprin.function.paint.tools.adapter;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.Rules.SoundEffectRule;
import com.zenlalio.cocoprin.function.paint.tools.TouchDrawToolAbstract;
import com.zenlalio.cocoprin.function.paint.tools.path.PathToolAbstract;
import com.zenlalio.cocoprin.function.paint.tools.path.PatternPen;
import com.zenlalio.cocoprin.function.paint.tools.path.Pen;
import com.zenlalio.cocoprin.function.paint.tools.rich_paint.RichPaint;
import com.zenlalio.cocoprin.function.paint.tools.stamps.MovableStamp;
import com.zenlalio.cocoprin.function.paint.tools.stamps.RollingStamp;
import com.zenlalio.cocoprin.function.paint.tools.stamps.Rules;
import com.zenlalio.cocoprin.function.paint.tools.stamps.SingleStamp;
import com.zenlalio.cocoprin.util.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * create drawing tool from File.
 *
 */
public class ToolFactory {

    /**
     * View passed to every tool this factory creates; set once in the constructor.
     */
    private final DrawingView drawingView;

    public ToolFactory(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    /**
     * Returns the RollingStamp alone when neither start nor end image is given. Otherwise it
     * returns a RichPaint holding the rolling stamp first, then the start SingleStamp, then the
     * end SingleStamp, each added only when its path is non-null. Never returns null.
     */
    private TouchDrawToolAbstract buildStampTool(List<String> patternFiles, String start, String end) {
        // build a rolling stamp
        RollingStamp stamp = new RollingStamp(this.drawingView);
        stamp.loadPatternFiles(patternFiles.toArray(new String[0]));
        stamp.setTransRule(Rules.TransRule.JUST_ON_FLICKPATH);
        stamp.setStepDistance(10);
        stamp.setRotateRule(Rules.RotateRule.FACING_TOUCH_TRAJECTORY);
        stamp.setDirection(Rules.Direction.RIGHT);
        stamp.setScaleRule(Rules.ScaleRule.CERTAIN);
        stamp.setBaseSize(15);
        stamp.setSoundEffectRule(SoundEffectRule.ROTATION_LINEUP);
        stamp.registerSounds(new int[]{R.raw.feel});

        // build tool
        TouchDrawToolAbstract ret;
        if (start == null && end == null) {
            ret = stamp;
        } else {
            ret = new RichPaint(this.drawingView);
            ((RichPaint) ret).addTools(stamp);
            if (start != null) {
                SingleStamp ss = new SingleStamp(this.drawingView);
                ss.loadPatternFiles(new String[]{start});
                ss.setRotateRule(Rules.RotateRule.FACING_TOUCH_TRAJECTORY);
                ss.setDirection(Rules.Direction.RIGHT);
                ss.setMaxSize(20);
                ss.setAutoOffset(false);
                ss.setFollowPath(true);

                ((RichPaint) ret).addTools(ss);
            }
            if (end != null) {
                // The end stamp differs from the start stamp only in setAutoOffset(true) and in
                // not calling setFollowPath(true).
                SingleStamp ss = new SingleStamp(this.drawingView);
                ss.loadPatternFiles(new String[]{end});
                ss.setRotateRule(Rules.RotateRule.FACING_TOUCH_TRAJECTORY);
                ss.setDirection(Rules.Direction.RIGHT);
                ss.setMaxSize(20);
                ss.setAutoOffset(true);

                ((RichPaint) ret).addTools(ss);
            }
        }
        return ret;
    }

    /**
     * Sorts the array in place by File.getName using String.compareTo. That comparison is
     * case-sensitive and compares character codes, so "Cr01.png" sorts before "cr01.png" and
     * "cr10.png" before "cr9.png". A null array is left untouched.
     */
    private static final void sortFilesByName(File[] files) {
        if (files == null) {
            return;
        }
        List<File> arrayList = new ArrayList<>();
        for (File f: files) {
            arrayList.add(f);
        }
        Collections.sort(arrayList, new Comparator(){
            public int compareFileNames(File file1, File file2) {
                return file1.getName().compareTo(file2.getName());
            }
            @Override
            public int compare(Object o, Object o2) {
                return this.compareFileNames((File)o, (File)o2);
            }

        }); // sort file by name

        // The list holds the same files in their new order, so copying files.length elements back
        // rewrites the caller's array.
        System.arraycopy(arrayList.toArray(new File[0]), 0, files, 0, files.length);
    }

    /**
     * Returns null for a null path, a non-directory or an empty listing. Frames, optional start
     * and end images and optional data.json are picked out by file name.
     */
    public TouchDrawToolAbstract createToolFromDirectory(File directory) {
        TouchDrawToolAbstract ret = null;

        String metaData = null;

        if (directory != null && directory.isDirectory()) {

            // iterate all file (and sort by name).
            File[] files = directory.listFiles();
            // sortFilesByName tolerates the null that listFiles returns when the directory cannot
            // be read, so the check below still catches that case.
            sortFilesByName(files);
            if (files == null || files.length == 0) {
                return null;
            }

            // process files
            List<String> childrenFiles = new ArrayList<>();
            String start = null;
            String end = null;

            // find() matches anywhere in the name, so "xcr01.png" counts as a frame as well as
            // "cr01.png". Exactly two digits must precede ".png", so "cr1.png" and "cr123.png" do
            // not match.
            Pattern framePattern = Pattern.compile("cr[0-9]{2}\\.png");
            for (File f : files) {
                String name = f.getName();
                String absPath = f.toString();
                // The frame test runs first, so a name that matches it is never taken as start,
                // end or metadata.
                if (framePattern.matcher(name).find()) {
                    childrenFiles.add(absPath);
                } else if (name.equals("crstart.png")) {
                    start = absPath;
                } else if(name.equals("crend.png")) {
                    end = absPath;
                } else if(name.equals("data.json")) {
                    metaData = absPath;
                }
            }
            // deprecated
            if (childrenFiles.isEmpty()) {
                for (File f : files) {
                    String name = f.getName();
                    String absPath = f.toString();
                    if (name.equals("cr.png")) {
                        childrenFiles.add(absPath);
                        android.util.Log.w("Deprecated", "Shouldn't use “cr.png” to name of CrcrPattern!!");
                        break;
                    }
                }
            }
            // sort
            Collections.sort(childrenFiles);

            // create tool
            ret = buildStampTool(childrenFiles, start, end);

            // try to inflate the base tool
            if (metaData != null && ret != null) {
                // The inflater combines the stamp tool with pens described in data.json. When it
                // returns null, for example for invalid JSON, no pens array or a pen without a
                // paint, the plain stamp tool is kept.
                ToolInflater inflater = new ToolInflater(drawingView);
                TouchDrawToolAbstract processedTool = inflater.inflate(FileUtility.readFile(new File(metaData)), ret);

                if (processedTool != null) {
                    ret = processedTool;
                }
            }
        }
        return ret;
    }
    /**
     * Returns null unless file is an existing regular file. With canMove false, a SingleStamp
     * facing the touch trajectory is built with Direction.BOTTOM and no auto offset. With canMove
     * true, a MovableStamp only loads the image. Both then get the flip flag and the same sound
     * rule and sound.
     */
    public TouchDrawToolAbstract createStampTool(File file, boolean canMove, boolean isFlipped) {
        TouchDrawToolAbstract ret = null;

        if (file != null && file.isFile()) {

            SingleStamp st;
            if (!canMove) {
                st = new SingleStamp(this.drawingView);
                st.loadPatternFiles(new String[]{file.toString()});
                st.setDirection(Rules.Direction.BOTTOM);
                st.setRotateRule(Rules.RotateRule.FACING_TOUCH_TRAJECTORY);
                st.setAutoOffset(false);
            } else {
                st = new MovableStamp(this.drawingView);
                st.loadPatternFiles(new String[]{
                        file.toString()
                });
            }
            st.setFlipped(isFlipped);
            st.setSoundEffectRule(SoundEffectRule.ROTATION_LINEUP);
            st.registerSounds(new int[]{R.raw.flick1});
            ret = st;
        }
        return ret;
    }

    // Blur data
    public static class BlurInfo {
        public float radius;
        public BlurMaskFilter.Blur blurStyle;
    }
    /**
     * Returns null for a null or empty paint array. One paint gives a single Pen; several give a
     * RichPaint with one pen per paint. blurInfos may be null, but when non-null in the
     * multi-paint branch it needs at least as many entries as paints. A null entry means no blur
     * for that paint.
     */
    public TouchDrawToolAbstract createPenTool(Paint[] paints, BlurInfo[] blurInfos, float strokeWidthMultiplier , File patternPenStrokeMask) {
        TouchDrawToolAbstract ret = null;
        if (paints != null && paints.length != 0) {
            
            // process paint
            for(Paint p : paints) {
                p.setStrokeWidth(p.getStrokeWidth() * strokeWidthMultiplier);
            }

            // only one
            if (paints.length == 1) {
                Pen pen = new Pen(drawingView);
                ret = pen;

                if (blurInfos != null && blurInfos[0] != null) {
                    pen.setBlur(blurInfos[0].radius, blurInfos[0].blurStyle);
                }
                pen.setPaint(paints[0]);

                // more
            } else {
                RichPaint composited = new RichPaint(drawingView);
                for(int index = 0 ; index < paints.length ; index++) {
                    // Only the paint at index 0 becomes a PatternPen, and only when a mask file is
                    // given; its mask is loaded with the same width multiplier.
                    final boolean shouldCreatePatternPen = patternPenStrokeMask != null && index == 0;
                    PathToolAbstract pen;
                    if (shouldCreatePatternPen) {
                        pen = new PatternPen(drawingView);
                    } else {
                        pen = new Pen(drawingView);
                    }

                    if (blurInfos != null && blurInfos[index] != null) {
                        pen.setBlur(blurInfos[index].radius, blurInfos[index].blurStyle);
                    }

                    if (pen instanceof PatternPen) {
                        ((PatternPen)pen).loadPattern(patternPenStrokeMask.toString(), strokeWidthMultiplier);
                    }
                    pen.setPaint(paints[index]);

                    composited.addTools(pen);
                }

                // reverseOrder runs once, after every pen has been added in paint index order.
                composited.reverseOrder(); // .. and reverse the order
                ret = composited; // assign to root
            }
        }
        return ret;
    }// createPenTool
}
