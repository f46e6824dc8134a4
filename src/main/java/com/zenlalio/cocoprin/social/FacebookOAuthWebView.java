package com.zenlalio.cocoprin.social;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.zenlalio.cocoprin.R;

import facebook4j.Facebook;
import facebook4j.FacebookException;

/**
 * Web-view for the Facebook OAuth login. login() may be called from any thread; the result is told
 * to the callback and the access token is stored by FacebookUtility.
 */
public class FacebookOAuthWebView extends OAuthWebView {
	private Facebook facebook;

	public FacebookOAuthWebView(Context context) {
		this(context, null);
	}

	public FacebookOAuthWebView(Context context, AttributeSet attrs) {
		super(context, attrs, R.string.facebook_callback_url);
	}

	/** opens the authorization page. */
	public void login() {
		post(new Runnable() {
			@Override
			public void run() {
				facebook = FacebookUtility.createFacebook(getContext());
				loadUrl(facebook.getOAuthAuthorizationURL(callbackUrl));
			}
		});
	}

	@Override
	protected void onCallback(Uri uri) {
		final String code = uri.getQueryParameter("code");
		if (code == null || uri.getQueryParameter("error") != null) {
			callBack.onAuthorizationFailed(this);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FacebookUtility.storeAccessToken(getContext(),
							facebook.getOAuthAccessToken(code).getToken());
					callBack.onLoginSucceeded(FacebookOAuthWebView.this);
				} catch (FacebookException e) {
					callBack.onLoginFailed(FacebookOAuthWebView.this);
				}
			}
		}).start();
	}
}
