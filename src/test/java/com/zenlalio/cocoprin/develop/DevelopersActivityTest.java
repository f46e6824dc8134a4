/*
 * Tests the developer screen's pack installer and uninstaller against the server that Host.prepare
 * starts. install() types a zip URL, taps install and polls until the button becomes clickable
 * again. The tests then check the Contents and Theme rows, the unpacked theme directory and the
 * uninstall list. Further tests cover duplicate rows for one theme, a download that is not a zip,
 * and leaving developer mode.
 */
package com.zenlalio.cocoprin.develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.item_pack.theme.Contents;
import com.zenlalio.cocoprin.item_pack.theme.Theme;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DevelopersActivityTest {
	private DevelopersActivity activity;

	@Before
	public void setUp() {
		Host.prepare();
		// setupActivity runs create through resume, so the installer and uninstaller fragments
		// exist before a test uses them.
		activity = Robolectric.setupActivity(DevelopersActivity.class);
	}

	/** Types the URL, taps install and waits until the finish listener gives the button back. */
	private void install(String url) throws InterruptedException {
		((EditText) activity.findViewById(R.id.url_edittext)).setText(url);
		View button = activity.findViewById(R.id.install_button);
		button.performClick();
		// Up to 1200 passes of 50 ms, about 60 s; each pass idles the main looper so the listener
		// posted at the end of the download can run and re-enable the button.
		for (int i = 0; i < 1200 && !button.isClickable(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A download that never finished fails here rather than at a later check on empty rows.
		assertTrue(button.isClickable());
	}

	@Test
	public void installsThenUninstallsPackFromServer() throws Exception {
		install("http://app.sketchbook.example/ai/themes/theme_pastel.zip");
		assertEquals(1, Contents.getAll().size());
		Contents pack = Contents.getAll().get(0);
		File dir = pack.getThemeDir(activity);
		assertEquals(1, pack.resLocation);
		// data.json must have been unpacked from the zip into the pack's theme directory.
		assertTrue(new File(dir, "data.json").exists());
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.item_groups);
		assertEquals(1, list.getChildCount());

		((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
		// Uninstalling removes the checked Contents row, its Theme rows and the theme directory,
		// and refreshes the list to empty.
		activity.findViewById(R.id.uninstall_button).performClick();
		assertTrue(Contents.getAll().isEmpty());
		assertTrue(Theme.findAll().isEmpty());
		assertFalse(dir.exists());
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void uninstallingTwoCheckedRowsOfOneThemeRemovesBoth() throws Exception {
		install("http://app.sketchbook.example/ai/themes/theme_pastel.zip");
		Contents second = Contents.getAll().get(0);
		// With mId cleared, save() inserts a copy of the row, so two Contents rows point at the
		// same theme.
		ReflectionHelpers.setField(second, "mId", null);
		second.save();
		((UninstallerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.uninstaller_fragment)).refreshList();
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.item_groups);
		for (int i = 0; i < 2; i++) ((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox)).setChecked(true);
		activity.findViewById(R.id.uninstall_button).performClick();
		assertTrue(Contents.getAll().isEmpty());
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void aPackListedByThemeDeletesItsOwnRow() throws Exception {
		// A Theme row with no pack is saved first, so ordering by theme covers two themes; delete
		// on the listed Contents must still remove the pack's own row.
		new Theme(1, "No pack", 0L, "http://app.sketchbook.example/ai/themes/theme_night.zip").save();
		install("http://app.sketchbook.example/ai/themes/theme_pastel.zip");
		Contents.getAllOrderedByTheme().get(0).delete();
		assertTrue(Contents.getAll().isEmpty());
	}

	@Test
	public void installFromUrlWithoutZipFailsAndLeavesNoRows() throws Exception {
		// The URL serves text rather than a zip: the install fails, the button still comes back,
		// and an error toast appears.
		install("http://app.sketchbook.example/ai/basic/updated.txt");
		// Checks that the error string was shown inside the toast_msg_box view of a custom toast.
		assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.error), R.id.toast_msg_box));
		assertTrue(Contents.getAll().isEmpty());
		assertTrue(Theme.findAll().isEmpty());
	}

	@Test
	public void leavingDeveloperModeAsksThenClearsFlagAndCloses() {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("is_developer", true).commit();
		activity.findViewById(R.id.developers_deactivate_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The confirmation is a DialogFragment under the tag "my_dialog", present once the looper
		// has idled.
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("my_dialog");
		dialog.getDialog().findViewById(R.id.dialog_positive).performClick();
		// The default of true means this passes only if the key was written as false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_developer", true));
		assertTrue(activity.isFinishing());
	}
}
