package com.zenlalio.cocoprin.item_pack;

/**
 * Checked exception for errors while installing or uninstalling an item pack.
 */
public class InstallException extends Exception {
	public InstallException(String detailMessage) {
		super(detailMessage);
	}
}
