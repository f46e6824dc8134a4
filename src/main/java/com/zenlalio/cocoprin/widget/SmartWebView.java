/*
 * JavaScript-enabled WebView that refuses to reload the page it last finished: onPageFinished
 * records the url, and both link clicks and page starts for that same url are cancelled.
 */
package com.zenlalio.cocoprin.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SmartWebView extends WebView {
	
	/**
	 * Bound to the looper of the thread that constructs the view, and used to run stopLoading
	 * outside the client callback.
	 */
	final Handler handler = new Handler();
	
	public SmartWebView(Context context) {
		super(context);
		configure();
	}
	
	public SmartWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure();
	}
	
	public SmartWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configure();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void configure() {

		WebSettings ws = getSettings();
		ws.setJavaScriptEnabled(true);

		setWebViewClient(new WebViewClient() {

			private final SmartWebView smartWebView = SmartWebView.this;
			
			// Stays null until the first page finishes, so nothing is blocked before then.
			private String lastUrl;
			
			// Stops loading when the url equals the last finished page.
			private boolean handleUrl(String url, final WebView view) {
				
				if(url != null) {
					if(url.equals(lastUrl)) {
						// Posting delays stopLoading until the current callback has returned.
						smartWebView.handler.post(new Runnable() {
							
							final WebView webView = view;
							
							@Override
							public void run() {
								webView.stopLoading();
							}
						});
						
						// True tells the WebView that the link is handled, so the repeated url is
						// not loaded; onPageStarted ignores this value and relies on the posted
						// stop.
						return true;
					}
				}
				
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
				
				lastUrl = url;

				view.requestFocus(View.FOCUS_DOWN);
			}

		});
	}
}
