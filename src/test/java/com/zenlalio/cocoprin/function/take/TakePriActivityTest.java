/*
 * Robolectric tests of TakePriActivity, which picks a frame and ratio and hands a cropped photo to
 * PaintActivity. open() marks the tutorial as seen, pauses the choreographer, builds the activity
 * and waits for the palette manager's heavy init. settle() sleeps briefly in real time and then
 * moves the main looper on, so worker threads and posted tasks both progress. Several helpers are
 * public static for reuse. The tests cover capture with a chosen frame (also with no app
 * meta-data), one tab per basic frame item, an empty basic group across adapter instances, and a
 * swipe after a long press.
 */
package com.zenlalio.cocoprin.function.take;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.PaintActivity;
import com.zenlalio.cocoprin.function.take.adapter.BasicFrameAdapter;
import com.zenlalio.cocoprin.function.take.palette.IHeavyInit;
import com.zenlalio.cocoprin.function.take.palette.IPriFrameManifester;
import com.zenlalio.cocoprin.item_pack.basic.Item;

import java.io.File;
import java.io.FileOutputStream;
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
		// commit() stores the flag synchronously, before the activity reads it in onCreate.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putBoolean("takepri_tutorial_already_shown", true).commit();
		TakePriActivity activity = Robolectric.buildActivity(TakePriActivity.class).setup().get();
		// Waits at most 200 rounds of 50 ms simulated time plus 20 ms real; a longer settle then
		// runs what the finished init posted.
		for (int i = 0; i < 200 && !((IHeavyInit) activity.paletteManager).isInitialized(); i++) {
			settle(50);
		}
		settle(500);
		return activity;
	}

	public static void settle(long millis) throws InterruptedException {
		// The short real sleep lets background threads run before the looper drains what they
		// posted.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static Intent awaitStarted(Activity activity) throws InterruptedException {
		// peek does not consume, so the loop ends as soon as an intent is queued; get then takes
		// it, or returns null after 200 empty rounds.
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
		// The long side is 1024, and integer division gives 1024 * 2 / 3 = 682 for the width at
		// 2:3.
		assertEquals(1024 * 2 / 3, photo.getWidth());
		assertEquals(1024, photo.getHeight());
	}

	/** As if the application declared no meta-data at all. */
	public static void dropAppMetaData() {
		Context app = RuntimeEnvironment.getApplication();
		// Sets the package's metaData to null, so code that reads the application's meta-data gets
		// none.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
	}

	@Test
	public void captureOpensPaintWhenTheAppHasNoMetaData() throws Exception {
		dropAppMetaData();
		// Runs the same capture steps after the meta-data is gone.
		captureWithChosenFrameWritesCroppedPhotoAndOpensPaint();
	}

	@Test
	public void captureWithChosenFrameWritesCroppedPhotoAndOpensPaint() throws Exception {
		TakePriActivity activity = open();
		// A full second is settled after this so the screen can proceed before any frame is
		// picked.
		Host.showSurfaces(activity.findViewById(R.id.preview_holder));
		settle(1000);
		// the palette opened with the countdown; its only group here is "no frame": 1:1 and 2:3
		assertTrue(activity.paletteManager.isShown());
		GridView grid = activity.findViewById(R.id.panel_gridview);
		// Clicks grid position 1 with the adapter's own id.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
		settle(1000);
		// The paint intent comes from work posted after the click, so assertPaintOpensWith2x3Photo
		// polls for it.
		activity.findViewById(R.id.button_shutter_release).performClick();

		assertPaintOpensWith2x3Photo(activity);
	}

	/** A basic frame item whose folder holds frame files, named fr01.png, in the given subfolders. */
	private static Item frameItem(int id, String... leaves) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Item item = new Item();
		item.id = id;
		item.name = "Frames " + id;
		item.category = "frame";
		item.zip = "http://app.sketchbook.example/ai/basic/frames" + id + ".zip";
		item.rootName = "frames" + id;
		item.save();
		// Every item gets an "empty" folder with no frame file, so an item with no leaves still
		// has a folder with content.
		new File(item.getStorageFile(app), "empty").mkdirs();
		for (String leaf : leaves) {
			File file = new File(item.getStorageFile(app), leaf + "/fr01.png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// Each leaf holds a blank 20x30 PNG as its frame.
				Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return item;
	}

	@Test
	public void everyBasicItemGetsATabWithAnIcon() throws Exception {
		// Four items, each with one subfolder "a".
		for (int i = 1; i <= 4; i++) {
			frameItem(i, "a");
		}
		TakePriActivity activity = open();
		activity.paletteManager.show();
		RadioGroup tabs = activity.findViewById(R.id.panel_tabbar);
		// four basic tabs and "no frame", each with an icon once the icons are loaded
		assertEquals(5, tabs.getChildCount());
		for (int i = 0; i < 5; i++) {
			// Index 1 of the compound drawables is the top one; each tab gets at most 40 polls of
			// 50 ms for its icon.
			for (int wait = 0; wait < 40 && ((RadioButton) tabs.getChildAt(i)).getCompoundDrawables()[1] == null; wait++) {
				settle(50);
			}
			assertNotNull("tab " + i, ((RadioButton) tabs.getChildAt(i)).getCompoundDrawables()[1]);
		}
	}

	@Test
	public void basicGroupWithoutFramesStaysEmptyInALaterSession() throws Exception {
		frameItem(1);
		for (int session = 0; session < 2; session++) {
			// A new adapter in each round stands for a later session; prepareItem(0) on the item
			// without frames must still give 0.
			BasicFrameAdapter adapter = new BasicFrameAdapter(RuntimeEnvironment.getApplication());
			adapter.prepareItem(0);
			assertEquals(0, adapter.getCount());
		}
	}

	@Test
	public void swipeStepsFramesAfterALongPress() throws Exception {
		TakePriActivity activity = open();
		View switcher = activity.findViewById(R.id.switcher_frame);
		float x = switcher.getWidth() / 2f;
		long down = SystemClock.uptimeMillis();
		// A long press: DOWN, one simulated second, then UP at the same x with the same down time.
		touch(activity, down, MotionEvent.ACTION_DOWN, x);
		settle(1000);
		touch(activity, down, MotionEvent.ACTION_UP, x);
		// a swipe to the left: from "no frame" 1:1 to 2:3
		down = SystemClock.uptimeMillis();
		// Five events at x+100, x+40, x-20, x-80 and x-140, a 240 px move to the left.
		for (int i = 0; i <= 4; i++) {
			touch(activity, down, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x + 100 - 60 * i);
		}
		settle(500);

		// After the swipe the palette manager must report the 2:3 ratio.
		assertArrayEquals(new int[] { 2, 3 }, ((IPriFrameManifester) activity.paletteManager).getRatio());
	}

	private static void touch(Activity activity, long down, int action, float x) {
		// y stays at 150; each event is recycled after dispatch, then 20 ms of looper time runs.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 150, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
