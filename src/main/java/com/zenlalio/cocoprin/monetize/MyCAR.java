package com.zenlalio.cocoprin.monetize;

import android.content.Context;
import android.content.Intent;

import carewardsdk.CAReward;

/**
 * The app's entry to the CA Reward ad SDK.
 */
public class MyCAR {

	public static void showOfferWall(Context context) {
		CAReward.showOfferWall(context);
	}

	/** Called on a background thread with the launching intent. */
	public static void notifySponsor(Context context, Intent intent) {
		CAReward.acknowledge(context, intent);
	}
}
