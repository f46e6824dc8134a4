/*
 * Tests the basic-item updater through the config screen's sync button. sync() taps the button and
 * polls the activity's updating flag; rows() snapshots the items at resource locations 0 and 1.
 * The test checks that a first sync installs items and stores the server's updated stamp, that a
 * second sync leaves the rows unchanged and asks question_download, and that with a stale stamp an
 * unlisted item's folder is removed and the stamp restored.
 */
package com.zenlalio.cocoprin.item_pack.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.zenlalio.cocoprin.Host;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.config.ConfigActivity;
import com.zenlalio.cocoprin.function.paint.tools.adapter.StampAdapter;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;

import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	/**
	 * Built as ConfigActivity; its updating flag is what sync() waits on.
	 */
	private UpdateActivityAbstract activity;

	@Before
	public void setUp() {
		Host.prepare();
		activity = Robolectric.setupActivity(ConfigActivity.class);
	}

	/** Taps the config screen's sync button and waits until the Updater's callback has come. */
	private void sync() throws InterruptedException {
		activity.findViewById(R.id.btn_sync).performClick();
		// At most 1200 rounds of 50 ms, about a minute, idling the looper each time so the
		// updater's callback can clear updating.
		for (int i = 0; i < 1200 && activity.updating; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(activity.updating);
	}

	private String rows() {
		StringBuilder sb = new StringBuilder();
		// Each row is getId, rootName and updated, ended by ';', so two calls compare equal only
		// when every row matches in order.
		for (Item it : Item.getItemsByResLocation(0)) sb.append(it.getId()).append(it.rootName).append(it.updated).append(';');
		for (Item it : Item.getItemsByResLocation(1)) sb.append(it.getId()).append(it.rootName).append(it.updated).append(';');
		return sb.toString();
	}

	@Test
	public void syncInstallsServerItemsAndSecondSyncChangesNothing() throws Exception {
		sync();
		// The first token of the updated URL is the server's stamp, which the first sync must have
		// saved.
		long server = Long.parseLong(new Scanner(new URL(CoCoprinURL.updatedUrl()).openStream()).next());
		SharedPreferences prefs = activity.getSharedPreferences("basic_items_updater", Context.MODE_PRIVATE);
		assertEquals(server, prefs.getLong("updated_of_current", 0));
		List<Item> fonts = Item.getFontItems();
		assertEquals(1, fonts.size());
		assertTrue(fonts.get(0).getStorageFile(activity).isFile());
		StampAdapter stamps = new StampAdapter(activity);
		stamps.setSelectedIndex(0);
		assertTrue(stamps.getCount() > 0);
		String installed = rows();

		sync();
		assertEquals(installed, rows());
		assertEquals(activity.getString(R.string.question_download), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.dialog_message)).getText().toString());

		// Another stamp: an item the server no longer lists goes, and the run ends though every
		// listed item is current.
		Item legacy = new Item();
		legacy.id = 99;
		legacy.name = legacy.category = legacy.zip = legacy.rootName = "legacy";
		legacy.save();
		assertTrue(legacy.getStorageFile(activity).mkdirs());
		// A stored stamp of 1 differs from the server's, and the final assertion checks that the
		// server's stamp is written back.
		prefs.edit().putLong("updated_of_current", 1).commit();
		sync();
		assertEquals(installed, rows());
		assertFalse(legacy.getStorageFile(activity).exists());
		assertEquals(server, prefs.getLong("updated_of_current", 0));
	}
}
