/*
 * Fetches the GCM registration id on a background thread and stores it in the "push" preferences
 * as endpoint_token, writing only when it differs from the stored value.
 */
package com.zenlalio.cocoprin.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Gets the GCM registration id and keeps it as this device's push endpoint. Runs on its own thread.
 */
public class RegisterAwsSnsPushClientEndpoint extends Thread {

	private static final String logTag = RegisterAwsSnsPushClientEndpoint.class.getSimpleName();
	private static final String SENDER_ID = "cocoprin";

	private final Context context;

	public RegisterAwsSnsPushClientEndpoint(Context context) {
		// Keeps only the application context, so the thread holds no passed-in activity.
		this.context = context.getApplicationContext();
	}

	@Override
	public void run() {
		// register blocks on the network, which is why this runs on its own thread.
		String token = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
		SharedPreferences prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
		if (!token.equals(prefs.getString("endpoint_token", null))) {
			prefs.edit().putString("endpoint_token", token).commit();
			Log.d(logTag, "Push endpoint registered: " + token);
		}
	}
}
