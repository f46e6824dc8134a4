package com.zenlalio.cocoprin.function.index;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlalio.cocoprin.function.web.CoCoprinURL;
import com.zenlalio.cocoprin.function.web.WebContentsActivity;

import java.util.Iterator;

/**
 * The page client and the JavaScript bridge for the top web view.
 */
class TopActivity$1 extends WebViewClient {

	TopActivity$1(TopActivity activity) {
		this.activity = activity;
	}
	
	final TopActivity activity;

	/**
	 * Volatile because onPageStarted and onPageFinished write it on the UI thread, while openUrl
	 * reads it on the JavaScript bridge thread.
	 */
	private volatile String pageUrl;

	/**
	 * Same scheme and host (case-insensitive) and the same port as the top URL. A null URL returns
	 * false.
	 */
	private static boolean isTopOrigin(String url) {
		if (url == null) return false;
		Uri page = Uri.parse(url);
		Uri top = Uri.parse(CoCoprinURL.homeUrl());
		return page.getScheme() != null && page.getScheme().equalsIgnoreCase(top.getScheme())
				&& page.getHost() != null && page.getHost().equalsIgnoreCase(top.getHost())
				&& page.getPort() == top.getPort();
	}

	@Override
	public void onPageStarted(WebView webView, String url, Bitmap favicon)
	{
		super.onPageStarted(webView, url, favicon);
		pageUrl = url;
	}

	@Override
	public void onPageFinished(WebView webView, String url)
	{
		pageUrl = url;
		View contentView = activity.getWindow().getDecorView();

		// Recolours every WebView in the window on each page load, not only this one.
		for (Iterator iterator = activity.findChildrenOfType(contentView, WebView.class).iterator(); iterator.hasNext();) {
			View child = (View) iterator.next();
			child.setBackgroundColor(activity.getResources().getColor(2131296304));
		}

		// The alert override is injected only into top-origin pages.
		if (!isTopOrigin(url)) return;

		// route window.alert("openUrl,<url>") calls to openUrl()
		String script = String.format("javascript: window.alert = function(a) {var c = a.split(','); if(c.length >= 2 && 'openUrl' === c[0]) {var url = c[1]; %s.openUrl(url);}};", "__top__");
		webView.loadUrl(script);
	}

	@JavascriptInterface
	public void openUrl(String url)
	{
		// The check is against the page currently loaded, not against the URL being opened.
		if (!isTopOrigin(pageUrl)) return;
		activity.startActivity(new Intent(activity.getApplicationContext(), WebContentsActivity.class).putExtra("hide_global_navi", false).putExtra("url", url));
	}
	
}
