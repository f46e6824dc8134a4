package com.zenlalio.cocoprin.social;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web-view for an OAuth login: the page that reaches the callback url is handed to onCallback,
 * and load errors go to the callback.
 */
public abstract class OAuthWebView extends WebView {
	protected OAuthCallback callBack;
	protected final String callbackUrl;

	protected OAuthWebView(Context context, AttributeSet attrs, int callbackUrlId) {
		super(context, attrs);
		callbackUrl = context.getString(callbackUrlId);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(callbackUrl)) {
					onCallback(Uri.parse(url));
					return true;
				}
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				callBack.onError(view, errorCode, description);
			}
		});
	}

	public void setCallBack(OAuthCallback callBack) {
		this.callBack = callBack;
	}

	/** the authorization page came back to the callback url. */
	protected abstract void onCallback(Uri uri);
}
