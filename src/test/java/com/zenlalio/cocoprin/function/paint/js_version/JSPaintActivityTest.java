/*
 * Robolectric tests of JSPaintActivity, whose drawing runs in a page inside JSPaintWebView. The
 * screen sends commands by loading "javascript:" URLs, so the last loaded URL is read as the last
 * script sent. setUp writes a blue photo and a transparent frame, starts the activity at 3:4, and
 * waits for effected_photo.png before taking the web view. Answers from the page are simulated by
 * calling "responded" on the JavaScript interface registered as "JSPaintWebView". The tests cover
 * saving, palette tool scripts, a comma-decimal locale, stamp reverse, recreation with a palette
 * open, clear, undo and redo, and the back prompt.
 */
package com.zenlalio.cocoprin.function.paint.js_version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.function.save.SaveActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JSPaintActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<JSPaintActivity> controller;
	private JSPaintActivity activity;
	/**
	 * Taken only after the wait in setUp, so it is the web view in the settled layout.
	 */
	private JSPaintWebView webView;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		write(solid(300, 400, Color.BLUE), new File(context.getFilesDir(), "temp_photo.png"));
		write(solid(300, 400, Color.TRANSPARENT), new File(context.getFilesDir(), "frame.png"));
		Intent intent = new Intent(context, JSPaintActivity.class)
				.putExtra("extra_key_pri_ratio", new int[] { 3, 4 })
				.putExtra("extra_key_pri_frame_path", new File(context.getFilesDir(), "frame.png").getPath())
				.putExtra("PrintClubUtilityExtra01", "temp_photo.png");
		controller = Robolectric.buildActivity(JSPaintActivity.class, intent).setup();
		activity = controller.get();
		File effected = new File(context.getFilesDir(), "effected_photo.png");
		// At most 100 rounds of a real 100 ms sleep plus one simulated second, ending once the
		// effected photo exists.
		for (int i = 0; i < 100 && !effected.exists(); i++) {
			SystemClock.sleep(100);
			settle();
		}
		settle();
		webView = (JSPaintWebView) activity.findViewById(R.id.webView_paint_tools);
	}

	private static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/**
	 * Unlike PaintActivityTest.write, this creates no folders, so it only works for files placed
	 * directly in the files dir.
	 */
	private static void write(Bitmap bitmap, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void click(View v) {
		v.performClick();
		settle();
	}

	private String lastScript() {
		// The shadow keeps the last loadUrl argument, which here is the last "javascript:"
		// command.
		return ((ShadowWebView) shadowOf(webView)).getLastLoadedUrl();
	}

	/** Opens a palette from its bar button and returns the palette view. */
	private View openPalette(int buttonId) {
		click(activity.findViewById(buttonId));
		// The open palette is looked up by tag in the decor view, so this returns null when no
		// palette is showing.
		return ((ViewGroup) activity.getWindow().getDecorView()).findViewWithTag("palette");
	}

	@Test
	public void doneWithTheDrawingWritesThePrintAndOpensSaveForASignedInUser() throws Exception {
		UserInfo.parseAndStore(context, "{\"uid\":\"u1\",\"pw\":\"p1\",\"uname\":\"Ann\"}");
		click(activity.findViewById(R.id.target_done));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive));
		// Confirming the done dialog must ask the page for its drawing.
		assertTrue(lastScript().contains("getDrawingAsDataURL()"));

		// The page answers through the bridge with a red drawing.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		solid(30, 40, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The bridge is fetched by its registered name, and its method is called by reflection
		// with the key "dataURL" and a base64 PNG data URL.
		Object bridge = ((ShadowWebView) shadowOf(webView)).getJavascriptInterface("JSPaintWebView");
		Method responded = bridge.getClass().getMethod("responded", String.class, String.class);
		// setAccessible lets the call go through even when the bridge's class is not public.
		responded.setAccessible(true);
		responded.invoke(bridge, "dataURL", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
		settle();

		// The reply alone must lead on to SaveActivity, because the account was stored before the
		// click.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
		Bitmap print = BitmapFactory.decodeFile(new File(context.getFilesDir(), "temp_pri.jpg").getPath());
		assertNotNull(print);
		int middle = print.getPixel(print.getWidth() / 2, print.getHeight() / 2);
		// The middle of the print must be the red drawing; the thresholds allow for JPEG loss.
		assertTrue(Color.red(middle) > 200 && Color.blue(middle) < 60);
	}

	@Test
	public void paletteChoicesInstallTheirTools() {
		View pens = openPalette(R.id.button_pen);
		// Picks the second entry of the pen palette's first row; its script must install a pen of
		// width 8.
		click(((ViewGroup) ((ViewGroup) pens).getChildAt(0)).getChildAt(1));
		assertTrue(lastScript(), lastScript().startsWith("javascript:install({pen:{paint:{width:8,"));
		settle();

		View typewriter = openPalette(R.id.button_typewriter);
		((EditText) typewriter.findViewById(R.id.palette_typewriter_text)).setText("Hi");
		click(typewriter.findViewById(R.id.palette_typewriter_done));
		// The regex escapes braces and parentheses. It requires white stroke, black fill, bold
		// Arial, the text in single quotes and priority 0, while leaving the numeric width and
		// size free.
		assertTrue(lastScript(), lastScript().matches(
				"javascript:install\\(\\{typewriter:\\{paint:\\{width:[0-9.]+,color:\\{stroke:'#ffffffff',fill:'#ff000000'\\},"
				+ "font:\\{name:'Arial',size:[0-9.]+,bold:true,italic:false\\},text:'Hi'\\},priority:0\\}\\}\\);"));
	}

	@Test
	@Config(qualifiers = "de")
	public void typewriterScriptKeepsDecimalPointsInACommaLocale() {
		View typewriter = openPalette(R.id.button_typewriter);
		((EditText) typewriter.findViewById(R.id.palette_typewriter_text)).setText("Hi");
		click(typewriter.findViewById(R.id.palette_typewriter_done));
		// A German locale writes decimals with a comma, which would break the script. Width and
		// size must each be digits, a dot, then more digits.
		assertTrue(lastScript(), lastScript().matches(".*\\{width:[0-9]+\\.[0-9]+,.*,size:[0-9]+\\.[0-9]+,.*"));
	}

	@Test
	public void stampReverseReachesThePage() {
		click(openPalette(R.id.button_stamp).findViewById(R.id.palette_stamp_reverse));
		// Toggling reverse in the stamp palette must send exactly this call with true.
		assertEquals("javascript:setStampReverse(true);", lastScript());
	}

	@Test
	public void palettesOpenAgainAfterTheScreenIsRecreatedWithOneOpen() {
		openPalette(R.id.button_pen);
		// The palette is still open when recreate() runs; the new instance must still be able to
		// open a palette.
		activity = controller.recreate().get();
		settle();
		assertNotNull(openPalette(R.id.button_pen));
	}

	@Test
	public void clearAsksFirstThenUndoAndRedoReachThePage() {
		click(activity.findViewById(R.id.button_new));
		// clearAll() is expected only after the confirmation dialog's positive button.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive));
		assertEquals("javascript:clearAll();", lastScript());
		click(activity.findViewById(R.id.button_undo));
		assertTrue(lastScript().contains("undo()"));
		click(activity.findViewById(R.id.button_redo));
		assertTrue(lastScript().contains("redo()"));
	}

	@Test
	public void backAsksBeforeLeaving() {
		// Back must only open a dialog; the activity stays alive until the choice is confirmed.
		activity.onBackPressed();
		settle();
		assertTrue(!activity.isFinishing());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive));
		// The positive button finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
