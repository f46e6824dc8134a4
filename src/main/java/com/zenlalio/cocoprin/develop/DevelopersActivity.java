/*
 * Developer settings screen: it hosts an installer fragment and an uninstaller fragment, links
 * them so a successful install refreshes the uninstaller's list, and offers a confirm dialog that
 * turns developer mode off.
 */
package com.zenlalio.cocoprin.develop;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.widget.Button;

import butterknife.ButterKnife;

import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.DialogFragmentListener;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;

public class DevelopersActivity extends MyActivityAbstract
		implements DialogFragmentListener {

	@Override
	public void onDialogResult(int id, int button) {
		// Only dialog id 0, the id registered in deactivateClicked, is handled.
		if (id != 0)
			return;
		switch (button) {
		case 2:
			// Button code 2 clears the is_developer flag and, by falling through, also leaves the
			// screen as code 4 does; any other code does nothing.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("is_developer", false).commit();
			// falls through
		case 4:
			onBackPressed();
			break;
		}
	}
	
    public void deactivateClicked(Button button) {
		MyDialogFragment.create(10, true)
		.setTitleResId(R.string.dev_mode_deactivate_dialog_title)
		.setMessageResId(R.string.dev_mode_deactivate_dialog_msg)
		.setPositiveResId(R.string.dev_mode_deactivate_dialog_positive_button)
		.setNegativeResId(R.string.dev_mode_deactivate_dialog_negative_button)
    	.setListener(0, DevelopersActivity.this)
    	.show(getSupportFragmentManager());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.developers);
		// Must follow setContentView so the generated injector can find the deactivate button.
		ButterKnife.inject(this);
        playBgm(R.raw.bgm_base1);
        
        FragmentManager manager = getSupportFragmentManager();
        InstallerFragment installer = (InstallerFragment) 
        		manager.findFragmentById(R.id.installer_fragment);
        UninstallerFragment uninstaller = (UninstallerFragment) 
        		manager.findFragmentById(R.id.uninstaller_fragment);
        // Both fragments come from the layout, so they exist once setContentView returns; the
        // controller lets InstallerFragment trigger UninstallerFragment.refreshList.
        UninstallerFragment.Controller controller = uninstaller.getController();
        installer.setController(controller);        
	}

}
