/*
 * Activity that offers three actions through buttons bound in onCreate: going back to TopActivity,
 * or opening WebContentsActivity with the notes URL or the banner-removal shop URL as its "url"
 * extra. onCreate also starts the house background music and shows the contest dialog only when
 * that dialog's own eligibility check allows. onStart hides the purchase button for ad-free users,
 * so the check runs each time the activity becomes visible.
 */
package com.zenlalio.cocoprin.function.save;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.campaign.DecoPriContestDialogFragment;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.function.index.TopActivity;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;
import com.zenlalio.cocoprin.function.web.WebContentsActivity;

public class AfterSaveActivity extends MyActivityAbstract {

	public void goHomeClicked(Button button) {
		// CLEAR_TOP finishes the activities above an existing TopActivity, this one included, so
		// pressing back from there does not come back here.
		startActivity(new Intent(getApplicationContext(), TopActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void openNoteClicked(Button button) {
		startActivity(new Intent(getApplicationContext(), WebContentsActivity.class).putExtra("url", CoCoprinURL.notesUrl()));
	}
	
	public void buyAdfreeClicked(Button button) {
		startActivity(new Intent(getApplicationContext(), WebContentsActivity.class).putExtra("url", CoCoprinURL.shopDeleteBannerUrl()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_after_screen);
		// inject has to come after setContentView, because the finder looks up the button ids in
		// the inflated layout and throws for any id that is missing.
		ButterKnife.inject(this);
		
		playBgm(R.raw.bgm_house);

		DecoPriContestDialogFragment.newInstance(DecoPriContestDialogFragment.Content.TYPE2).showIfEligible(this,
				getSupportFragmentManager());
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Ad-free users don't need the purchase button
		if (UserInfo.isAdFree(this)) {
			findViewById(R.id.after_activity_adfree_button).setVisibility(View.GONE);
		}
	}
}
