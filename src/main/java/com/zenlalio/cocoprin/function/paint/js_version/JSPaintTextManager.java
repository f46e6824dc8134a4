/*
 * A singleton that collects typewriter settings (text, stroke and fill colors, text size, width)
 * through setters. install() formats them into a script object literal and hands it to
 * JSPaintSystemController.runScript. Values persist between installs.
 */
package com.zenlalio.cocoprin.function.paint.js_version;

import android.util.Log;

import java.util.Locale;

public class JSPaintTextManager {
    private static final String TAG = JSPaintTextManager.class.getSimpleName();
    private static JSPaintTextManager instance = null;

    private String text;
    private int strokeColor, fillColor;
    private float textSize, width;

    private JSPaintTextManager() {
    }

    public static JSPaintTextManager getInstance() {
        if (instance==null)
            instance = new JSPaintTextManager();
        return instance;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setText(String newText) {
        text = newText;
    }

    public void install() {
        // Without text nothing is installed; a log line is the only sign.
        if (text==null) {
            Log.d(TAG, "install failed. (text is null)");
            return;
        }

        // Width and size print as %f and each color as eight hex digits of the ARGB int, so stroke
        // 0xFF000000 gives '#ff000000' and width 2.5 gives 2.500000.
        final String fmt =
                "{typewriter:" +
                "{paint:" +
                "{width:%f,color:{stroke:'#%08x',fill:'#%08x'},font:{name:'Arial',size:%f,bold:true,italic:false},text:'%s'},priority:0" +
                "}}";

        // escape the text so it stays inside its quoted script literal
        String escapedText = text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
        // Locale.US keeps '.' as the decimal separator on every device locale, so "%f" output
        // stays a valid script number; for example, text it's becomes it\'s inside the quotes.
        String script = String.format(Locale.US, fmt, width, strokeColor, fillColor, textSize, escapedText);
        JSPaintSystemController.getInstance().runScript(script);
    }

    public void setColors(int strokeColor, int fillColor) {
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
