/*
 * Tests the shared activity base through WebContentsActivity under Robolectric. setUp calls
 * Host.prepare, and start() then builds the screen with a url extra. The helpers footer and answer
 * each click a view and idle the main looper, so work posted by the click runs before the test
 * asserts anything. The tests cover the exit question on the home button, returning from a started
 * screen, the BGM preference, the contest dialog, the rating question and the app-wide exit flag.
 */
package com.zenlalio.cocoprin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlalio.cocoprin.campaign.DecoPriContestDialogFragment;
import com.zenlalio.cocoprin.function.config.ConfigActivity;
import com.zenlalio.cocoprin.function.index.TopActivity;
import com.zenlalio.cocoprin.function.web.WebContentsActivity;
import com.zenlalio.cocoprin.util.RateThisApp;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyActivityAbstractTest {

	/**
	 * The Application Robolectric makes for this test; preferences written through it are the ones
	 * the activity reads.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private WebContentsActivity activity;

	@Before
	public void setUp() {
		// Host.prepare also clears static state left by an earlier test, so a click here is not
		// dropped as a repeat.
		Host.prepare();
	}

	private void start() {
		// setup() runs create, start and resume, so the footer views exist before any test clicks
		// them.
		activity = Robolectric.buildActivity(WebContentsActivity.class,
				new Intent(context, WebContentsActivity.class).putExtra("url", "http://app.sketchbook.example/ai/news-a.html"))
				.setup().get();
	}

	/** Presses the footer button at the given position (the layout's android:onClick buttons). */
	private void footer(int index) {
		((ViewGroup) activity.findViewById(R.id.footer)).getChildAt(index).performClick();
		// Idling runs what the click posted, such as a dialog being shown; without it
		// getLatestDialog could still return an older dialog or null.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answer(int buttonId) {
		// Acts on the newest dialog only, so this must follow the click that opened the dialog
		// being answered.
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeAsksFirstAndOnYesGoesBackToTheTop() {
		start();
		footer(0);
		assertEquals(context.getString(R.string.msg__exit),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
		answer(R.id.dialog_negative);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The second press opens a new dialog, and getLatestDialog now returns it instead of the
		// dismissed one.
		footer(0);
		answer(R.id.dialog_positive);
		Intent top = shadowOf(activity).getNextStartedActivity();
		assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
		// The flags must be exactly these two; any extra flag makes getFlags differ.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, top.getFlags());
	}

	@Test
	public void aNavigationButtonOpensItsScreenAndTheCallerFinishesOnReturn() {
		start();
		// The index is the child order inside R.id.footer, so reordering the layout changes which
		// button is pressed; here it is the one that starts ConfigActivity.
		footer(5);
		Intent config = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
		assertFalse(activity.isFinishing());
		// Even a RESULT_CANCELED reply finishes the caller.
		shadowOf(activity).receiveResult(config, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bgmFollowsItsPreference() {
		// commit() writes synchronously, so start() reads false and never creates a player, which
		// leaves bgmPlayer null.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.preference_key__bgm_enabled), false).commit();
		start();
		assertNull(((MyActivityAbstract) activity).bgmPlayer);

		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.preference_key__bgm_enabled), true).commit();
		// restartBgm reads the preference again; Host gives every media source a duration of
		// 3600000 ms, so the new player can play.
		activity.restartBgm();
		assertTrue(((MyActivityAbstract) activity).bgmPlayer.isPlaying());
	}

	@Test
	@Config(qualifiers = "ja")
	public void theContestDialogStaysHiddenAfterItsDeadline() {
		start();
		DecoPriContestDialogFragment.newInstance(DecoPriContestDialogFragment.Content.TYPE1)
				.showIfEligible(activity, activity.getSupportFragmentManager());
		// Idling lets any fragment transaction posted by showIfEligible run; null under
		// "decopri_contest" then shows the dialog was not added.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("decopri_contest"));
	}

	@Test
	public void theRatingQuestionComesAfterTenLaunchesOverAWeek() {
		start();
		// Ten launches counted right after install: the install date is still today, so no dialog
		// appears yet.
		for (int i = 0; i < 10; i++) {
			RateThisApp.countLaunch(activity);
			RateThisApp.showRateDialogIfNeeded(activity, activity.getSupportFragmentManager());
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(ShadowDialog.getLatestDialog());

		// An install_date of 0 puts the install far more than a week back, so with ten launches
		// counted the next call shows the question.
		context.getSharedPreferences("rate_this_app", Context.MODE_PRIVATE).edit().putLong("install_date", 0).commit();
		RateThisApp.showRateDialogIfNeeded(activity, activity.getSupportFragmentManager());
		shadowOf(Looper.getMainLooper()).idle();
		answer(R.id.dialog_positive);
		assertEquals("market://details?id=com.zenlalio.cocoprin", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void quittingTheAppFinishesEachScreenThatComesBack() throws Exception {
		start();
		// A second screen, built without the url extra, plays another activity on the stack.
		WebContentsActivity second = Robolectric.buildActivity(WebContentsActivity.class,
				new Intent(context, WebContentsActivity.class)).setup().get();
		// exitRequested is a static field of MyActivityAbstract, reached through reflection so the
		// finally block can reset it.
		Field exit = MyActivityAbstract.class.getDeclaredField("exitRequested");
		exit.setAccessible(true);
		try {
			// finishAndExit finishes this screen and raises the static flag; when the first
			// activity is restarted it sees the flag and finishes too.
			second.finishAndExit();
			assertTrue(second.isFinishing());
			activity.onRestart();
			assertTrue(activity.isFinishing());
		} finally {
			// Left true, the static flag would finish screens restarted in later tests in the same
			// process.
			exit.set(null, false);
		}
	}
}
