/*
 * Robolectric tests of the TopActivity home screen. A first launch shows a sound-choice overlay,
 * and its answer is written to the default preferences. A signed-in launch loads the home URL into
 * the web view, and its photo button starts TakePriActivity. Recommended icons appear and open
 * WebContentsActivity with their link. Every test starts from Host.prepare() and runs the activity
 * through its whole start-up lifecycle with setup(). The signed-in tests first write a uid and pw
 * into the "user_info" preferences so that the activity finds an account when it is created.
 */
package com.zenlalio.cocoprin.function.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.take.TakePriActivity;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;
import com.zenlalio.cocoprin.function.web.WebContentsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

	@Before
	public void setUp() {
		Host.prepare();
	}

	@Test
	public void firstRunOverlayStoresTheSoundChoice() throws Exception {
		TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
		// The manifest turns the sponsor notice on: the launch goes through MyCAR to the SDK.
		SharedPreferences acks = activity.getSharedPreferences("CAReward_Ack", Context.MODE_PRIVATE);
		// Polls at most 50 times at 100 ms, about five seconds in real time, because the
		// acknowledgement is stored off the test thread; the loop ends as soon as the preferences
		// hold any entry.
		for (int i = 0; i < 50 && acks.getAll().isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Exactly one entry is expected, so a second acknowledgement for the same launch would
		// fail here.
		assertEquals(1, acks.getAll().size());
		View decor = activity.getWindow().getDecorView();
		((RadioButton) decor.findViewById(R.id.attention_radio_group).findViewWithTag("off")).performClick();
		decor.findViewById(R.id.attention_confirm).performClick();
		// Idling the main looper runs the work posted by the confirm click; without it the checks
		// below would still see the overlay and the old preferences.
		shadowOf(Looper.getMainLooper()).idle();

		// A null lookup shows the overlay's views were removed from the window.
		assertNull(decor.findViewById(R.id.attention_confirm));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Each read defaults to true, so false can only come from a value the overlay stored.
		assertFalse(prefs.getBoolean(activity.getString(R.string.preference_key__bgm_enabled), true));
		assertFalse(prefs.getBoolean(activity.getString(R.string.preference_key__effect_sound_enabled), true));
		assertFalse(prefs.getBoolean(activity.getString(R.string.preference_key__voice_enabled), true));
		// The default here is false, so true proves the finished flag was written.
		assertTrue(prefs.getBoolean("attention_finished", false));
	}

	private static TopActivity startSignedIn() {
		// commit() writes synchronously, so the account is in place before buildActivity runs
		// onCreate.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("uid", "u10001").putString("pw", "secret").commit();
		return Robolectric.buildActivity(TopActivity.class).setup().get();
	}

	@Test
	public void signedInHomeLoadsTopPageAndTakesPhoto() {
		TopActivity activity = startSignedIn();

		WebView webView = activity.findViewById(R.id.top_webview);
		// The shadow records each loadUrl call, so the last one must be exactly the home URL.
		assertEquals(CoCoprinURL.homeUrl(), shadowOf(webView).getLastLoadedUrl());

		activity.findViewById(R.id.top_take_pri_button2).performClick();
		// getNextStartedActivity hands back and consumes the intent that the click recorded.
		assertEquals(TakePriActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recommendedIconsShowAndOpenTheirLink() throws Exception {
		TopActivity activity = startSignedIn();
		ViewGroup icons = activity.findViewById(R.id.recommendedItemListLayout);
		// Polls at most 100 rounds of 100 ms, idling the main looper each time so that results
		// posted by a background load reach the layout; it stops once two icons are present.
		for (int i = 0; i < 100 && icons.getChildCount() < 2; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, icons.getChildCount());
		// Clicking the first icon must open its own link, which the intent below carries in the
		// "url" extra.
		icons.getChildAt(0).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebContentsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://app.sketchbook.example/ai/shop-a.html#theme2", next.getStringExtra("url"));
	}
}
