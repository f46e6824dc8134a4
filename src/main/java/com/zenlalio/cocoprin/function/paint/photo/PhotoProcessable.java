package com.zenlalio.cocoprin.function.paint.photo;

import android.content.Context;

import java.io.File;

/**
 * Setters return the processor for chaining, as in onAttach. isReady false makes the fragment show
 * the full loading overlay.
 */
public interface PhotoProcessable {
	public PhotoProcessable setFirstParam(byte index);
	public PhotoProcessable setSecondParam(byte index);

	@Deprecated
	public PhotoProcessable setThirdParam(byte index);

	/**
	 * get first output image file
	 *
	 * @return the file path of the first output
     */
	public File getFirstOutput();

	/**
	 * get second output image file
	 *
	 * @return the file path of the second output
     */
	public File getSecondOutput();

	/**
	 * @return the state of the processor
     */
	public boolean isReady();

	/**
	 * Called on the worker thread. true means success and lets the second output be shown.
	 */
	public boolean processImage(Context context);

	/**
	 * @return the priIndex
     */
	public int getPriIndex(Context context);
}
