/*
 * WebView with JavaScript enabled whose client keeps link navigation inside the view and moves
 * focus into the page when it finishes loading.
 */
package com.zenlalio.cocoprin.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SimpleWebView extends WebView {
	
	public SimpleWebView(Context context) {
		super(context);
		configure();
	}
	
	public SimpleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure();
	}
	
	public SimpleWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configure();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void configure() {

		WebSettings ws = getSettings();
		ws.setJavaScriptEnabled(true);

		setWebViewClient(new WebViewClient() {

			private boolean handleUrl(String url, WebView view) {

				// Returning false for every url lets the WebView load each link itself instead of
				// handing it to another app.
				return false;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrl(url, view);
			}

			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon) {
				handleUrl(url, view);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// Requests focus after each finished page, searching downward as a down-key move
				// would.
				view.requestFocus(View.FOCUS_DOWN);
			}

		});
	}
}
