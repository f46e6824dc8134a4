package com.zenlalio.cocoprin.social;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.zenlalio.cocoprin.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

/**
 * Web-view for the Twitter OAuth login. login() may be called from any thread; the result is told
 * to the callback and the access token is stored by TwitterUtility.
 */
public class TwitterOAuthWebView extends OAuthWebView {
	private Twitter twitter;
	private RequestToken requestToken;

	public TwitterOAuthWebView(Context context) {
		this(context, null);
	}

	public TwitterOAuthWebView(Context context, AttributeSet attrs) {
		super(context, attrs, R.string.twitter_callback_url);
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

	@Override
	protected void onCallback(Uri uri) {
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
