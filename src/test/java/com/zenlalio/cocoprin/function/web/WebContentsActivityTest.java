/*
 * Tests WebContentsActivity and its jsInterface, each case starting from an activity built on the
 * shop URL. The cases cover which URLs are loaded and given session info, a theme zip install, a
 * coin charge answered by the IabHelper store hook, banner removal, the back-key dialog and the
 * footer's notes button. Work done on the main looper is run by idle(); work done elsewhere is
 * awaited by polling with sleep and idle up to a bound.
 */
package com.zenlalio.cocoprin.function.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.android.vending.util.IabHelper;
import com.android.vending.util.Purchase;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;
import com.zenlalio.cocoprin.function.account.HttpPostTask;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.item_pack.theme.Contents;
import com.zenlalio.cocoprin.item_pack.theme.InstallTask;

import java.io.File;
import java.nio.file.Files;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebContentsActivityTest {
	WebContentsActivity activity;

	@Before
	public void setUp() {
		Host.prepare();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebContentsActivity.class)
				.putExtra("url", CoCoprinURL.shopUrl());
		activity = Robolectric.buildActivity(WebContentsActivity.class, intent).setup().get();
	}

	/**
	 * Runs everything queued on the main looper, so callbacks posted there have run before the
	 * next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void urlExtraOfAnotherHostIsNotLoaded() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebContentsActivity.class)
				.putExtra("url", "http://www.example.com/");
		WebContentsActivity other = Robolectric.buildActivity(WebContentsActivity.class, intent).setup().get();
		assertNull(shadowOf(other.webView).getLastLoadedUrl());
	}

	@Test
	public void sessionGoesOnlyToPagesOfTheAppsHosts() {
		assertNotNull(activity.jsInterface.getSessionInfo());
		activity.webView.loadUrl("http://www.example.com/");
		// The same activity answers differently once another host is loaded, so the check follows
		// the current page, not the starting URL.
		assertNull(activity.jsInterface.getSessionInfo());
	}

	@Test
	public void downloadZipItemInstallsThePackFromTheServer() throws Exception {
		// One-slot holder the listener can write into; null means onFinished has not yet been
		// called.
		final Boolean[] result = new Boolean[1];
		activity.jsInterface.installFinishedListener = new InstallTask.OnFinishedListener() {
			@Override
			public void onFinished(boolean successful) {
				result[0] = successful;
			}
		};
		assertTrue(activity.jsInterface.downloadZipItem(1, "http://app.sketchbook.example/ai/themes/theme_pastel.zip", 20141101L, "Pastel"));
		// At most 100 rounds of 100 ms, about 10 seconds, each idling the looper so the listener
		// can run; ends as soon as a result arrives.
		for (int i = 0; i < 100 && result[0] == null; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(Boolean.TRUE, result[0]);
		List<Contents> installed = Contents.getAll();
		assertEquals(1, installed.size());
		assertEquals("Pastel", installed.get(0).theme.tname);
		File[] stamps = installed.get(0).getStampFiles(activity);
		assertEquals(2, stamps.length);
		for (File stamp : stamps) assertTrue(stamp.getPath(), stamp.isFile());
	}

	@Test
	public void coinChargeEndsWithoutCoinsUnlessTheStorePays() throws Exception {
		File print = new File(activity.getFilesDir(), "print.png");
		Files.write(print.toPath(), new byte[] {1});
		// Signs up on the server by uploading a one-byte file as upload-file with uname Coco; the
		// response is passed to parseAndStore.
		HttpPostTask signUp = new HttpPostTask(new URL(CoCoprinURL.signupUrl()), print, "upload-file");
		signUp.setParams(Arrays.<NameValuePair>asList(new BasicNameValuePair("uname", "Coco")));
		UserInfo.parseAndStore(activity, signUp.execute().get(10, TimeUnit.SECONDS));

		activity.jsInterface.coinCharge("coin_100", "100 coins");
		Thread.sleep(500);
		idle();
		// With no store set the purchase is reported unpaid, so after 500 ms the shop URL is still
		// the last one loaded.
		assertEquals(CoCoprinURL.shopUrl(), shadowOf(activity.webView).getLastLoadedUrl());

		// Every sku is now answered with a purchase, so the charge goes through.
		IabHelper.store = sku -> new Purchase(sku, "token-1");
		try {
			activity.jsInterface.coinCharge("coin_100", "100 coins");
			for (int i = 0; i < 100 && shadowOf(activity.webView).getLastLoadedUrl().equals(CoCoprinURL.shopUrl()); i++) {
				Thread.sleep(100);
				idle();
			}
		} finally {
			// store is static, so it is cleared even on failure to keep later tests unpaid.
			IabHelper.store = null;
		}
		assertEquals("javascript:coinChargeEnd(100);", shadowOf(activity.webView).getLastLoadedUrl());
	}

	@Test
	public void deleteBannerMakesTheAppAdFree() {
		assertTrue(activity.jsInterface.deleteBanner());
		idle();
		assertTrue(UserInfo.isAdFree(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void backWithoutPageBackConfirmsLeaving() {
		activity.onBackPressed();
		idle();
		assertFalse(activity.isFinishing());
		// Back with no page history shows this dialog instead of finishing; its positive button
		// then finishes the activity.
		MyDialogFragment dialog = (MyDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("my_dialog");
		dialog.getDialog().findViewById(R.id.dialog_positive).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void footerNoteButtonLoadsNotesInPlace() {
		((ViewGroup) activity.findViewById(R.id.footer)).getChildAt(2).performClick();
		assertEquals(CoCoprinURL.notesUrl(), shadowOf(activity.webView).getLastLoadedUrl());
	}
}
