package com.zenlalio.cocoprin.social;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlalio.cocoprin.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

/**
 * Web-view for the Twitter OAuth login. login() may be called from any thread; the result is told
 * to the callback and the access token is stored by TwitterUtility.
 */
public class TwitterOAuthWebView extends WebView {
	private OAuthCallback callBack;
	private Twitter twitter;
	private RequestToken requestToken;
	private final String callbackUrl;

	public TwitterOAuthWebView(Context context) {
		this(context, null);
	}

	public TwitterOAuthWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		callbackUrl = context.getString(R.string.twitter_callback_url);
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

	/** gets a request token and opens the authorization page. */
	public void login() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				twitter = TwitterUtility.createTwitter(getContext());
				try {
					requestToken = twitter.getOAuthRequestToken(callbackUrl);
					post(new Runnable() {
						@Override
						public void run() {
							loadUrl(requestToken.getAuthorizationURL());
						}
					});
				} catch (TwitterException e) {
					callBack.onError(TwitterOAuthWebView.this, e.getStatusCode(), e.getMessage());
				}
			}
		}).start();
	}

	/** the authorization page came back to the callback url. */
	private void onCallback(Uri uri) {
		final String verifier = uri.getQueryParameter("oauth_verifier");
		if (verifier == null || uri.getQueryParameter("denied") != null) {
			callBack.onAuthorizationFailed(this);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TwitterUtility.storeAccessToken(getContext(),
							twitter.getOAuthAccessToken(requestToken, verifier));
					callBack.onLoginSucceeded(TwitterOAuthWebView.this);
				} catch (TwitterException e) {
					callBack.onLoginFailed(TwitterOAuthWebView.this);
				}
			}
		}).start();
	}
}
