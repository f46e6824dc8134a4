package com.zenlalio.cocoprin.function.index;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;

import butterknife.ButterKnife;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.campaign.DecoPriContestDialogFragment;
import com.zenlalio.cocoprin.campaign.DecoPriContestDialogFragment$Content;
import com.zenlalio.cocoprin.function.account.SignInActivity;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.function.config.ConfigActivity;
import com.zenlalio.cocoprin.function.paint.photo.DataInstaller;
import com.zenlalio.cocoprin.function.take.TakePriActivity;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;
import com.zenlalio.cocoprin.function.web.WebContentsActivity;
import com.zenlalio.cocoprin.item_pack.basic.UpdateActivityAbstract;
import com.zenlalio.cocoprin.util.RateThisApp;

import java.util.Calendar;

/**
 * Home screen. Which layout it shows depends on sign-in state, and that is decided once in
 * onCreate.
 */
public class TopActivity extends UpdateActivityAbstract {
	SharedPreferences prefs;

	/**
	 * The navigation handlers start their screen only when hideUpdateOverlay() returns false.
	 */
	public void takePriClicked(Button takePri) {
		if(!hideUpdateOverlay()) {
			Intent intent =
					new Intent(getApplicationContext(), TakePriActivity.class);
			// Only this handler calls keepBgmForNextActivity before starting the next screen.
			keepBgmForNextActivity();
			startActivity(intent);
		}
	}

	public void bookClicked(Button book) {
		if (!hideUpdateOverlay()) {
			Intent intent = new Intent(getApplicationContext(), WebContentsActivity.class);
			String url = CoCoprinURL.notesUrl();
			
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}

	public void shopClicked(Button shop) {
		if (!hideUpdateOverlay()) {
			Intent intent = new Intent(getApplicationContext(), WebContentsActivity.class);
			String url = CoCoprinURL.shopUrl();
			
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}
	
	public void newsClicked(Button news) {
		if (!hideUpdateOverlay()) {
			Intent intent = new Intent(getApplicationContext(), WebContentsActivity.class);
			String url = CoCoprinURL.newsUrl();

			intent.putExtra("url", url);
			startActivity(intent);
		}
	}

	public void configClicked(Button config) {
		if (!hideUpdateOverlay()) {
			Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Unlike the other handlers, sign-in is not gated by hideUpdateOverlay().
	 */
	public void signInClicked(Button btn) {
		Intent intent = new Intent(getApplicationContext(), SignInActivity.class);
		startActivity(intent);
		
	}
	
	/**
	 * The overlay is added directly onto the decor view, not shown as a Dialog. If the decor view
	 * is not a ViewGroup, the overlay is never attached, so onDismissed can never run.
	 */
	private void showAttentionDialog(final TopActivity$OnAttentionDismissed onDismissed) {
		final View dialogView =
				getLayoutInflater().inflate(2130903089, null, false);

		final View rootView = getWindow().getDecorView();
		if(rootView instanceof ViewGroup) {
			((ViewGroup)rootView).addView(dialogView,
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		final View group = dialogView.findViewById(2131427483);
		// The "on" choice is preselected, so confirming without touching anything stores true.
		final RadioButton onRadio = (RadioButton)group.findViewWithTag("on");
		onRadio.setChecked(true);

		dialogView.findViewById(2131427484).setOnClickListener(
				new TopActivity$7(this, rootView, dialogView, onRadio, onDismissed));
	}
	
    /**
     * Builds the signed-in home screen: layout, web view, greeting, contest dialog and update
     * check. setContentView must come before ButterKnife.inject so the click targets exist.
     */
    @SuppressLint({ "AddJavascriptInterface", "SetJavaScriptEnabled" })
	private void initSoundPlayers() {
		setContentView(2130903150);
		getSupportFragmentManager().beginTransaction().add(R.id.recommended_items, new RecommendedItemsFragment()).commit();
		
		ButterKnife.inject(this);
		
		WebView webView = (WebView) findViewById(2131427674);
		TopActivity$1 client = new TopActivity$1(this);
		// One object serves as both the JavaScript bridge and the page client. The name "__top__"
		// must match the name used in the script injected in onPageFinished.
		webView.addJavascriptInterface(client, "__top__");
		webView.setWebViewClient(client);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(CoCoprinURL.homeUrl());
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalFadingEdgeEnabled(false);
		// The touch listener consumes ACTION_MOVE events, so the page cannot be dragged or
		// scrolled.
		webView.setOnTouchListener(new TopActivity$2(this));
        
        startGreetingTimer();

        DecoPriContestDialogFragment.
				newInstance(DecoPriContestDialogFragment$Content.TYPE1).
				showIfEligible(this, getSupportFragmentManager());
		
        startUpdate(true);		
	}
    
    
    private void startGreetingTimer() {
    	playBgm(2131099650);

    	Calendar calendar = Calendar.getInstance();
    	int hour = calendar.get(Calendar.HOUR_OF_DAY);

    	// greeting voice depends on the hour of day
    	int greeting = 0;

    	// Hour buckets are 0-5, 6-11, 12-17 and 18-23. HOUR_OF_DAY is always 0..23, so greeting
    	// always ends up nonzero.
    	if(0 <= hour && hour < 6) {
    		greeting = 2131099673;
    	} else if(6 <= hour && hour < 12) {
    		greeting = 2131099668;
    	} else if(12 <= hour && hour < 18) {
    		greeting = 2131099666;
    	} else if(18 <= hour && hour < 24) {
    		greeting = 2131099667;
    	}

    	if(greeting != 0) {
    		voicePlayer.registerResources(new int[]{greeting});
    	}

    	voicePlayer.registerResources(new int[]{2131099665});

    	// Runs for 20 s, ticking every 250 ms. It replays the greeting when about 18 s remain and
    	// plays the closing voice at the end.
    	new TopActivity$3(this, 20000L, 250L, greeting).start();

    }

	private void setupAttentionFlow() {
		setContentView(2130903088);
		
		ButterKnife.inject(this);
		
		// The attention overlay appears only until it has been confirmed once; TopActivity$4 sets
		// the flag.
		boolean shouldRequestPermssion =
				! prefs.getBoolean("attention_finished", false);
		
		if(shouldRequestPermssion)
			showAttentionDialog(new TopActivity$4(this));
		else
			startMainFlow();
    }

	final void startMainFlow() {
		playBgm(2131099650);
		startBgm();

		voicePlayer.registerResources(new int[]{2131099695});
		
		new TopActivity$5(this, 3000L, 250L).start();
	}
	

    
	/**
	 * Reads the CAR_SPONSOR boolean from this activity's manifest meta-data; a missing key reads
	 * as false. The notification is sent on a background thread.
	 */
	private boolean checkCarSponsor() {
    	ActivityInfo ai = null;
		try {
			ai = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
    	Bundle bundle = ai.metaData;
    	boolean useCAR = bundle.getBoolean("CAR_SPONSOR");
    	if(useCAR) {
    		new Thread(new TopActivity$6(this)).start();
    	}
    	return useCAR;
    	
    }
    
    
    /**
     * Runs the move on a new thread. With toExternal true, entries whose location code is 0 are
     * moved to external storage.
     */
    private static final void startDataLocationFix(final FragmentActivity activity, final boolean toExternal) {
    	final Context context = activity.getApplicationContext();
    	final FragmentManager fragmentManager = activity.getSupportFragmentManager();
    	
    	new Thread(new TopActivity$8(toExternal, fragmentManager, context)).start();
    }

    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// prefs must be assigned before either flow below reads it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        if(UserInfo.isLoggedIn(this))
        	initSoundPlayers();
        else
        	setupAttentionFlow();
        
        new DataInstaller(this, getSupportFragmentManager()).
        		installIfNeeded();
        
        // relocate saved data at most once an hour
        long prevTime = prefs.getLong("data_fixed_time", 0);
    	long currentTime = System.currentTimeMillis();
    			
    	// 1000 * 60 * 60 = 3,600,000 ms, one hour. On the first run prevTime is 0, so the fix
    	// always runs. The time is stored when the thread starts, not when it finishes.
    	if(currentTime - prevTime > 1000 * 60 * 60) {
    		startDataLocationFix(this, true);
    		
    		prefs.edit().putLong("data_fixed_time", currentTime).commit();
    	}

    	checkCarSponsor();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	if(UserInfo.isLoggedIn(this)) {
	    	RateThisApp.countLaunch(this);
	    	RateThisApp.showRateDialogIfNeeded(this, getSupportFragmentManager());
    	}
    }
    
}
