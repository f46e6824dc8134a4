/*
 * Checks that a Contents pack whose stamps string is empty gives a zero-length array from
 * getStampFiles.
 */
package com.zenlalio.cocoprin.item_pack.theme;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentsTest {

	@Test
	public void aPackWithoutStampsHasNoStampFiles() {
		Contents pack = new Contents();
		pack.stamps = "";
		assertEquals(0, pack.getStampFiles(RuntimeEnvironment.getApplication()).length);
	}
}
