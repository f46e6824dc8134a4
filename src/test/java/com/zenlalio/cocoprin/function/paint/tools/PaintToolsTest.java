package com.zenlalio.cocoprin.function.paint.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.PaintActivity;
import com.zenlalio.cocoprin.item_pack.theme.Contents;
import com.zenlalio.cocoprin.item_pack.theme.Theme;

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

/** The paint screen's tool panels, with the tools that their grids make. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintToolsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private PaintActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		write(solid(300, 400, Color.BLUE), new File(context.getFilesDir(), "temp_photo.png"));
		write(solid(300, 400, Color.TRANSPARENT), new File(context.getFilesDir(), "frame.png"));
	}

	private static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	private static void write(Bitmap bitmap, File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private void start() {
		Intent intent = new Intent(context, PaintActivity.class)
				.putExtra("extra_key_pri_ratio", new int[] { 3, 4 })
				.putExtra("extra_key_pri_frame_path", new File(context.getFilesDir(), "frame.png").getPath())
				.putExtra("PrintClubUtilityExtra01", "temp_photo.png");
		activity = Robolectric.buildActivity(PaintActivity.class, intent).setup().get();
		File effected = new File(context.getFilesDir(), "effected_photo.png");
		for (int i = 0; i < 100 && !effected.exists(); i++) {
			SystemClock.sleep(100);
			settle();
		}
		settle();
	}

	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	private void pickCell(int position) {
		GridView grid = (GridView) activity.findViewById(R.id.tool_grid);
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		settle();
	}

	@Test
	public void themeCellsPastTheFilesRecordedShowAndMakeNoTool() throws Exception {
		Theme theme = new Theme(1, "Pack", 1, "http://app.sketchbook.example/ai/pack.zip");
		theme.save();
		Contents pack = new Contents();
		pack.serial = "pack";
		pack.theme = theme;
		pack.packName = pack.author = pack.copyright = "Pack";
		pack.myVersion = pack.formatVersion = 1;
		pack.numOfStamp = 2;
		pack.stamps = "st/a.png,";
		pack.frames = pack.crcrs = "";
		pack.setIcon(solid(8, 8, Color.RED));
		pack.save();
		write(solid(40, 40, Color.RED), new File(pack.getThemeDir(context), "st/a.png"));
		start();
		click(R.id.themes_0);
		assertEquals(2, ((GridView) activity.findViewById(R.id.tool_grid)).getChildCount());

		pickCell(1);
		assertNull(activity.drawingView.getDrawTool());
		pickCell(0);
		assertNotNull(activity.drawingView.getDrawTool());
	}

	@Test
	public void patternPenDrawsAfterAnUpdateRenamedThePatterns() {
		context.getSharedPreferences("PenAdapter", Context.MODE_PRIVATE).edit()
				.putInt("version_code", 0).putString("pen_patterns", "pattern_00.png,").commit();
		start();
		click(R.id.pen_0);
		((ViewGroup) activity.findViewById(R.id.tool_radio_group)).getChildAt(4).performClick();
		settle();
		pickCell(0);

		long t = SystemClock.uptimeMillis();
		float[] xy = { 20, 100, 80, 100, 140, 100, 200, 100 };
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			activity.drawingView.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
		}
		settle();
		assertTrue(Color.alpha(activity.drawingView.getDrawingBitmap().getPixel(110, 100)) > 0);
	}
}
