/*
 * Callback through which dialog fragments report a request code and a result code.
 */
package com.zenlalio.cocoprin.fragments;

public interface DialogFragmentListener {
   public void onDialogResult(int requestCode, int resultCode);
}
