/*
 * Builds Facebook clients from the app id, secret and publish permission in the string resources.
 * It keeps the user's single access token in a private preferences file, which the login web view
 * writes and createFacebook reads back.
 */
package com.zenlalio.cocoprin.social;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlalio.cocoprin.R;

import facebook4j.Facebook;
import facebook4j.FacebookFactory;
import facebook4j.conf.ConfigurationBuilder;

/**
 * Creates the Facebook client with the app's id and keeps the user's access token.
 */
public class FacebookUtility {
	private static final String PREFS_NAME = "facebook_oauth";
	private static final String KEY_TOKEN = "access_token";
	/** needed to post photos. */
	private static final String PERMISSIONS = "publish_actions";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** the client with the stored access token, if any. */
	public static Facebook createFacebook(Context context) {
		ConfigurationBuilder builder = new ConfigurationBuilder()
				.setOAuthAppId(context.getString(R.string.facebook_app_id))
				.setOAuthAppSecret(context.getString(R.string.facebook_app_secret))
				.setOAuthPermissions(PERMISSIONS);
		// A client built before login has no token; the login flow uses such a client to get one.
		if (hasAccessToken(context)) {
			builder.setOAuthAccessToken(getPreferences(context).getString(KEY_TOKEN, null));
		}
		return new FacebookFactory(builder.build()).getInstance();
	}

	static void storeAccessToken(Context context, String token) {
		// commit writes at once, so a client created right after login reads the new token.
		getPreferences(context).edit().putString(KEY_TOKEN, token).commit();
	}

	public static void clearAccessToken(Context context) {
		// Clears the whole file, which this class fills only with the token.
		getPreferences(context).edit().clear().commit();
	}

	public static boolean hasAccessToken(Context context) {
		return getPreferences(context).contains(KEY_TOKEN);
	}
}
