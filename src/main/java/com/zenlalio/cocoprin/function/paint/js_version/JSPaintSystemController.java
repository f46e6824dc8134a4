/*
 * A singleton that forwards undo, redo, clear and tool-install scripts to the JSPaintWebView
 * registered with setWebView. Every call goes through a weak reference, so setWebView must come
 * first.
 */
package com.zenlalio.cocoprin.function.paint.js_version;

import java.lang.ref.WeakReference;

public class JSPaintSystemController {
    private static JSPaintSystemController instance = null;

    /**
     * Weak, so the singleton does not outlive or pin the web view.
     */
    private WeakReference<JSPaintWebView> webViewRef;

    private JSPaintSystemController() { }

    public static JSPaintSystemController getInstance() {
        if (instance==null)
            instance = new JSPaintSystemController();
        return instance;
    }

    public void setWebView(JSPaintWebView view) {
        webViewRef = new WeakReference<JSPaintWebView>(view);
    }

    public void runScript(String script) {
        webViewRef.get().installPaintTool(script);
    }

    public void undo() {
        webViewRef.get().undo();
    }

    public void redo() {
        webViewRef.get().redo();
    }

    public void clearCanvas() {
        webViewRef.get().clearAll();
    }
}
