/*
 * Turns a JSON description of pens into a RichPaint. Gson parses the text into RootObject,
 * PenObject and PaintData, and each PaintData becomes a Paint on a new Pen. The pens and an
 * optional base tool are wrapped as ToolElements, sorted by priority and added in that order.
 * Expected shape: {"pens":[{"priority":1,"paint":{"color":"#FF0000","width":8}}]}. Malformed JSON,
 * a missing pens array or any pen without a paint makes inflate return null, and the base tool is
 * dropped.
 */
package com.zenlalio.cocoprin.function.paint.tools.adapter;

import android.graphics.Color;
import android.graphics.Paint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.TouchDrawToolAbstract;
import com.zenlalio.cocoprin.function.paint.tools.path.Pen;
import com.zenlalio.cocoprin.function.paint.tools.rich_paint.RichPaint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToolInflater {
    private final DrawingView drawingView;
    public ToolInflater(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    /**
     * Boxed types let a missing key stay null, so inflate can keep the Paint's own value or apply
     * its own default. Enum fields are matched by constant name, such as "ROUND" or "FILL".
     */
    private static class PaintData   {
        // status
        @Expose(deserialize = true)
        public Boolean antiAlias;
        @Expose(deserialize = true)
        public Boolean fakeBoldText;
        @Expose(deserialize = true)
        public Boolean filterBitmap;
        @Expose(deserialize = true)
        public Boolean strikeThruText;
        @Expose(deserialize = true)
        public Boolean subpixelText;
        @Expose(deserialize = true)
        public Boolean underlineText;
        @Expose(deserialize = true)
        public Boolean dither;

        // numeric prop.
        @Expose(deserialize = true)
        public Float miter;
        @Expose(deserialize = true)
        public Float textScaleX;
        @Expose(deserialize = true)
        public Float textSize;
        @Expose(deserialize = true)
        public Float textSkewX;
        @Expose(deserialize = true)
        public Float width;

        // props
        @Expose(deserialize = true)
        public Integer flags;
        @Expose(deserialize = true)
        public Paint.Align align;
        @Expose(deserialize = true)
        public Paint.Cap cap;
        @Expose(deserialize = true)
        public Paint.Join join;
        @Expose(deserialize = true)
        public Paint.Style style;

        // color
        @Expose(deserialize = true)
        public String color;
    }
    private static class PenObject {
        // priority
        @Expose(deserialize = true)
        public int priority;

        @Expose(deserialize = true)
        public PaintData paint;
    }

    private static class RootObject {
        @Expose(deserialize = true)
        public PenObject[] pens;
    }

    /**
     * Pairs a tool with its priority so the list can be sorted before the tools go into the
     * RichPaint.
     */
    class ToolElement implements Comparable {
        private final TouchDrawToolAbstract tool;
        private final int priority;

        public ToolElement(TouchDrawToolAbstract baseTool, int basePriority) {
            this.tool = baseTool;
            this.priority = basePriority;
        }

        public int comparePriority(ToolElement o) {

            // bigger is first
            return o.priority - priority;
        }

        public TouchDrawToolAbstract getTool() {
            return tool;
        }

        @Override
        public int compareTo(Object o) {
            return comparePriority((ToolElement)o);
        }
    }

    public TouchDrawToolAbstract inflate(String jsonData, TouchDrawToolAbstract baseTool) {
        return inflate(jsonData, baseTool, 0);
    }
    /**
     * The base tool gets basePriority, which is 0 from the two-argument overload.
     */
    public TouchDrawToolAbstract inflate(String jsonData, TouchDrawToolAbstract baseTool, int basePriority) {
        // inflate JSON
        if (jsonData == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        RootObject rootObject = null;
        try {
            rootObject = gson.fromJson(jsonData, RootObject.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            android.util.Log.w("ERRORED JSON", jsonData);
            return null;
        }


        // inflate tools stack
        List<ToolElement> tools = new ArrayList<>();

        // insert root
        if (baseTool != null) {
            // Added first so that the stable Collections.sort keeps it ahead of pens with equal
            // priority. Pens with no priority (0) therefore follow a base tool of priority 0, in
            // JSON order.
            tools.add(new ToolElement(baseTool, basePriority));
        }

        // flat all object to tool tree
        if (rootObject == null || rootObject.pens == null) {
            return null;
        }

        for(PenObject pen: rootObject.pens) {
            if (pen.paint == null) {
                return null;
            }

            PaintData data = pen.paint;

            // inflate Paint from PaintData
            Paint pt = new Paint();

            if (data.color != null) {
                // An unparsable string leaves 0, so the paint becomes fully transparent instead of
                // failing. Color.parseColor accepts forms like "#RRGGBB" and "#AARRGGBB".
                int colorValue = 0;
                try {
                    colorValue =  Color.parseColor(data.color);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
                pt.setColor(colorValue);
            }

            // Anti-aliasing defaults to on when the key is absent.
            if (data.antiAlias != null ) {
                pt.setAntiAlias(data.antiAlias);
            } else {
                pt.setAntiAlias(true);
            }

            if(data.dither != null) {
                pt.setDither(data.dither);
            }

            if (data.fakeBoldText != null) {
                pt.setFakeBoldText(data.fakeBoldText);
            }

            if (data.filterBitmap != null) {
                pt.setFilterBitmap(data.filterBitmap);
            }

            // setFlags replaces the whole flag set, so a "flags" value overrides the antiAlias,
            // dither, fakeBoldText and filterBitmap settings applied above it. strikeThruText,
            // subpixelText and underlineText are set after it and still take effect.
            if (data.flags != null) {
                pt.setFlags(data.flags);
            }

            if (data.strikeThruText != null) {
                pt.setStrikeThruText(data.strikeThruText);
            }

            // Missing keys get defaults here and below: round cap, round join, STROKE style and
            // RIGHT text alignment.
            if (data.cap != null) {
                pt.setStrokeCap(data.cap);
            } else {
                pt.setStrokeCap(Paint.Cap.ROUND); // set default value
            }

            if (data.join != null) {
                pt.setStrokeJoin(data.join);
            } else {
                pt.setStrokeJoin(Paint.Join.ROUND); // set default value
            }

            if (data.miter != null) {
                pt.setStrokeMiter(data.miter);
            }

            if (data.width != null) {
                pt.setStrokeWidth(data.width);
            }

            if (data.style != null ) {
                pt.setStyle(data.style);
            } else {
                pt.setStyle(Paint.Style.STROKE); // set default value
            }

            if (data.subpixelText != null) {
                pt.setSubpixelText(data.subpixelText);
            }

            if (data.align != null) {
                pt.setTextAlign(data.align);
            } else {
                pt.setTextAlign(Paint.Align.RIGHT); // set default align
            }

            if (data.textScaleX != null) {
                pt.setTextScaleX(data.textScaleX);
            }

            if (data.textSize != null) {
                pt.setTextSize(data.textSize);
            }

            if (data.textSkewX != null) {
                pt.setTextSkewX(data.textSkewX);
            }

            if (data.underlineText != null) {
                pt.setUnderlineText(data.underlineText);
            }

            // assign to Pen
            Pen p = new Pen(drawingView);
            // No width multiplier is applied here, so "width" is used as given.
            p.setPaint(pt);

            // append to list
            tools.add(new ToolElement(p, pen.priority));
        }

        // sort tree
        Collections.sort(tools);

        // build final drawing toolset
        RichPaint ret = new RichPaint(drawingView);
        for (ToolElement t : tools) {
            ret.addTools(t.getTool());
        }

        return ret;
    }

}
