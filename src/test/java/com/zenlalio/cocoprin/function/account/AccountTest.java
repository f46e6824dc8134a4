/*
 * Tests account flows against the server that Host.prepare starts: signing up through the screen,
 * and signing in with a wrong and then a right password. The static helpers are shared with
 * ConfigActivityTest. waitFor polls while idling the main looper, and latestMessage and
 * clickDialog read and press the newest dialog. signUpOnServer creates an account directly through
 * HttpPostTask. Server replies arrive on other threads, so tests wait on a condition instead of
 * idling once.
 */
package com.zenlalio.cocoprin.function.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.index.TopActivity;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;
import com.zenlalio.cocoprin.util.PrintClubUtility;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
	Application app;

	@Before
	public void setUp() {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, for up to 30 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 passes, about 30 s in all; the sleep gives worker threads time to reply, and
		// idleFor runs what they posted and moves delayed tasks 100 ms forward.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Asserts once more, so a timeout fails here.
		assertTrue(condition.getAsBoolean());
	}

	public static String latestMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With no dialog, or no dialog_message view in it, the result is an empty string, never
		// null, so callers can compare with equals directly.
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.dialog_message);
		return message == null ? "" : message.getText().toString();
	}

	/** Clicks a button of the latest dialog. */
	public static void clickDialog(int buttonId) {
		// Idles first so a dialog that was posted but not yet shown becomes the latest before the
		// click.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates an account on the server, as the sign-up screen does, and returns its reply. */
	public static UserInfo signUpOnServer(Application app, String name) throws Exception {
		Intent intent = new Intent();
		// saveForPrint writes an 8x8 picture and records where it is in the intent; getPrintFile
		// reads it back as the file uploaded under "upload-file".
		PrintClubUtility.saveForPrint(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 90, intent, app);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uname", name));
		String json = new HttpPostTask(new URL(CoCoprinURL.signupUrl()), PrintClubUtility.getPrintFile(intent, app), "upload-file")
				.setParams(params).execute().get();
		return new Gson().fromJson(json, UserInfo.class);
	}

	@Test
	public void signingUpStoresTheAccountAndLeadsHome() throws Exception {
		Intent intent = new Intent(app, SignUpActivity.class);
		PrintClubUtility.saveForPrint(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 90, intent, app);
		final SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
		// Submit stays disabled until the terms box is ticked.
		assertFalse(activity.findViewById(R.id.sign_up_submit).isEnabled());
		activity.findViewById(R.id.sign_up_terms_agree).performClick();
		((EditText) activity.findViewById(R.id.username)).setText("Hanako");
		activity.findViewById(R.id.sign_up_submit).performClick();
		waitFor(() -> UserInfo.isLoggedIn(activity));
		assertEquals("Hanako", UserInfo.loadUserInfo(activity).uname);

		// The first dialog after sign-up; its positive button loads the first-note page into
		// signUpWebView.
		clickDialog(R.id.dialog_positive);
		assertEquals(CoCoprinURL.firstNoteUrl(), shadowOf(activity.signUpWebView).getLastLoadedUrl());
		// Calls the JavaScript bridge directly, as the page would when a note is chosen.
		activity.js.noteChosen(2, "Friends");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Friends", UserInfo.loadUserInfo(activity).notename);
		// The second dialog; its positive button starts TopActivity.
		clickDialog(R.id.dialog_positive);
		assertEquals(TopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private SignInActivity signIn(String uid, String pw) throws Exception {
		final SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.sign_in_uid)).setText(uid);
		((EditText) activity.findViewById(R.id.sign_in_pw)).setText(pw);
		activity.findViewById(R.id.sign_in_submit).performClick();
		return activity;
	}

	@Test
	public void refusedSignInStaysWithTheServerMessage() throws Exception {
		UserInfo account = signUpOnServer(app, "Taro");
		// Appending "x" makes the password wrong, so the server refuses.
		final SignInActivity activity = signIn(account.uid, account.pw + "x");
		waitFor(() -> "Wrong login ID or password.".equals(latestMessage()));
		assertFalse(activity.isFinishing());
		assertFalse(UserInfo.isLoggedIn(activity));
		// After the refusal nothing is stored and no screen is started.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void goodSignInLeavesTheAppSignedIn() throws Exception {
		UserInfo account = signUpOnServer(app, "Jiro");
		final Activity activity = signIn(account.uid, account.pw);
		// Sign-in stores the account locally only after the server accepts, so the wait ends once
		// it is saved.
		waitFor(() -> UserInfo.isLoggedIn(activity));
		UserInfo stored = UserInfo.loadUserInfo(activity);
		assertEquals(account.uid, stored.uid);
		assertEquals("Jiro", stored.uname);
		assertEquals(TopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
