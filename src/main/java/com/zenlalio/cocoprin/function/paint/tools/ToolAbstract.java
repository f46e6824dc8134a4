/*
 * Shared base for painting tools, holding the view a tool acts on, typed lookups into that view's
 * Resources, and sound playback through the view's SoundEffectPlayer. A tool registers resource
 * sounds, playSoundEffect picks one by the current SoundEffectRule and rotationIndex, and release
 * unregisters them. Size-relative values come from the drawing bitmap's size, which is captured
 * once and cached in static state that all tools share.
 */
package com.zenlalio.cocoprin.function.paint.tools;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.Rules.SoundEffectRule;
import com.zenlalio.cocoprin.util.SoundEffectPlayer;
import com.zenlalio.cocoprin.util.math.VectorF;

import java.util.ArrayList;

public abstract class ToolAbstract {
	
	private static DrawingView lastView = null;
	private static VectorF bitmapSize = null;
	
	private ArrayList<Integer> soundIds = null;
	private ArrayList<String> soundNames = null;
	
	private final Resources resources;
	protected DrawingView view;
	protected int rotationIndex;
	protected SoundEffectRule soundEffectRule;
	
	public ToolAbstract(DrawingView view) {
		this.view = view;
		this.resources = view.getResources();
		rotationIndex = 0;
		setSoundEffectRule(SoundEffectRule.NONE);
		// Tools of the same view reuse the captured size, while the first tool built for a
		// different view clears it so the next getBitmapSize call measures that view.
		if (view != lastView) {
			lastView = view;
			bitmapSize = null;
		}
	}
	
	/**
	 * A protected static helper lets subclass code release another tool instance, which Java's
	 * protected access rules would not allow as a direct call.
	 */
	protected static final boolean releaseFor(ToolAbstract toolAbstract) {
		return toolAbstract.release();
	}
	
	protected VectorF scaleVector(float fixedValue) {
		return getBitmapSize().scale(fixedValue).divide(100);
	}
	
	public void setSoundEffectRule(SoundEffectRule rule) {
		this.soundEffectRule = rule;
	}
	
	protected float getFloatResource(int resId) {
		return Float.parseFloat(resources.getString(resId));
	}
	
	protected float getScaledValue(float toScaleValue) {
		return scaleVector(toScaleValue).minComponent();
	}
	
	protected int getIntResource(int resId) {
		return resources.getInteger(resId);
	}
	
	protected Resources getResources() {
		return resources;
	}
	
	protected void playSoundEffect() {
		SoundEffectPlayer sePlayer = view.getSePlayer();
		switch (soundEffectRule) {
		case ROTATION_LINEUP:
			if (soundIds != null) {
				// The index is wrapped before use and then advanced: with three sounds and
				// rotationIndex 3, sound 0 plays and rotationIndex becomes 1. Resource IDs take
				// precedence over asset names.
				rotationIndex %= soundIds.size();
				sePlayer.playResource(soundIds.get(rotationIndex++));
				break;
			}
			if (soundNames != null) {
				rotationIndex %= soundNames.size();
				sePlayer.playAsset(soundNames.get(rotationIndex++));
			}
			break;
		case ROLE_DECIDED:
			// rotationIndex is used here without wrapping, so it must already be a valid index
			// into the registered list.
			if (soundIds != null) {
				sePlayer.playResource(soundIds.get(rotationIndex));
				break;
			}
			if (soundNames != null) {
				sePlayer.playAsset(soundNames.get(rotationIndex));
			}
			break;
		default:
			break;
		}
	}
	
	public boolean registerSounds(int... resIds) {
		// Unregistering first stops the player from holding sounds from an earlier registration;
		// the returned value reflects only the new registration.
		unregisterSounds();
		soundIds = new ArrayList<Integer>();
		for (int toAdd : resIds) {
			soundIds.add(toAdd);
		}
		return view.getSePlayer().registerResources(resIds);
	}
	
	protected boolean release() {
		return unregisterSounds();
	}
	
	private boolean unregisterSounds() {
		boolean result = true;
		if (soundIds != null) {
			int[] toUnregister = new int[soundIds.size()];
			for (int index = 0; index < toUnregister.length; index++) {
				toUnregister[index] = soundIds.get(index);
			}
			// The list is dropped before the player is called, so the tool counts as unregistered
			// even when unregisterResources reports failure.
			soundIds = null;
			result = view.getSePlayer().unregisterResources(toUnregister);
		} else if (soundNames != null) {
			String[] toUnregister = new String[soundNames.size()];
			for (int index = 0; index < toUnregister.length; index++) {
				toUnregister[index] = soundNames.get(index);
			}
			soundNames = null;
			result = view.getSePlayer().unregisterAssets(toUnregister);
		}
		return result;
	}
	
	protected VectorF getBitmapSize() {
		// Captures the view into a bitmap only to read its width and height, then recycles it; the
		// cached size is reused until a tool for another view resets it.
		if (bitmapSize == null) {
			Bitmap bitmap = view.captureBitmap();
			bitmapSize = new VectorF(bitmap.getWidth(), bitmap.getHeight());
			bitmap.recycle();
		}
		return bitmapSize;
	}
	
	protected boolean getBooleanResource(int resId) {
		return resources.getBoolean(resId);
	}
	
	@SuppressLint("DefaultLocale") protected String getUpperCaseString(int resId) {
		return resources.getString(resId).toUpperCase();
	}
	
	protected int getColorResource(int resId) {
		return resources.getColor(resId);
	}
	
}
