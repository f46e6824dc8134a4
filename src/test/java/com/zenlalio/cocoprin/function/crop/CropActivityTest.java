/*
 * Tests the crop screen. The picked picture reaches CropActivity either through TakePriActivity's
 * gallery pick or through an intent built by open(), and decoded() waits until the picture is
 * decoded. A crop should then open the paint screen with a 2:3 photo, which TakePriActivityTest's
 * assertPaintOpensWith2x3Photo checks. Other tests crop a very thin area, crop after the picture
 * file is deleted, draw PickerView from an empty attribute set, and decode into a view not in a
 * window. Crashes on worker threads are caught by swapping the default uncaught-exception handler.
 */
package com.zenlalio.cocoprin.function.crop;

import static com.zenlalio.cocoprin.function.take.TakePriActivityTest.assertPaintOpensWith2x3Photo;
import static com.zenlalio.cocoprin.function.take.TakePriActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;

import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.crop.trimmer.Area;
import com.zenlalio.cocoprin.function.crop.trimmer.PickerView;
import com.zenlalio.cocoprin.function.crop.trimmer.TrimmingImage;
import com.zenlalio.cocoprin.function.take.TakePriActivity;
import com.zenlalio.cocoprin.function.take.TakePriActivityTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

	@Before
	public void setUp() {
		Host.prepare();
	}

	@Test
	public void cropOfPickedPictureWritesPhotoAndOpensPaint() throws Exception {
		TakePriActivity take = TakePriActivityTest.open();
		// the first frame is "no frame" 1:1; the next one is 2:3
		take.findViewById(R.id.button_next).performClick();
		// The gallery button asks for a result with ACTION_PICK; receiveResult then hands back the
		// URI of a 1200x900 picture.
		take.findViewById(R.id.button_pick_external).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(take).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(take).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(1200, 900)));

		Intent crop = shadowOf(take).getNextStartedActivity();
		assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
		// Clears the camera screen's recorded starts, so later reads of them do not return this
		// crop intent.
		shadowOf(take).clearNextStartedActivities();
		CropActivity activity = decoded(crop);
		activity.findViewById(R.id.btn_crop).performClick();

		assertPaintOpensWith2x3Photo(activity);
	}

	/** Opens the crop screen and waits until the picture is decoded. */
	private static CropActivity decoded(Intent crop) throws InterruptedException {
		CropActivity activity = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
		// the decoded picture hands its size to the picker's frame
		ViewGroup.LayoutParams frame = activity.findViewById(R.id.view_invisable_invader).getLayoutParams();
		// The frame keeps MATCH_PARENT as its width until decoding sets a size; the loop polls up
		// to 200 times, 50 each.
		for (int i = 0; i < 200 && frame.width == ViewGroup.LayoutParams.MATCH_PARENT; i++) {
			settle(50);
		}
		// One more settle once the width has changed, before the test presses crop.
		settle(200);
		return activity;
	}

	/** The crop screen as the camera screen opens it with the 2:3 frame, on a 1200x900 picture. */
	private static CropActivity open() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The extras the camera screen passes: the ratio {2, 3}, a frame file under the external
		// files dir, and the picture URI.
		return decoded(new Intent(app, CropActivity.class).putExtra("extra_key_pri_ratio", new int[] { 2, 3 })
				.putExtra("extra_key_pri_frame_path", app.getExternalFilesDir(null) + "/dummies/frames/2x3/fr01.png")
				.putExtra("extra_key_user_media_uri", picture(1200, 900)));
	}

	/** A blank picture of that size, as the gallery gives it. */
	private static Uri picture(int width, int height) throws Exception {
		// The file name is fixed, so each call overwrites the previous picture, and the deletion
		// test knows where it is.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A blank ARGB_8888 bitmap saved as PNG; PNG is lossless, so the quality of 100 has no
			// effect.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(picture);
	}

	@Test
	public void cropOpensPaintWhenTheAppHasNoMetaData() throws Exception {
		// Removes the application's meta-data before the screen is built.
		TakePriActivityTest.dropAppMetaData();
		CropActivity activity = open();
		activity.findViewById(R.id.btn_crop).performClick();

		assertPaintOpensWith2x3Photo(activity);
	}

	@Test
	public void cropOfAnAreaTooThinForTheOutputStillReportsBack() throws Exception {
		TrimmingImage image = open().findViewById(R.id.image_trimming);
		// An area 200 wide but only 0.1 high, turned by 0.5; for such an area the callback must
		// still run.
		Area thin = new Area();
		thin.center.set(100, 100);
		thin.width = 200;
		thin.height = 0.1f;
		thin.angle = 0.5f;
		CountDownLatch reported = new CountDownLatch(1);
		image.cropAsync(thin, 1024, bitmap -> reported.countDown());

		// Waits up to 20 s for the callback on whatever thread cropAsync uses; if no report comes,
		// the test fails here.
		assertTrue(reported.await(20, TimeUnit.SECONDS));
	}

	@Test
	public void cropOfAPictureThatIsGoneStaysOnTheScreen() throws Exception {
		CropActivity activity = open();
		// the user deletes the picked picture before cropping it
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png").delete());
		AtomicReference<Throwable> crash = new AtomicReference<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Records an exception thrown on any thread that has no handler of its own; the finally
		// block restores the previous handler for later tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
		try {
			activity.findViewById(R.id.btn_crop).performClick();
			// The crop runs in the background; the sleep and settle give it time to fail and post
			// back.
			Thread.sleep(2000);
			settle(200);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}

		assertNull(crash.get());
		// No crash and no paint screen started: the user stays on the crop screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pickerFromALayoutWithoutStrokeColorDrawsWhite() {
		// An empty attribute set leaves the stroke color unset.
		PickerView picker = new PickerView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		picker.layout(0, 0, 100, 100);
		picker.setRectangleRatio(new int[] { 1, 1 });
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		picker.draw(new Canvas(bitmap));

		// A new ARGB_8888 bitmap is fully transparent, so a white pixel can only come from the
		// picker's drawing.
		assertEquals(Color.WHITE, bitmap.getPixel(5, 50));
	}

	@Test
	public void pictureDecodedAfterTheScreenIsLeftIsDropped() throws Exception {
		Uri picture = picture(120, 90);
		// a view no longer in a window, as the image is once the user has left the screen
		TrimmingImage image = new TrimmingImage(RuntimeEnvironment.getApplication());
		image.layout(0, 0, 300, 300);
		AtomicReference<Throwable> crash = new AtomicReference<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
		try {
			// The decode runs on another thread; the sleep lets it finish and deliver to the
			// detached view while the handler is still recording.
			image.setImage(picture);
			Thread.sleep(2000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}

		assertNull(crash.get());
	}
}
