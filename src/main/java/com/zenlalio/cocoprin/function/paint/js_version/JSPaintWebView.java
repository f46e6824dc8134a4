/*
 * Hosts an HTML/JavaScript drawing engine loaded from the app assets inside a WebView. Java drives
 * the engine by loading "javascript:" URLs, and the engine answers through a bridge object
 * registered under the class's simple name. initialize must run before any other call. It
 * registers the view with JSPaintSystemController, exposes the bridge, enables JavaScript and
 * loads paint.html. When that page finishes loading, it sets the background, the stamp and crcr
 * event callbacks, and the history limit. Undo, redo and data-URL results return through
 * responded, and only a data-URL result reaches the stored DrawingReceiver, as a Bitmap.
 */
package com.zenlalio.cocoprin.function.paint.js_version;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlalio.cocoprin.R;

public class JSPaintWebView extends WebView {

	static final String TAG = JSPaintWebView.class.getSimpleName();
	/**
	 * The same string names the bridge in addJavascriptInterface and in every script that calls
	 * back, so both must match for callbacks to reach Java.
	 */
	static final String interfaceName = JSPaintWebView.class.getSimpleName();
	
	
	/**
	 * Called from responded, which runs on the WebView's JavaBridge thread rather than the UI
	 * thread.
	 */
	interface DrawingReceiver {
		void onDrawingReceived(Bitmap drawing);
	}
	
	public JSPaintWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public JSPaintWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JSPaintWebView(Context context) {
		super(context);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void initialize() {
		JSPaintSystemController.getInstance().setWebView(this);
		
		addJavascriptInterface(new Object(){
			private final String logTag = "Drawing System Response";

			@SuppressWarnings("unused")
			@JavascriptInterface
			public void stampDrawingEvent() {
				// nothing to implement, here.
			}

			@SuppressWarnings("unused")
			@JavascriptInterface
			public void crcrDrawingEvent() {
				// nothing to implement, here.
			}

			@SuppressWarnings("unused")
			@JavascriptInterface
			public void responded(String function, String result) {
				// Only a "true" result is logged; any other undo or redo answer is ignored without
				// notice.
				if ("undo".equals(function) && "true".equals(result)) {
					Log.v(logTag, "undo successful");
				} else if ("redo".equals(function) && "true".equals(result)) {
					Log.v(logTag, "redo successful");
				} else if ("dataURL".equals(function) && result != null && result.startsWith("data:image/")) {
					Log.v(logTag, "succeeded to get drawing with data-url");
					if (drawingReceiver != null) {
						// Strips the data-URL prefix so that only the base64 payload is decoded;
						// BitmapFactory returns null if the bytes are not an image, and that null
						// is passed on.
						final String imageCodeOnly = result.replace("data:image/png;base64,", "");
						final byte[] decodedBytes = Base64.decode(imageCodeOnly, Base64.DEFAULT);
						final Bitmap drawing = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
						drawingReceiver.onDrawingReceived(drawing);
					}
				}
			}
			
		}, interfaceName);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Setup runs only for the engine page, so loads of other URLs do not reinstall the
				// callbacks.
				if ("file:///android_asset/DrawingEngine/paint.html".equals(url)) {
					Log.i(TAG, "Drawing System loaded");
					setBackgroundColor(getResources().getColor(R.color.paint_background));
					loadUrl(String.format("javascript:setStampDrawingEvent(function(){%s.stampDrawingEvent();});", interfaceName));
					loadUrl(String.format("javascript:setCrcrDrawingEvent(function(){%s.crcrDrawingEvent();});", interfaceName));
					// Passes 5 as the engine's maximum history count, which bounds how many undo
					// steps it keeps.
					loadUrl(String.format("javascript:setMaxHistories(%d);", 5));
				}
			}
			
		});
		loadUrl("file:///android_asset/DrawingEngine/paint.html");
	}
	
	/**
	 * Holds only the latest receiver, so a second request made before the first answer arrives
	 * sends both answers to the newer receiver.
	 */
	DrawingReceiver drawingReceiver;
	public void requestDataURL(DrawingReceiver drawingReceiver) {
		this.drawingReceiver = drawingReceiver;
		// The engine's data URL goes into a global __data variable and is sent straight back
		// through responded with the tag 'dataURL'.
		loadUrl(String.format("javascript:var __data = getDrawingAsDataURL(); %s.responded('dataURL', __data)", interfaceName));
	}

	public void installPaintTool(String code) {
		Log.v(TAG, String.format("installing paint tool: %s", code));
		// code is inserted verbatim as a JavaScript expression, so it must already be valid
		// script, for example a quoted string or an object literal.
		loadUrl(String.format("javascript:install(%s);", code));
	}

	public void undo() {
		loadUrl(String.format("javascript:var __result = undo(); %s.responded('undo', __result)", interfaceName));
	}

	public void redo() {
		loadUrl(String.format("javascript:var __result = redo(); %s.responded('redo', __result)", interfaceName));
	}
	
	public void clearAll() {
		loadUrl("javascript:clearAll();");
	}

	public void setCurrentStampReverse(boolean isReverse) {
		// Boolean.toString yields the literal true or false, which the script reads as a
		// JavaScript boolean.
		loadUrl(String.format("javascript:setStampReverse(%s);", Boolean.valueOf(isReverse).toString()));
	}
}
