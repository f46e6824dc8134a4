package com.zenlalio.cocoprin.develop;

import android.content.SharedPreferences;

import com.zenlalio.cocoprin.fragments.ProgressDialogFragment;
import com.zenlalio.cocoprin.item_pack.theme.InstallTask;

class InstallerFragment$1 implements InstallTask.OnFinishedListener {
	final InstallerFragment fragment;
	final String url;
	final ProgressDialogFragment progressDialog;
	
	InstallerFragment$1(InstallerFragment fragment, String url, 
			ProgressDialogFragment progressDialog) {
		this.fragment = fragment;
		this.url = url;
		this.progressDialog = progressDialog;
	}
	
	@Override
	public void onFinished(boolean success) {
		// The URL is saved even when the install fails, so it can be retried.
		SharedPreferences.Editor editor = fragment.prefs.edit();
		editor.putString("install_url", url).commit();
		fragment.installButton.setClickable(true);
		progressDialog.dismiss();
		// The uninstall list is refreshed only on success, and only if a controller was handed
		// over.
		if (success && fragment.controller != null)
			fragment.controller.refresh();
	}
}
