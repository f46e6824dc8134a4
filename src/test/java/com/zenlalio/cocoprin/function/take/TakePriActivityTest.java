package com.zenlalio.cocoprin.function.take;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.PaintActivity;
import com.zenlalio.cocoprin.function.take.palette.IHeavyInit;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakePriActivityTest {

	@Before
	public void setUp() {
		Host.prepare();
	}

	/** Opens the screen as a later launch does (tutorial already seen) and waits for the palette. */
	public static TakePriActivity open() throws InterruptedException {
		// the arrows pulse endlessly: frames come only as the test lets time pass
		ShadowChoreographer.setPaused(true);
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putBoolean("takepri_tutorial_already_shown", true).commit();
		TakePriActivity activity = Robolectric.buildActivity(TakePriActivity.class).setup().get();
		for (int i = 0; i < 200 && !((IHeavyInit) activity.paletteManager).isInitialized(); i++) {
			settle(50);
		}
		settle(500);
		return activity;
	}

	public static void settle(long millis) throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static Intent awaitStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			settle(50);
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	/** PaintActivity starts with the 2:3 frame and the photo, 1024 pixels long, in files/temp_photo.png. */
	public static void assertPaintOpensWith2x3Photo(Activity activity) throws InterruptedException {
		Intent paint = awaitStarted(activity);
		assertEquals(PaintActivity.class.getName(), paint.getComponent().getClassName());
		assertArrayEquals(new int[] { 2, 3 }, paint.getIntArrayExtra("extra_key_pri_ratio"));
		assertTrue(paint.getStringExtra("extra_key_pri_frame_path").endsWith("dummies/frames/2x3/fr01.png"));
		assertEquals("temp_photo.png", paint.getStringExtra("PrintClubUtilityExtra01"));
		Bitmap photo = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "temp_photo.png").getPath());
		assertEquals(1024 * 2 / 3, photo.getWidth());
		assertEquals(1024, photo.getHeight());
	}

	/** As if the application declared no meta-data at all. */
	public static void dropAppMetaData() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
	}

	@Test
	public void captureOpensPaintWhenTheAppHasNoMetaData() throws Exception {
		dropAppMetaData();
		captureWithChosenFrameWritesCroppedPhotoAndOpensPaint();
	}

	@Test
	public void captureWithChosenFrameWritesCroppedPhotoAndOpensPaint() throws Exception {
		TakePriActivity activity = open();
		Host.showSurfaces(activity.findViewById(R.id.preview_holder));
		settle(1000);
		// the palette opened with the countdown; its only group here is "no frame": 1:1 and 2:3
		assertTrue(activity.paletteManager.isShown());
		GridView grid = activity.findViewById(R.id.panel_gridview);
		grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
		settle(1000);
		activity.findViewById(R.id.button_shutter_release).performClick();

		assertPaintOpensWith2x3Photo(activity);
	}
}
