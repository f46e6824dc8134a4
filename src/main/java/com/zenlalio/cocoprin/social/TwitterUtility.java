/*
 * Builds Twitter clients from the consumer key and secret in the string resources. It keeps the
 * user's access token and its secret in a private preferences file. The login web view stores them
 * through storeAccessToken after the OAuth exchange, and createTwitter reads them back whenever
 * both are present.
 */
package com.zenlalio.cocoprin.social;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlalio.cocoprin.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Creates the Twitter client with the app's consumer key and keeps the user's access token.
 */
public class TwitterUtility {
	private static final String PREFS_NAME = "twitter_oauth";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_TOKEN_SECRET = "access_token_secret";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** the client with the stored access token, if any. */
	public static Twitter createTwitter(Context context) {
		ConfigurationBuilder builder = new ConfigurationBuilder()
				.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key))
				.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret));
		// Token and secret are set only as a pair, since hasAccessToken requires both keys.
		if (hasAccessToken(context)) {
			SharedPreferences prefs = getPreferences(context);
			builder.setOAuthAccessToken(prefs.getString(KEY_TOKEN, null))
					.setOAuthAccessTokenSecret(prefs.getString(KEY_TOKEN_SECRET, null));
		}
		return new TwitterFactory(builder.build()).getInstance();
	}

	static void storeAccessToken(Context context, AccessToken token) {
		// Both values go in one commit, so a reader sees both or neither.
		getPreferences(context).edit().putString(KEY_TOKEN, token.getToken())
				.putString(KEY_TOKEN_SECRET, token.getTokenSecret()).commit();
	}

	public static void clearAccessToken(Context context) {
		// Removing every key of the file drops the token and the secret together.
		getPreferences(context).edit().clear().commit();
	}

	public static boolean hasAccessToken(Context context) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.contains(KEY_TOKEN) && prefs.contains(KEY_TOKEN_SECRET);
	}
}
