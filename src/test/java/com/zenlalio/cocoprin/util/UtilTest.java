/*
 * Tests three util classes with the application as context: a running FancyCountDownTimer starts
 * again after rebuild, getExtension keeps or drops the dot by its flag, and unzip creates missing
 * parent folders and returns the entry names it extracted.
 */
package com.zenlalio.cocoprin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aTimerRebuiltWhileRunningStartsAgain() {
		FancyCountDownTimer timer = new FancyCountDownTimer(context, 3000, new TextView(context), null).build();
		assertTrue(timer.start());
		assertTrue(timer.rebuild().start());
	}

	@Test
	public void theExtensionHasItsDotOnlyWhenAsked() {
		assertEquals(".png", FileUtility.getExtension("a.png", true));
		assertEquals("png", FileUtility.getExtension("a.png", false));
	}

	@Test
	public void unzipMakesTheFoldersOfFilesWithoutFolderEntries() throws Exception {
		File zip = new File(context.getFilesDir(), "pack.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The zip holds only this file entry, with no pack/ or pack/st/ entries, so unzip must
		// create both folders itself.
		out.putNextEntry(new ZipEntry("pack/st/a.png"));
		out.write(1);
		out.close();
		File dest = new File(context.getFilesDir(), "out");
		assertEquals(Arrays.asList("pack/st/a.png"), Unzipper.unzip(zip, dest));
		assertTrue(new File(dest, "pack/st/a.png").isFile());
	}
}
