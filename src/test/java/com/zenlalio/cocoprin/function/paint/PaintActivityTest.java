/*
 * Robolectric tests of PaintActivity. Native graphics are on so that real pixels can be read back
 * from the drawing bitmap. prepare() writes a 300x400 blue photo and a transparent frame into the
 * app's files dir. launch() opens the screen on them and waits until "effected_photo.png" appears.
 * The helpers then drive the screen with clicks, grid picks and synthetic strokes and check pixel
 * alpha or colour. prepare, launch, settle, stroke, solid and write are public static, and
 * PaintToolsTest builds on the same setup.
 */
package com.zenlalio.cocoprin.function.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.account.SignUpActivity;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.function.save.SaveActivity;
import com.zenlalio.cocoprin.item_pack.basic.Item;
import com.zenlalio.cocoprin.widget.TableRadioGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintActivityTest {

	/**
	 * Application context, used for file paths and for stored records.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Kept so that a test can call recreate() on the same activity lifecycle.
	 */
	private ActivityController<PaintActivity> controller;
	/**
	 * Reassigned after recreate(), because the old instance is destroyed.
	 */
	private PaintActivity activity;

	@Before
	public void setUp() throws Exception {
		prepare();
	}

	/** The host's part, with a 300x400 photo and a clear frame in the app's files. */
	public static void prepare() throws Exception {
		Host.prepare();
		Context context = RuntimeEnvironment.getApplication();
		// The photo is solid blue so that the saved print can be checked by colour; the frame is
		// fully transparent so it hides none of it.
		write(solid(300, 400, Color.BLUE), new File(context.getFilesDir(), "temp_photo.png"));
		write(solid(300, 400, Color.TRANSPARENT), new File(context.getFilesDir(), "frame.png"));
	}

	public static Bitmap solid(int w, int h, int color) {
		// ARGB_8888 keeps an alpha channel, which the transparent frame needs.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	public static void write(Bitmap bitmap, File file) throws Exception {
		// mkdirs lets write() target nested folders, such as an item's storage folder; it does
		// nothing when the folder already exists.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Quality 100 is passed, but PNG is lossless and ignores it, so the file decodes back to
		// the exact colours.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private void start() {
		controller = launch();
		activity = controller.get();
	}

	/** Opens the paint screen on that photo and frame at 3:4, once its photo effect is done. */
	public static ActivityController<PaintActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		// The ratio goes in as an int array {3, 4}, the frame as an absolute path, and the photo
		// as a bare file name inside the files dir.
		Intent intent = new Intent(context, PaintActivity.class)
				.putExtra("extra_key_pri_ratio", new int[] { 3, 4 })
				.putExtra("extra_key_pri_frame_path", new File(context.getFilesDir(), "frame.png").getPath())
				.putExtra("PrintClubUtilityExtra01", "temp_photo.png");
		ActivityController<PaintActivity> controller = Robolectric.buildActivity(PaintActivity.class, intent).setup();
		File effected = new File(context.getFilesDir(), "effected_photo.png");
		// At most 100 rounds: a real 100 ms sleep lets background work run, and settle() runs
		// whatever it posted; the loop ends once the effected file exists.
		for (int i = 0; i < 100 && !effected.exists(); i++) {
			SystemClock.sleep(100);
			settle();
		}
		// One more settle runs tasks posted after the file appeared, such as removing the loading
		// view.
		settle();
		return controller;
	}

	public static void settle() {
		// idleFor moves the paused main looper's clock on by one second and runs every task due in
		// that span, delayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	/**
	 * Opens a tool panel and picks its first grid cell. It asserts that the grid has children
	 * first, so a panel that never filled fails here rather than inside performItemClick.
	 */
	private void pickFirstCell(int toolButton) {
		click(toolButton);
		GridView grid = (GridView) activity.findViewById(R.id.tool_grid);
		assertTrue(grid.getChildCount() > 0);
		// The adapter's id is passed so that the item-click listener gets the same arguments a
		// real tap would give.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		settle();
	}

	/**
	 * Turns x,y pairs into one gesture: the first pair is DOWN, the last pair is UP and any pair
	 * between is MOVE, with event times t + i. For example, eight values give DOWN at i=0, MOVE at
	 * i=2 and i=4, and UP at i=6. With a single pair only DOWN is sent, because the DOWN test
	 * comes first.
	 */
	public static void stroke(PaintActivity activity, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			activity.drawingView.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
		}
		settle();
	}

	/**
	 * Reads the drawing layer alone, not the photo under it. A missing bitmap counts as 0, meaning
	 * nothing drawn.
	 */
	private int alphaAt(int x, int y) {
		Bitmap drawing = activity.drawingView.getDrawingBitmap();
		return drawing == null ? 0 : Color.alpha(drawing.getPixel(x, y));
	}

	@Test
	public void penStrokesAreUndoneAndRedone() {
		start();
		pickFirstCell(R.id.pen_0);
		// Two horizontal strokes, at y=50 and y=150. Sampling x=80, between the given points,
		// checks that the path joins them.
		stroke(activity, 20, 50, 60, 50, 100, 50, 140, 50);
		stroke(activity, 20, 150, 60, 150, 100, 150, 140, 150);
		assertTrue(alphaAt(80, 50) > 0 && alphaAt(80, 150) > 0);

		// Undo must remove only the latest stroke, the one at y=150, and leave the first.
		click(R.id.btn_undo);
		assertTrue(alphaAt(80, 50) > 0);
		assertEquals(0, alphaAt(80, 150));

		// Redo brings back the stroke that undo removed.
		click(R.id.btn_redo);
		assertTrue(alphaAt(80, 150) > 0);
	}

	@Test
	public void aDrawingOutlivesTheScreenBeingRecreated() {
		start();
		pickFirstCell(R.id.pen_0);
		stroke(activity, 20, 50, 60, 50, 100, 50, 140, 50);
		// recreate() destroys the activity and creates a new one from the saved state; the drawing
		// must still be in the new instance.
		activity = controller.recreate().get();
		settle();
		assertTrue(alphaAt(80, 50) > 0);
	}

	@Test
	public void anUndecodablePhotoEndsTheLoadingInsteadOfCrashing() throws Exception {
		// Truncates temp_photo.png to zero bytes so that it cannot be decoded.
		new FileOutputStream(new File(context.getFilesDir(), "temp_photo.png")).close();
		start();
		// The loading overlay is looked up by tag in the content view; null means it was taken
		// down.
		assertNull(((ViewGroup) activity.findViewById(android.R.id.content)).findViewWithTag("loading-view"));
	}

	/**
	 * Taps save, confirms the dialog and returns the intent that the activity started next.
	 */
	private Intent save() {
		click(R.id.btn_save);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		settle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void savingWritesThePrintAndLeadsToSignUpWhenSignedOut() {
		start();
		Intent next = save();
		assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
		// The print's file name travels on as an extra for the sign-up screen.
		assertEquals("temp_pri.jpg", next.getStringExtra("PrintClubUtilityExtra02"));
		Bitmap print = BitmapFactory.decodeFile(new File(context.getFilesDir(), "temp_pri.jpg").getPath());
		assertNotNull(print);
		int middle = print.getPixel(print.getWidth() / 2, print.getHeight() / 2);
		// The middle of the print must be the blue photo; the loose thresholds allow for JPEG
		// loss.
		assertTrue(Color.blue(middle) > 200 && Color.red(middle) < 60);
	}

	@Test
	public void savingLeadsToSaveActivityWhenSignedIn() {
		// The account is stored before start(), so the activity is created already signed in.
		UserInfo.parseAndStore(context, "{\"uid\":\"u1\",\"pw\":\"p1\",\"uname\":\"Ann\"}");
		start();
		Intent next = save();
		assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(new File(context.getFilesDir(), "temp_pri.jpg").isFile());
	}

	@Test
	public void stampFromAnInstalledItemLandsUnderTheFinger() throws Exception {
		Item item = new Item();
		item.id = 1;
		item.name = "Stars";
		item.category = "stamp";
		item.zip = "http://app.sketchbook.example/ai/basic/stars.zip";
		item.rootName = "stars";
		item.save();
		// A 40x40 red image in the item's storage folder serves as the stamp's only file.
		write(solid(40, 40, Color.RED), new File(item.getStorageFile(context), "star.png"));
		start();
		pickFirstCell(R.id.stamp_0);

		// A short gesture starting at 200,250. The pixel under the DOWN point must be opaque red,
		// and the far corner at 20,20 must stay untouched.
		stroke(activity, 200, 250, 201, 251, 202, 252);
		assertEquals(Color.RED, activity.drawingView.getDrawingBitmap().getPixel(200, 250));
		assertEquals(0, alphaAt(20, 20));
	}

	@Test
	public void textIsWrittenInTheColourChosenAcrossTheRows() {
		start();
		click(R.id.typewriter_0);
		// Finishing with no text must show the empty-text warning instead of making a tool.
		click(R.id.typewriter_done);
		assertEquals(activity.getString(R.string.dialog_typewriter_empty),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());

		((EditText) activity.findViewById(R.id.typewriter_text)).setText("Hello");
		TableRadioGroup colours = (TableRadioGroup) activity.findViewById(R.id.font_color_radio);
		// The colour group is a table of rows of radio buttons, so the first row's first button is
		// taken as the black choice.
		RadioButton black = (RadioButton) ((TableRow) colours.getChildAt(0)).getChildAt(0);
		((TableRow) colours.getChildAt(1)).getChildAt(0).performClick();
		// Clicking a button in the second row must uncheck the first row's button, which shows
		// that the group spans rows.
		assertFalse(black.isChecked());
		click(R.id.typewriter_done);
		stroke(activity, 20, 150, 80, 150, 140, 150, 200, 150, 260, 150);

		Bitmap drawing = activity.drawingView.getDrawingBitmap();
		// Counts pixels exactly equal to the opaque value 0xFF1E88E5 over the whole bitmap. An
		// exact match leaves out blended edge pixels, so one fully coloured pixel is enough to
		// pass.
		int blue = 0;
		for (int x = 0; x < drawing.getWidth(); x++)
			for (int y = 0; y < drawing.getHeight(); y++)
				if (drawing.getPixel(x, y) == 0xFF1E88E5)
					blue++;
		assertTrue(blue > 0);
	}
}
