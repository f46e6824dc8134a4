/*
 * Hosts a WebView for the app's own pages, opened either from a deep link or from a url extra, and
 * connects it to purchases and to page script through MyJavascriptInterface. onCreate resolves the
 * start URL, drops it unless isContentsHost accepts it, wires the interface's listeners and views,
 * then loads the page. After each page finishes, the activity asks the page whether it defines
 * back so the back key can be handed to it. Leaving otherwise goes through a confirm dialog.
 */
package com.zenlalio.cocoprin.function.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.util.IabResult;
import com.android.vending.util.Purchase;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.DialogFragmentListener;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;
import com.zenlalio.cocoprin.monetize.PurchaseActivity;

public class WebContentsActivity extends PurchaseActivity
	implements MyJavascriptInterface.PurchaseRequestedListener {
	WebView webView;
	MyJavascriptInterface jsInterface;

	private String title;

	@Override
	public void onConsumeFinished(Purchase p, IabResult r) {
		super.onConsumeFinished(p, r);
	}

	@Override
	public void onPurchaseRequested(String productId, String title) {
		// The title is kept before the purchase flow starts, and the result returns through
		// onCoinChargeEnd.
		this.title = title;
		startPurchase(productId);
	}

	@Override
	protected void onCoinChargeEnd(int quantity) {
		// Passes the purchased quantity to the page's coinChargeEnd function; for 5 the page runs
		// coinChargeEnd(5).
		webView.loadUrl("javascript:coinChargeEnd(" + quantity + ");");
	}

	final void finishWithoutConfirm() {
		// Skips the confirm dialog by calling the base finish directly.
		super.finish();
	}

	@Override
	public void finish() {
		DialogFragmentListener listener = new DialogFragmentListener() {
			@Override
			public void onDialogResult(int requestCode, int resultCode) {
				// Only result code 2 from the confirm dialog closes the screen, and any other
				// result leaves it open.
				if (resultCode == 2) {
					finishWithoutConfirm();
				}
			}
		};
		MyDialogFragment.newConfirmDialog()
			.setMessage(getString(R.string.confirm_finish_webcontents))
			.setListener(0, listener)
			.showDialog(getSupportFragmentManager());
	}

	@Override
	public void onBackPressed() {
		// Relies on the latest answer from the page, so until that answer arrives the back key
		// goes through finish and its confirm dialog.
		if (jsInterface.isDefined("back")) {
			webView.loadUrl("javascript:back();");
		} else {
			finish();
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webcontents);
		setupPurchase(2131099648);

		String url = null;
		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null) {
				Log.d("Opened by url scheme", "application received URI: " + uri.toString());
				String scheme = uri.getScheme();
				String host = uri.getHost();
				if (scheme != null && host != null) {
					// rewrite "scheme://host/..." to "http://..."
					scheme += "://" + host + "/";
					url = uri.toString();
					url = url.replace(scheme, "http://");
					if (isContentsHost(url)) {
						Log.d("Opened by url scheme", "application opens url: " + url);
					} else {
						Log.w("Opened by url scheme", "application ignores url: " + url);
						url = null;
					}
				}
			}
		} else {
			url = intent.getStringExtra("url");
			// The url extra goes through the same host check as a deep link.
			if (url != null && !isContentsHost(url)) {
				url = null;
			}
		}

		// This extra is set by MyJavascriptInterface.sideTripToShop.
		if (intent.getBooleanExtra("hide_global_navi", false)) {
			findViewById(R.id.footer).setVisibility(View.GONE);
		}

		webView = (WebView)findViewById(R.id.rootContent);
		jsInterface = new MyJavascriptInterface(this);

		jsInterface.setOnBackButtonClickedListener(new MyJavascriptInterface.OnBackButtonClickedListener() {
			@Override
			public void onBackButtonClicked() {
				WebContentsActivity.this.finish();
			}
		});
		jsInterface.setOnPurchaseRequestedListener(this);

		jsInterface.setGlobalNaviView(findViewById(R.id.footer));
		jsInterface.setBannerView(findViewById(R.id.adView));
		jsInterface.attachWebView(webView);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Asks again after every page load, because each page may or may not define back.
				jsInterface.requestDefinedCheck(webView, "back");
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				DialogFragmentListener listener = new DialogFragmentListener() {
					@Override
					public void onDialogResult(int requestCode, int resultCode) {
						// Result code 0 from the error dialog closes the screen without the exit
						// confirm.
						if (resultCode == 0) {
							finishWithoutConfirm();
						}
					}
				};
				MyDialogFragment.newDialog(2, false)
					.setMessage(getString(R.string.msg_error_fetch_contents))
					.setListener(0, listener)
					.showDialog(getSupportFragmentManager());
			}
		});

		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollbarOverlay(true);
		webView.getSettings().setJavaScriptEnabled(true);

		if (url != null) {
			webView.loadUrl(url);
		}
	}

	static boolean isContentsHost(String url) {
		String host = Uri.parse(url).getHost();
		// A URL without a host, such as a relative or script URL, is rejected.
		if (host == null) {
			return false;
		}
		// Compares the host case-insensitively with the hosts of homeUrl and siteUrl; the scheme
		// and path are not checked.
		return host.equalsIgnoreCase(Uri.parse(CoCoprinURL.homeUrl()).getHost())
			|| host.equalsIgnoreCase(Uri.parse(CoCoprinURL.siteUrl()).getHost());
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the base class tears the activity down.
		webView.destroy();

		super.onDestroy();
	}
}
