/*
 * Settings screen with four check boxes, each of which stores a boolean preference and gives
 * immediate feedback. onCreate sets up the preferences and a private SoundEffectPlayer with three
 * preloaded clips. onViewCreated loads each box's stored state before attaching the shared
 * listener. onCheckedChanged writes the new value, plays a sample where one exists, and asks the
 * host activity, when it is a MyActivityAbstract, to restart or reset the matching player. The
 * private player is released in onDestroy.
 */
package com.zenlalio.cocoprin.function.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenlalio.cocoprin.Global;
import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.util.SoundEffectPlayer;

public class SoundSettingFragment extends Fragment implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Default shared preferences of the application context; all four keys read as true when
	 * absent.
	 */
	private SharedPreferences prefs;
	private SoundEffectPlayer soundPlayer;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The id picks both the preference key and the feedback; an id not listed here is ignored.
		int id = buttonView.getId();
		switch (id) {
		case R.id.cb_main_bgm:
			// commit() writes synchronously, so the new value is already stored when refreshBgm
			// runs.
			this.prefs
					.edit()
					.putBoolean(getString(R.string.pref_key_main_bgm),
							isChecked).commit();
			refreshBgm();
			break;
		case R.id.cb_sound_effect:
			this.prefs
					.edit()
					.putBoolean(getString(R.string.pref_key_sound_effect),
							isChecked).commit();
			// The sample plays only when the effect is switched on, not when it is switched off.
			if (isChecked) {
				this.soundPlayer.playResource(R.raw.detect);
			}
			refreshEffectPlayer();
			break;
		case R.id.cb_animation_effect:
			this.prefs
					.edit()
					.putBoolean(getString(R.string.pref_key_animation_effect),
							isChecked).commit();
			if (isChecked) {
				this.soundPlayer.playRandomResource(R.raw.animal1,
						R.raw.animal2);
			}
			refreshVoicePlayer();
			break;
		case R.id.cb_vibration:
			this.prefs
					.edit()
					.putBoolean(getString(R.string.pref_key_vibrate), isChecked)
					.commit();
			// The vibration length comes from an integer resource, not from the preferences.
			int duration = getResources().getInteger(
					R.integer.pref_default_vibration_timing);
			Global.vibrateIfEnabled(duration);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context appContext = getActivity().getApplicationContext();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		this.soundPlayer = new SoundEffectPlayer(appContext);
		this.soundPlayer.disableLogging();
		// The three clips registered here are exactly the ones onCheckedChanged plays.
		this.soundPlayer.registerResources(new int[] { R.raw.detect,
				R.raw.animal1, R.raw.animal2, });
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sound_setting, container, false);
	}

	@Override
	public void onDestroy() {
		// Releases only this fragment's own player; the activity's players are not touched here.
		this.soundPlayer.release();
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		CheckBox cbMainBgm = (CheckBox) view.findViewById(R.id.cb_main_bgm);
		// The checked state is set before the listener is attached, so restoring it does not write
		// preferences or play sounds.
		cbMainBgm.setChecked(this.prefs.getBoolean(
				getString(R.string.pref_key_main_bgm), true));
		cbMainBgm.setOnCheckedChangeListener(this);

		CheckBox cbSoundEffect = (CheckBox) view
				.findViewById(R.id.cb_sound_effect);
		cbSoundEffect.setChecked(this.prefs.getBoolean(
				getString(R.string.pref_key_sound_effect), true));
		cbSoundEffect.setOnCheckedChangeListener(this);

		CheckBox cbAnimationEffect = (CheckBox) view
				.findViewById(R.id.cb_animation_effect);
		cbAnimationEffect.setChecked(this.prefs.getBoolean(
				getString(R.string.pref_key_animation_effect), true));
		cbAnimationEffect.setOnCheckedChangeListener(this);

		CheckBox cbVibration = (CheckBox) view.findViewById(R.id.cb_vibration);
		cbVibration.setChecked(this.prefs.getBoolean(
				getString(R.string.pref_key_vibrate), true));
		cbVibration.setOnCheckedChangeListener(this);
	}

	private void refreshBgm() {
		FragmentActivity activity = this.getActivity();
		// getActivity() is null after detach, and instanceof on null is false, so the refresh is
		// skipped then as well as for other host types.
		if (activity instanceof MyActivityAbstract) {
			MyActivityAbstract myActivity = (MyActivityAbstract) activity;
			myActivity.restartBgm();
		}
	}

	private void refreshEffectPlayer() {
		FragmentActivity activity = getActivity();
		if (activity instanceof MyActivityAbstract) {
			MyActivityAbstract myActivity = (MyActivityAbstract) activity;
			myActivity.getEffectPlayer().reset();
		}
	}
	
	private void refreshVoicePlayer() {
		FragmentActivity activity = getActivity();
		if (activity instanceof MyActivityAbstract) {
			MyActivityAbstract myActivity = (MyActivityAbstract) activity;
			myActivity.getVoicePlayer().reset();
		}
	}
}
