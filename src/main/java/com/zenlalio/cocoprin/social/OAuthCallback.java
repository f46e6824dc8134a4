package com.zenlalio.cocoprin.social;

import android.webkit.WebView;

/**
 * Results of the OAuth login on a login web-view. May be called from any thread.
 */
public interface OAuthCallback {
	void onLoginSucceeded(WebView view);

	void onLoginFailed(WebView view);

	/** the user denied the authorization. */
	void onAuthorizationFailed(WebView view);

	void onError(WebView view, int errorCode, String description);
}
