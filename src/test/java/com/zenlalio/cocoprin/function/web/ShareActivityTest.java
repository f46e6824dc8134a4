/*
 * Tests ShareActivity as it is reached from the notes page. setUp creates an account on the
 * server, stores it in the app, reads that account's notes page over HTTP, takes the first
 * android.share("...") argument as the picture URL and downloads its bytes into picture. It then
 * calls share on a WebContentsActivity's jsInterface with that URL and builds ShareActivity from
 * the intent that call started. One test compares the saved file with the downloaded bytes and
 * checks the mail intent; the other logs in through a web page and then posts.
 */
package com.zenlalio.cocoprin.function.web;

import static com.zenlalio.cocoprin.function.account.AccountTest.signUpOnServer;
import static com.zenlalio.cocoprin.function.account.AccountTest.waitFor;
import static com.zenlalio.cocoprin.function.save.SaveActivityTest.authorize;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.social.FacebookUtility;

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

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	Application app;
	ShareActivity activity;
	/**
	 * Bytes served for the shared URL; the saved Pri.jpg must equal them byte for byte.
	 */
	byte[] picture;

	/** Opens the notes page of a new account and taps the Share of its first picture. */
	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		UserInfo account = signUpOnServer(app, "Aoi");
		UserInfo.parseAndStore(app, new Gson().toJson(account));
		String html;
		try (InputStream in = new URL(CoCoprinURL.notesUrl() + "?uid=" + account.uid + "&pw=" + account.pw).openStream()) {
			html = new String(in.readAllBytes(), "UTF-8");
		}
		// Captures the text between the quotes of android.share("..."); for android.share("abc")
		// group(1) is abc, and a quote ends the match.
		Matcher share = Pattern.compile("android\\.share\\(\"([^\"]+)\"\\)").matcher(html);
		assertTrue(share.find());
		try (InputStream in = new URL(share.group(1)).openStream()) {
			picture = in.readAllBytes();
		}
		WebContentsActivity notes = Robolectric.buildActivity(WebContentsActivity.class,
				new Intent(app, WebContentsActivity.class).putExtra("url", CoCoprinURL.notesUrl())).setup().get();
		notes.jsInterface.share(share.group(1));
		// The intent recorded as started by the notes activity carries whatever share put in it to
		// ShareActivity.
		activity = Robolectric.buildActivity(ShareActivity.class, shadowOf(notes).getNextStartedActivity()).setup().get();
		waitFor(() -> ((ImageView) activity.findViewById(R.id.pri_picture)).getDrawable() != null);
	}

	@Test
	public void sharedNotePictureIsSavedAndMailed() throws Exception {
		File saved = new File(Environment.getExternalStoragePublicDirectory("CoCoprin"), "Pri.jpg");
		assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
		activity.findViewById(R.id.send_mail_button).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(Uri.fromFile(saved), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void facebookLogsInThroughItsPageThenPostsThePicture() throws Exception {
		activity.findViewById(R.id.facebook_header).performClick();
		// The first header tap must bring up the web_facebook login page; authorize presses
		// Continue there, and the next line waits for a stored access token.
		authorize(activity.findViewById(R.id.web_facebook), "Continue");
		waitFor(() -> FacebookUtility.hasAccessToken(app));

		activity.findViewById(R.id.facebook_header).performClick();
		// Runs the work posted by the second tap before the text is typed.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.input_facebook)).setText("From my note");
		activity.findViewById(R.id.btn_facebook_post).performClick();
		waitFor(() -> !activity.findViewById(R.id.facebook_header).isEnabled());
	}
}
