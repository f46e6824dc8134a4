/*
 * Tests the settings screen for a signed-in user. setUp creates an account on the server through
 * AccountTest's signUpOnServer and stores it locally with UserInfo.parseAndStore, as a sign-in
 * would. The tests toggle the sound boxes and change the name through the server. They also cancel
 * the membership, which needs the code shown on screen and two confirmations. AccountTest's
 * waitFor, clickDialog and latestMessage handle the waits on server replies.
 */
package com.zenlalio.cocoprin.function.config;

import static com.zenlalio.cocoprin.function.account.AccountTest.clickDialog;
import static com.zenlalio.cocoprin.function.account.AccountTest.latestMessage;
import static com.zenlalio.cocoprin.function.account.AccountTest.signUpOnServer;
import static com.zenlalio.cocoprin.function.account.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenlalio.cocoprin.Global;
import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.account.HttpPostTask;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigActivityTest {
	Application app;
	UserInfo account;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		account = signUpOnServer(app, "Hanako");
		// Gson turns the reply back into JSON, so parseAndStore keeps the same uid and pw the
		// server holds.
		UserInfo.parseAndStore(app, new Gson().toJson(account));
	}

	@Test
	public void soundBoxesSwitchWhatThePlayersRead() {
		ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// boxes[i] pairs with keys[i]; the third box, cb_animation_effect, writes the voice key.
		int[] boxes = {R.id.cb_main_bgm, R.id.cb_sound_effect, R.id.cb_animation_effect, R.id.cb_vibration};
		int[] keys = {R.string.preference_key__bgm_enabled, R.string.preference_key__effect_sound_enabled,
				R.string.preference_key__voice_enabled, R.string.preference_key__vibration_enabled};
		for (int i = 0; i < boxes.length; i++) {
			activity.findViewById(boxes[i]).performClick();
			// Each box starts checked, so one click stores false; the default of true makes a key
			// that was never written fail.
			assertFalse(prefs.getBoolean(activity.getString(keys[i]), true));
		}
		// With vibration switched off, vibrateIfEnabled returns false.
		assertFalse(Global.vibrateIfEnabled(10));
	}

	@Test
	public void nameChangeReachesTheServerWithTheTypedName() throws Exception {
		final ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		EditText input = (EditText) activity.findViewById(R.id.uname_input);
		input.setText("Sakura");
		activity.findViewById(R.id.confirm_uname).performClick();
		// The input is cleared at once on the click, before the server answers.
		assertEquals("", input.getText().toString());
		// The stored uname changes only after the server's reply, hence the wait.
		waitFor(() -> "Sakura".equals(UserInfo.loadUserInfo(activity).uname));
		assertEquals(activity.getString(R.string.current_uname, "Sakura"),
				((TextView) activity.findViewById(R.id.uname)).getText().toString());
	}

	/** Types the shown code in the settings, asks to cancel the membership and confirms twice. */
	private ConfigActivity askToCancelMembership() throws Exception {
		ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		// The code is read from code_view, so the test types whatever the screen shows.
		String code = ((TextView) activity.findViewById(R.id.code_view)).getText().toString();
		((EditText) activity.findViewById(R.id.code_input)).setText(code);
		activity.findViewById(R.id.take_it_down).performClick();
		// Two confirmation dialogs in a row; clickDialog idles before each click, so the second
		// one is the latest when it is pressed.
		clickDialog(R.id.dialog_positive);
		clickDialog(R.id.dialog_positive);
		return activity;
	}

	@Test
	public void cancellingMembershipRemovesTheAccountAndTheLocalData() throws Exception {
		final File note = new File(app.getFilesDir(), "note.png");
		assertTrue(note.createNewFile());
		// The preferences file that holds the account; once it is gone, the local sign-in is gone.
		final File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs/user_info.xml");
		ConfigActivity activity = askToCancelMembership();
		// The note picture and the preferences file are deleted only after the server confirms.
		waitFor(() -> !note.exists() && !prefs.exists());
		// A last dialog, whose positive button closes the screen.
		clickDialog(R.id.dialog_positive);
		assertTrue(activity.isFinishing());

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", account.uid));
		params.add(new BasicNameValuePair("pw", account.pw));
		// The old credentials now get the refusal message, so the account is gone on the server
		// too.
		assertEquals("Wrong login ID or password.",
				HttpPostTask.create(CoCoprinURL.loginUrl()).setParams(params).execute().get());
	}

	@Test
	public void refusedCancellationKeepsTheLocalData() throws Exception {
		File note = new File(app.getFilesDir(), "note.png");
		assertTrue(note.createNewFile());
		// A stored pw the server does not know makes the cancellation request fail.
		app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("pw", "changed elsewhere").commit();
		ConfigActivity activity = askToCancelMembership();
		// The refusal must leave note.png and the stored login in place.
		waitFor(() -> "Wrong login ID or password.".equals(latestMessage()));
		assertTrue(note.exists());
		assertTrue(UserInfo.isLoggedIn(activity));
	}
}
