/*
 * Application subclass that starts push-notification endpoint registration when the process
 * starts. It also builds one shared Google Analytics tracker from the analytics XML configuration
 * on first request.
 */
package com.zenlalio.cocoprin;

import butterknife.ButterKnife;

import com.activeandroid.app.Application;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zenlalio.cocoprin.gcm.RegisterAwsSnsPushClientEndpoint;

public class MyApplication extends Application {
	/**
	 * Google Analytics.
	 * */
    private Tracker tracker;

    /**
     * Synchronized so concurrent first callers create a single tracker; later calls return the
     * same instance.
     */
    public final synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.analytics);
            // Dry run is off, so tracked hits are actually sent.
            analytics.setDryRun(false);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
    	super.onCreate();

    	/*
    	 * プッシュ通知のエンドポイント登録を開始する。
    	 */
    	new RegisterAwsSnsPushClientEndpoint(this).start();

    	// butterknife
    	ButterKnife.setDebug(false);
    }

}
