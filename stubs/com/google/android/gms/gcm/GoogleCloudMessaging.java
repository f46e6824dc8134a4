// Stand-in for Google Cloud Messaging: issues a local registration id per sender; no network, no messages.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class GoogleCloudMessaging {
	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public synchronized String register(String senderId) {
		String id = prefs.getString(senderId, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(senderId, id).commit();
		}
		return id;
	}
}
