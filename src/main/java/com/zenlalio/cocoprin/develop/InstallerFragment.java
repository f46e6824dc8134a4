/*
 * Lets a developer install a theme from a typed zip URL. A click picks an unused theme id, starts
 * an InstallTask with a progress dialog and disables the button. OnInstallFinished then saves the
 * URL, re-enables the button and, on success, asks the linked uninstaller controller to refresh.
 * The last URL is kept in the developer preferences and prefilled when the view is created.
 */
package com.zenlalio.cocoprin.develop;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.ProgressDialogFragment;
import com.zenlalio.cocoprin.item_pack.theme.InstallTask;
import com.zenlalio.cocoprin.item_pack.theme.Theme;

public class InstallerFragment extends Fragment implements View.OnClickListener {

	SharedPreferences prefs;
	View installButton;
	/**
	 * Set by the hosting activity; while it is null, finished installs refresh no list.
	 */
	UninstallerFragment.Controller controller;
	private EditText urlEditText;
	
	public void setController(UninstallerFragment.Controller controller) {
		this.controller = controller;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.install_button:
            String url = urlEditText.getText().toString();
            // An empty field is reset to the placeholder and nothing is installed.
            if (url == null || url.isEmpty()) {
            	urlEditText.setText("http://.zip");
            	break;
            }
			// Find the first tid not yet used by an installed theme
			int tid = -9999;
			// Each step runs one query; with tids -9999 and -9998 already taken, the loop stops at
			// -9997.
			while (new Select().from(Theme.class)
					.where("tid = ?", tid).executeSingle() != null)
				tid++;
			final String tname = "Direct Installed (" + tid + ")";
			Theme theme = new Theme(tid, tname, 0L, url);
			InstallTask task = new InstallTask(getActivity()
					.getApplicationContext(), true);
			final ProgressDialogFragment progressDialog = 
					ProgressDialogFragment.newInstance(1).setTitleResId(R.string.msg_installing_title)
					.setMessageResId(R.string.msg_installing_msg);
			task.setOnFinishedListener(new OnInstallFinished(this, url, progressDialog));
			task.execute(theme);
			// The button ignores clicks until onFinished makes it clickable again.
			installButton.setClickable(false);
			progressDialog.showDialog(getFragmentManager());
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		prefs = getActivity().getSharedPreferences("developer",
				Context.MODE_PRIVATE);
		
		View layout = inflater.inflate(R.layout.installer, container, false);
		installButton = layout.findViewById(R.id.install_button);
		installButton.setOnClickListener(this);
		urlEditText = (EditText) layout.findViewById(R.id.url_edittext);
		// Falls back to the placeholder when no URL has been stored yet.
		String url = prefs.getString("install_url", null);
		if (url == null || url.isEmpty())
			url = "http://.zip";
		urlEditText.setText(url);
		
		return layout;
	}

	static class OnInstallFinished implements InstallTask.OnFinishedListener {
		final InstallerFragment fragment;
		final String url;
		final ProgressDialogFragment progressDialog;
		
		OnInstallFinished(InstallerFragment fragment, String url, 
				ProgressDialogFragment progressDialog) {
			this.fragment = fragment;
			this.url = url;
			this.progressDialog = progressDialog;
		}
		
		@Override
		public void onFinished(boolean success) {
			SharedPreferences.Editor editor = fragment.prefs.edit();
			// The URL is saved whether or not the install succeeded, so a failed URL is still
			// prefilled next time.
			editor.putString("install_url", url).commit();
			fragment.installButton.setClickable(true);
			progressDialog.dismiss();
			if (success && fragment.controller != null)
				fragment.controller.refresh();
		}
	}
}
