/*
 * Handles the tutorial's next and close buttons, acting only while the flipper's Boolean tag is
 * true.
 */
package com.zenlalio.cocoprin.function.paint.photo;

import android.view.View;
import android.widget.ViewFlipper;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.util.SoundEffectPlayer;

class TutorialClickListener implements View.OnClickListener {
	final PaintBGImagesFragment fragment;
	final ViewFlipper flipper;
	final SoundEffectPlayer player;
	TutorialClickListener(PaintBGImagesFragment fragment, ViewFlipper flipper,
			SoundEffectPlayer player) {
		this.fragment = fragment;
		this.flipper = flipper;
		this.player = player;
	}
	@Override
	public void onClick(View v) {
		// The tag must hold a Boolean; showTutorial sets it before any listener is attached.
		if ((Boolean) flipper.getTag() == true) {
			switch (v.getId()) {
			case R.id.tutorial_page_1_next:
			case R.id.tutorial_page_2_next:
				flipper.showNext();
				break;
			// Removes the whole tutorial, plays the click sound, then unregisters the sound, which
			// was registered only for the tutorial.
			case R.id.tutorial_page_3_close:
				fragment.getContentView().removeView(flipper);
				if (player != null) {
					player.playResource(R.raw.tutorial_se_click);
				}
				if (player != null) {
					player.unregisterResources(R.raw.tutorial_se_click);
				}
				break;
			}
			// Closes the gate until the next enter animation ends; after close no animation
			// follows, and the flipper is already gone.
			flipper.setTag(false);
		}
	}
}
