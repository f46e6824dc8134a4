/*
 * Robolectric tests of PaintActivity's tool panels, reusing PaintActivityTest's prepare, launch,
 * settle, stroke, solid and write. One test stores a theme pack that declares two stamps but lists
 * a single file. It checks that the grid shows both cells and that only the listed one yields a
 * draw tool. The other test seeds old PenAdapter preferences and checks that a pen chosen from the
 * fifth tab still draws.
 */
package com.zenlalio.cocoprin.function.paint.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenlalio.cocoprin.function.paint.PaintActivityTest.settle;
import static com.zenlalio.cocoprin.function.paint.PaintActivityTest.solid;
import static com.zenlalio.cocoprin.function.paint.PaintActivityTest.stroke;
import static com.zenlalio.cocoprin.function.paint.PaintActivityTest.write;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.PaintActivity;
import com.zenlalio.cocoprin.function.paint.PaintActivityTest;
import com.zenlalio.cocoprin.item_pack.theme.Contents;
import com.zenlalio.cocoprin.item_pack.theme.Theme;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
		PaintActivityTest.prepare();
	}

	private void start() {
		activity = PaintActivityTest.launch().get();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	private void pickCell(int position) {
		GridView grid = (GridView) activity.findViewById(R.id.tool_grid);
		// Picks a cell by position and passes the adapter's id, as a real tap would.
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
		// numOfStamp says two, while the stamps list below names one path with a trailing comma,
		// so cell 1 has no file behind it.
		pack.numOfStamp = 2;
		pack.stamps = "st/a.png,";
		pack.frames = pack.crcrs = "";
		pack.setIcon(solid(8, 8, Color.RED));
		pack.save();
		// The stamp file is written under the theme dir at the same relative path that the list
		// gives.
		write(solid(40, 40, Color.RED), new File(pack.getThemeDir(context), "st/a.png"));
		start();
		click(R.id.themes_0);
		// The grid must show numOfStamp cells, not one cell per file found.
		assertEquals(2, ((GridView) activity.findViewById(R.id.tool_grid)).getChildCount());

		pickCell(1);
		// The cell with no file must leave the drawing view without a tool.
		assertNull(activity.drawingView.getDrawTool());
		pickCell(0);
		assertNotNull(activity.drawingView.getDrawTool());
	}

	@Test
	public void patternPenDrawsAfterAnUpdateRenamedThePatterns() {
		// A version_code of 0 and a pattern list in this form stand for preferences left by an
		// earlier install.
		context.getSharedPreferences("PenAdapter", Context.MODE_PRIVATE).edit()
				.putInt("version_code", 0).putString("pen_patterns", "pattern_00.png,").commit();
		start();
		click(R.id.pen_0);
		((ViewGroup) activity.findViewById(R.id.tool_radio_group)).getChildAt(4).performClick();
		settle();
		pickCell(0);

		stroke(activity, 20, 100, 80, 100, 140, 100, 200, 100);
		// x=110 lies on the stroke drawn at y=100, so some alpha must be there.
		assertTrue(Color.alpha(activity.drawingView.getDrawingBitmap().getPixel(110, 100)) > 0);
	}
}
