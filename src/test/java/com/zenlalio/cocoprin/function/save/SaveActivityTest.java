/*
 * Robolectric tests of SaveActivity. open() stores the given account through UserInfo, writes a
 * 30x20 print with PrintClubUtility.saveForPrint and starts the screen with the filled intent.
 * Accounts are created on the test server through AccountTest.signUpOnServer; waitFor polls for
 * async results and latestMessage reads the last message shown. The tests cover sticking the print
 * to a note (success, no note, wrong password), logging in to Twitter through its web page and
 * then posting, clearing a refused token, and sending the saved file by mail. authorize() is
 * public static so that other tests can tap a link on a login page.
 */
package com.zenlalio.cocoprin.function.save;

import static com.zenlalio.cocoprin.function.account.AccountTest.latestMessage;
import static com.zenlalio.cocoprin.function.account.AccountTest.signUpOnServer;
import static com.zenlalio.cocoprin.function.account.AccountTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.Gson;
import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.social.TwitterUtility;
import com.zenlalio.cocoprin.util.PrintClubUtility;
import com.zenlalio.cocoprin.widget.BetterViewFlipper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import twitter4j.User;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveActivityTest {
	/**
	 * Application context shared by the helpers.
	 */
	Application app;
	/**
	 * Screen under test, set by open().
	 */
	SaveActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
	}

	/** Opens the save screen as the paint screen does, signed in with the given account. */
	private void open(UserInfo account) {
		// Gson turns the account into the JSON that parseAndStore reads, so any field a test
		// changed first, such as a null noteid or an altered pw, is stored as changed.
		UserInfo.parseAndStore(app, new Gson().toJson(account));
		Intent intent = new Intent(app, SaveActivity.class);
		// The print is written and the intent filled before the activity is built, so setup()
		// already has both.
		PrintClubUtility.saveForPrint(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), 90, intent, app);
		activity = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// idle() runs only posted work; server replies still need waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] print() throws Exception {
		// The bytes of the stored print, compared with what was uploaded or mailed.
		return Files.readAllBytes(app.getFileStreamPath("temp_pri.jpg").toPath());
	}

	@Test
	public void stickingToTheChosenNoteUploadsThePrint() throws Exception {
		open(signUpOnServer(app, "Hana"));
		click(R.id.stick_to_note_button);
		// The visible explanation is taken as the mark of a finished upload, with the mail-to
		// block hidden.
		waitFor(() -> activity.findViewById(R.id.print2b_explain_edited).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.layout_print2b_mailto).getVisibility());
	}

	@Test
	public void stickingWithoutANoteWarns() throws Exception {
		UserInfo account = signUpOnServer(app, "Ken");
		// Clearing noteid leaves no note chosen; the warning must show right after the click, with
		// no waiting.
		account.noteid = null;
		open(account);
		click(R.id.stick_to_note_button);
		assertEquals(app.getString(R.string.warn_noselected), latestMessage());
	}

	@Test
	public void refusedUploadShowsTheServerReply() throws Exception {
		UserInfo account = signUpOnServer(app, "Mio");
		// Appending "x" makes the password wrong, and the server's reply text must be shown word
		// for word.
		account.pw += "x";
		open(account);
		click(R.id.stick_to_note_button);
		waitFor(() -> "Wrong login ID or password.".equals(latestMessage()));
		assertEquals(View.GONE, activity.findViewById(R.id.print2b_explain_edited).getVisibility());
	}

	/** Taps the "Authorize app" link of the login page that the web view shows, as the user does. */
	public static void authorize(WebView page, String link) throws Exception {
		// Waits until the web view has been given a URL.
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		String html;
		// The shadow does not render pages, so the page is fetched here as UTF-8 text.
		try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
			html = new String(in.readAllBytes(), "UTF-8");
		}
		// Captures a single-quoted href whose link text starts with the given label.
		Matcher allow = Pattern.compile("href='([^']+)'>" + link).matcher(html);
		assertTrue(allow.find());
		// "&amp;" is unescaped to "&", and the URL goes to the web view client as a tap would, so
		// the activity's own link handling runs.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, allow.group(1).replace("&amp;", "&"));
	}

	@Test
	public void twitterLogsInThroughItsPageThenPostsThePictureAndText() throws Exception {
		open(signUpOnServer(app, "Sora"));
		click(R.id.twitter_header);
		authorize(activity.findViewById(R.id.web_twitter), "Authorize app");
		// Login counts as done once an access token is stored.
		waitFor(() -> TwitterUtility.hasAccessToken(app));

		// With a token stored, tapping the header again must show the post form.
		click(R.id.twitter_header);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.vg_twitter).getVisibility());
		((EditText) activity.findViewById(R.id.et_twitter_message)).setText("My print");
		click(R.id.btn_twitter_post);
		// The header turning disabled is taken as the sign that posting has finished.
		waitFor(() -> !activity.findViewById(R.id.twitter_header).isEnabled());

		// Checks against the server with the same credentials; the posted text gains " #CoCoprin".
		User me = TwitterUtility.createTwitter(app).verifyCredentials();
		assertEquals(1, me.getStatusesCount());
		assertEquals("My print #CoCoprin", me.getStatus().getText());
		// The media name is the user id times 100000, so id 3 gives 300000.jpg; its bytes must
		// equal the print.
		try (InputStream in = new URL("http://127.0.0.1/twitter/media/" + me.getId() * 100000 + ".jpg").openStream()) {
			assertArrayEquals(print(), in.readAllBytes());
		}
	}

	@Test
	public void aRefusedTwitterTokenIsClearedAndTheLoginShownAgain() throws Exception {
		// A token pair stored ahead of time, which the server refuses.
		app.getSharedPreferences("twitter_oauth", 0).edit().putString("access_token", "expired")
				.putString("access_token_secret", "s").commit();
		open(signUpOnServer(app, "Nao"));
		click(R.id.twitter_header);
		// Posting with the refused token must clear it and load the login page again.
		click(R.id.btn_twitter_post);
		waitFor(() -> !TwitterUtility.hasAccessToken(app));
		WebView login = activity.findViewById(R.id.web_twitter);
		waitFor(() -> shadowOf(login).getLastLoadedUrl() != null);
		// the flipper heads for the login page (it steps one child per animation)
		assertTrue(((BetterViewFlipper) activity.findViewById(R.id.save_content)).getDisplayedChild() > 0);
	}

	@Test
	public void mailSendsTheSavedFile() throws Exception {
		open(signUpOnServer(app, "Yui"));
		((EditText) activity.findViewById(R.id.et_email_title)).setText("Look");
		click(R.id.send_mail_button);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Look", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The stream extra must be a file in the public "CoCoprin" folder holding a byte-for-byte
		// copy of the print.
		File saved = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(Environment.getExternalStoragePublicDirectory("CoCoprin"), saved.getParentFile());
		assertArrayEquals(print(), Files.readAllBytes(saved.toPath()));
	}
}
