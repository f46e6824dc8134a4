/*
 * Checked exception carrying an optional detail message and no fields.
 */
package com.zenlalio.cocoprin.item_pack.theme;

public class ContentsException extends Exception {
	public ContentsException() {
	}

	public ContentsException(String detailMessage) {
		super(detailMessage);
	}
}
