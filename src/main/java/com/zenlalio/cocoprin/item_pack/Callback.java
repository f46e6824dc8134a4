package com.zenlalio.cocoprin.item_pack;

/**
 * Reports how an Updater run ended.
 */
public interface Callback {
	/**
	 * Everything was already up to date; installedVersion is the stored version stamp.
	 */
	public void onSuccess(long installedVersion);

	/**
	 * The server could not be reached.
	 */
	public void onFailure();

	/**
	 * The install dialog closed; allInstalled tells whether every item was installed.
	 */
	public void onFinished(boolean allInstalled);
}
