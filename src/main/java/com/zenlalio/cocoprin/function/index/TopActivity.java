/*
 * Runs the app's top screen: onCreate picks one of two setups by login state, then runs
 * DataInstaller, schedules an hourly relocation of stored themes and items, and checks a manifest
 * flag for sponsor notification. Signed-in users get a home layout with a WebView whose pages can
 * ask, through a JavaScript bridge, to open URLs in WebContentsActivity, plus timed voices; other
 * users first see a one-time attention overlay. Static nested classes hold a back-reference to the
 * activity and share its prefs and voicePlayer.
 */
package com.zenlalio.cocoprin.function.index;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RadioButton;

import butterknife.ButterKnife;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.campaign.DecoPriContestDialogFragment;
import com.zenlalio.cocoprin.fragments.ProgressDialogFragment;
import com.zenlalio.cocoprin.function.account.SignInActivity;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.function.config.ConfigActivity;
import com.zenlalio.cocoprin.function.paint.photo.DataInstaller;
import com.zenlalio.cocoprin.function.take.TakePriActivity;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;
import com.zenlalio.cocoprin.function.web.WebContentsActivity;
import com.zenlalio.cocoprin.item_pack.basic.Item;
import com.zenlalio.cocoprin.item_pack.basic.UpdateActivityAbstract;
import com.zenlalio.cocoprin.item_pack.theme.Contents;
import com.zenlalio.cocoprin.monetize.MyCAR;
import com.zenlalio.cocoprin.util.RateThisApp;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class TopActivity extends UpdateActivityAbstract {
	/**
	 * Default shared preferences, assigned at the start of onCreate before either setup runs;
	 * setupAttentionFlow, MarkAttentionFinished and AttentionConfirmClick all read or write it, so
	 * it must be set before them.
	 */
	SharedPreferences prefs;

	/**
	 * The navigation handlers start their screen only when hideUpdateOverlay() returns false.
	 */
	public void takePriClicked(Button takePri) {
		if(!hideUpdateOverlay()) {
			Intent intent =
					new Intent(getApplicationContext(), TakePriActivity.class);
			// Only this handler calls keepBgmForNextActivity, and it does so before startActivity.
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
	 * Shows the overlay as a full-screen view added straight onto the window's decor view rather
	 * than as a dialog, preselects the radio tagged "on", and leaves removal, preference writes
	 * and the follow-up callback to AttentionConfirmClick.
	 */
	private void showAttentionDialog(final OnAttentionDismissed onDismissed) {
		final View dialogView =
				getLayoutInflater().inflate(2130903089, null, false);

		final View rootView = getWindow().getDecorView();
		if(rootView instanceof ViewGroup) {
			((ViewGroup)rootView).addView(dialogView,
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		final View group = dialogView.findViewById(2131427483);
		final RadioButton onRadio = (RadioButton)group.findViewWithTag("on");
		onRadio.setChecked(true);

		dialogView.findViewById(2131427484).setOnClickListener(
				new AttentionConfirmClick(this, rootView, dialogView, onRadio, onDismissed));
	}
	
    @SuppressLint({ "AddJavascriptInterface", "SetJavaScriptEnabled" })
	private void setupSignedInHome() {
		setContentView(2130903150);
		// The fragment is added after setContentView so its container exists, and
		// ButterKnife.inject must also follow setContentView, since it looks the buttons up in the
		// layout just set.
		getSupportFragmentManager().beginTransaction().add(R.id.recommended_items, new RecommendedItemsFragment()).commit();
		
		ButterKnife.inject(this);
		
		WebView webView = (WebView) findViewById(2131427674);
		PageClient client = new PageClient(this);
		// Registering the client as the "__top__" bridge and enabling JavaScript lets the alert
		// override injected in PageClient.onPageFinished call openUrl.
		webView.addJavascriptInterface(client, "__top__");
		webView.setWebViewClient(client);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(CoCoprinURL.homeUrl());
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalFadingEdgeEnabled(false);
		// ScrollBlocker consumes drag events, so the page cannot be scrolled while taps still
		// reach it.
		webView.setOnTouchListener(new ScrollBlocker(this));
        
        startGreetingTimer();

        DecoPriContestDialogFragment.
				newInstance(DecoPriContestDialogFragment.Content.TYPE1).
				showIfEligible(this, getSupportFragmentManager());
		
        startUpdate(true);		
	}
    
    
    private void startGreetingTimer() {
    	playBgm(2131099650);

    	Calendar calendar = Calendar.getInstance();
    	int hour = calendar.get(Calendar.HOUR_OF_DAY);

    	// greeting voice depends on the hour of day
    	int greeting = 0;

    	// HOUR_OF_DAY is 0..23, so exactly one branch matches; for example at 14:30 the hour is 14
    	// and the third branch picks its greeting.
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

    	// Runs 20 s with 250 ms ticks: the greeting plays on the tick just after 2 s have elapsed,
    	// and the clip registered above plays when the timer finishes.
    	new GreetingTimer(this, 20000L, 250L, greeting).start();

    }

	private void setupAttentionFlow() {
		setContentView(2130903088);
		
		ButterKnife.inject(this);
		
		// The attention overlay appears only until it has been confirmed once; MarkAttentionFinished sets
		// the flag.
		boolean showAttention =
				! prefs.getBoolean("attention_finished", false);
		
		if(showAttention)
			showAttentionDialog(new MarkAttentionFinished(this));
		else
			startMainFlow();
    }

	/**
	 * Called directly when the attention flag is already set, or by MarkAttentionFinished after
	 * confirmation; the 3 s StartVoiceTimer plays the registered clip on the tick that falls
	 * roughly 2 s in.
	 */
	final void startMainFlow() {
		playBgm(2131099650);
		startBgm();

		voicePlayer.registerResources(new int[]{2131099695});
		
		new StartVoiceTimer(this, 3000L, 250L).start();
	}
	

    
	/**
	 * Reads the boolean CAR_SPONSOR from this activity's manifest meta-data; when true,
	 * MyCAR.notifySponsor runs on a new thread, off the UI thread, and the flag is returned.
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
    		new Thread(new SponsorNotifier(this)).start();
    	}
    	return useCAR;
    	
    }
    
    
    /**
     * Takes the application context and fragment manager on the calling thread and hands them to
     * DataLocationFixer on a new thread; toExternal chooses the direction of the move.
     */
    private static final void startDataLocationFix(final FragmentActivity activity, final boolean toExternal) {
    	final Context context = activity.getApplicationContext();
    	final FragmentManager fragmentManager = activity.getSupportFragmentManager();
    	
    	new Thread(new DataLocationFixer(toExternal, fragmentManager, context)).start();
    }

    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        if(UserInfo.isLoggedIn(this))
        	setupSignedInHome();
        else
        	setupAttentionFlow();
        
        new DataInstaller(this, getSupportFragmentManager()).
        		installIfNeeded();
        
        // relocate saved data at most once an hour
        long prevTime = prefs.getLong("data_fixed_time", 0);
    	long currentTime = System.currentTimeMillis();
    			
    	// The threshold is 3,600,000 ms; prevTime defaults to 0, so the first launch always runs
    	// the fix, and the timestamp is stored as soon as the thread starts, whatever the outcome
    	// of the move.
    	if(currentTime - prevTime > 1000 * 60 * 60) {
    		startDataLocationFix(this, true);
    		
    		prefs.edit().putLong("data_fixed_time", currentTime).commit();
    	}

    	checkCarSponsor();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// onStart runs on every return to the foreground, so for logged-in users a launch is
    	// counted and the rating dialog considered each time, not just on creation.
    	if(UserInfo.isLoggedIn(this)) {
	    	RateThisApp.countLaunch(this);
	    	RateThisApp.showRateDialogIfNeeded(this, getSupportFragmentManager());
    	}
    }
    

	/**
	 * Callback run once the attention overlay is confirmed; extending Runnable lets
	 * AttentionConfirmClick simply call run().
	 */
	interface OnAttentionDismissed extends Runnable
	{
	}

	static class PageClient extends WebViewClient {

		PageClient(TopActivity activity) {
			this.activity = activity;
		}
	
		final TopActivity activity;

		/**
		 * Written on the UI thread by the page callbacks and read in openUrl, which WebView
		 * invokes on its own bridge thread, hence volatile.
		 */
		private volatile String pageUrl;

		/**
		 * Scheme and host compare case-insensitively and ports exactly; Uri reports -1 for an
		 * absent port, so a page naming the default port explicitly, such as 443 for https, does
		 * not match a home URL without one. Null yields false.
		 */
		private static boolean isTopOrigin(String url) {
			if (url == null) return false;
			Uri page = Uri.parse(url);
			Uri top = Uri.parse(CoCoprinURL.homeUrl());
			return page.getScheme() != null && page.getScheme().equalsIgnoreCase(top.getScheme())
					&& page.getHost() != null && page.getHost().equalsIgnoreCase(top.getHost())
					&& page.getPort() == top.getPort();
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon)
		{
			super.onPageStarted(webView, url, favicon);
			pageUrl = url;
		}

		@Override
		public void onPageFinished(WebView webView, String url)
		{
			pageUrl = url;
			View contentView = activity.getWindow().getDecorView();

			// Every WebView under the decor view is recoloured before the origin check, so pages
			// from any origin get this background.
			for (Iterator iterator = activity.findChildrenOfType(contentView, WebView.class).iterator(); iterator.hasNext();) {
				View child = (View) iterator.next();
				child.setBackgroundColor(activity.getResources().getColor(2131296304));
			}

			if (!isTopOrigin(url)) return;

			// route window.alert("openUrl,<url>") calls to openUrl()
			String script = String.format("javascript: window.alert = function(a) {var c = a.split(','); if(c.length >= 2 && 'openUrl' === c[0]) {var url = c[1]; %s.openUrl(url);}};", "__top__");
			webView.loadUrl(script);
		}

		@JavascriptInterface
		public void openUrl(String url)
		{
			// The check uses the most recently started or finished page, not the calling frame, so
			// a call arriving after navigation away from the home origin is ignored.
			if (!isTopOrigin(pageUrl)) return;
			activity.startActivity(new Intent(activity.getApplicationContext(), WebContentsActivity.class).putExtra("hide_global_navi", false).putExtra("url", url));
		}
	
	}

	static class ScrollBlocker implements View.OnTouchListener
	{
		ScrollBlocker(TopActivity activity)
		{
			this.activity = activity;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Returning true only for ACTION_MOVE consumes drags; DOWN and UP return false, so the
			// WebView still handles taps.
			return event.getAction() == MotionEvent.ACTION_MOVE;
		}
		final TopActivity activity;
	}

	static class GreetingTimer extends CountDownTimer
	{
		final long durationMillis;
		final int greetingRes;

		GreetingTimer(TopActivity activity, long millisInFuture, long countDownInterval, int greetingRes) {
			super(millisInFuture, countDownInterval);
		
			this.activity = activity;
		
			this.greetingRes = greetingRes;
			durationMillis = 18000L;
		}
		final TopActivity activity;
	
		@Override
		public void onFinish()
		{
			activity.voicePlayer.playResource(2131099665);
		}
		@Override
		public void onTick(long millisUntilFinished)
		{
			// The open window of 17750..18000 ms remaining is one tick interval wide, so about one
			// tick, roughly 2 s after start, plays the greeting.
			if(18000L - 250L < millisUntilFinished && millisUntilFinished < 18000L)
			{
				this.activity.voicePlayer.playResource(this.greetingRes);
				return;
			}
		}
	}

	static class MarkAttentionFinished implements OnAttentionDismissed {

		MarkAttentionFinished(TopActivity activity) {
			this.activity = activity;
		}
	
		final TopActivity activity;
				
		@Override
		public void run() {
			// commit() writes synchronously before startMainFlow runs, so the next
			// setupAttentionFlow finds the flag and skips the overlay.
			activity.prefs.edit().putBoolean("attention_finished", true).commit();
			activity.startMainFlow();
		}
	
	}

	static class StartVoiceTimer extends CountDownTimer
	{
		private final long windowMillis;

		StartVoiceTimer(TopActivity activity, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		
			this.activity = activity;
			this.windowMillis = 1000L;
		}
	
		final TopActivity activity;
  
		@Override
		public void onFinish()
		{
		}
		@Override
		public void onTick(long millisUntilFinished)
		{
			if(750L < millisUntilFinished && millisUntilFinished < 1000L)
			{
				this.activity.voicePlayer.playResource(2131099695);
				return;
			}
		}
	}

	static class SponsorNotifier implements Runnable
	{
		SponsorNotifier(TopActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			MyCAR.notifySponsor(this.activity.getApplicationContext(), this.activity.getIntent());
		}

		final TopActivity activity;
	}

	static class AttentionConfirmClick implements View.OnClickListener
	{
		AttentionConfirmClick(TopActivity activity, View rootView, View dialogView, RadioButton onRadio, OnAttentionDismissed onDismissed)
		{
			this.activity = activity;
			this.rootView = rootView;
			this.dialogView = dialogView;
			this.onRadio = onRadio;
			this.onDismissed = onDismissed;
		}

		@Override
		public void onClick(View view)
		{
			((ViewGroup)this.rootView).removeView(this.dialogView);

			boolean onChosen = this.onRadio.isChecked();

			this.activity.prefs.edit().putBoolean(this.activity.getString(2131623962), onChosen).putBoolean(this.activity.getString(2131623964), onChosen).putBoolean(this.activity.getString(2131623963), onChosen).commit();
			this.onDismissed.run();
		}

		final TopActivity activity;
		final View dialogView;
		final View rootView;
		final RadioButton onRadio;
		final OnAttentionDismissed onDismissed;
	}

	static final class DataLocationFixer implements Runnable
	{
		final boolean toExternal;
		final FragmentManager fragmentManager;
		final Context context;
		DataLocationFixer(boolean toExternal, FragmentManager fragmentManager, Context context) {
			this.toExternal = toExternal;
			this.fragmentManager = fragmentManager;
			this.context = context;
		}
  
		@Override
		public void run()
		{
			if (!Environment.getExternalStorageState().equals("mounted"))
				return;
			
			// Location code 0 is selected when moving to external storage and 1 when moving back,
			// for both themes and items.
			List<Contents> themes = Contents.findByResLocation(this.toExternal ? 0 : 1);
			List<Item> items = Item.getItemsByResLocation(this.toExternal ? 0 : 1);

			int total = themes.size() + items.size();

			// With nothing to move, the method logs and returns before any progress dialog is
			// created.
			if (total == 0)
			{
				Log.i("fixer", "No item which needs fix.");

				return;
			}
			ProgressDialogFragment dialog = ProgressDialogFragment.newInstance().setTitleResId(2131624049).setMessageResId(2131624048).setMax(total);

			dialog.show(this.fragmentManager, "dataloc_fix_progress_dialog");

			int c_theme = 0;
			for(Contents theme : themes) {
				// Progress advances for every entry whether or not the move succeeds, while the
				// counters track successes only; with 3 themes and 2 items where one move fails,
				// the dialog reaches 5 of 5 and the counts sum to 4.
				if(toExternal ? theme.moveToExternal(this.context) : theme.moveToInternal(this.context)) ++c_theme;
				dialog.incrementProgress(1);
			}

			int c_item = 0;
			for(Item item : items) {
				if(toExternal ? item.moveToExternal(this.context) : item.moveToInternal(this.context)) ++c_item;
				dialog.incrementProgress(1);
			}

			dialog.dismiss();

			Log.d("Fix data saved location", c_theme + " themes and " + c_item + " basics are moved onto external-storage");
		}
	}
}
