package com.zenlalio.cocoprin.function.crop;

import static com.zenlalio.cocoprin.function.take.TakePriActivityTest.assertPaintOpensWith2x3Photo;
import static com.zenlalio.cocoprin.function.take.TakePriActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;

import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.take.TakePriActivity;
import com.zenlalio.cocoprin.function.take.TakePriActivityTest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
		take.findViewById(R.id.button_pick_external).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(take).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picture = new File(take.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(take).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		Intent crop = shadowOf(take).getNextStartedActivity();
		assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
		shadowOf(take).clearNextStartedActivities();
		CropActivity activity = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
		// the decoded picture hands its size to the picker's frame
		ViewGroup.LayoutParams frame = activity.findViewById(R.id.view_invisable_invader).getLayoutParams();
		for (int i = 0; i < 200 && frame.width == ViewGroup.LayoutParams.MATCH_PARENT; i++) {
			settle(50);
		}
		settle(200);
		activity.findViewById(R.id.btn_crop).performClick();

		assertPaintOpensWith2x3Photo(activity);
	}
}
