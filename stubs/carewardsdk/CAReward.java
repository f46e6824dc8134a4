// Stand-in for the CA Reward offer-wall ad SDK: no offer wall is shown; sponsor launches are acknowledged locally.
package carewardsdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CAReward {

	public static void showOfferWall(Context context) {
		Log.i("CAReward", "offer wall requested by " + context.getClass().getSimpleName());
	}

	/** Records the launch once per launching intent in CAReward_Ack, the SDK's preference file. */
	public static void acknowledge(Context context, Intent intent) {
		String key = String.valueOf(intent == null ? null : intent.getData());
		context.getSharedPreferences("CAReward_Ack", Context.MODE_PRIVATE).edit()
				.putLong(key, System.currentTimeMillis()).commit();
	}
}
