/*
 * Fragment that shows a photo processed by a PhotoProcessable with a frame image laid over it.
 * onAttach builds the processor from the photo in the activity intent, with all three params set
 * to 0. onViewCreated starts processing and shows the frame named by an intent extra, and each
 * param setter reruns processing. Work runs on a new thread through ProcessingRunnable, which
 * posts UI updates back through a Handler created on the calling thread. buildBitmap draws the
 * frame, scaled to size, over the second output.
 */
package com.zenlalio.cocoprin.function.paint.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.util.MyBitmapFactory;
import com.zenlalio.cocoprin.util.PrintClubUtility;
import com.zenlalio.cocoprin.util.SoundEffectPlayer;

import java.io.File;

public class PaintBGImagesFragment extends Fragment {
	private static final String logTag = PaintBGImagesFragment.class.getSimpleName();
	
	/**
	 * Created in onAttach; ProcessingRunnable reads it on its worker thread and the output
	 * runnables read it on the UI thread.
	 */
	PhotoProcessable processor;
	private String priFramePath;
	
	/**
	 * Filled by ButterKnife in onCreateView and set back to null in onDestroyView.
	 */
	public ImageView priFrameView;
	public ImageView photoView;

    /**
	 * 全てのViewにSoundEffectsを再帰的に適用させます。
	 */
	private static void setSoundEffectsRecursive(View v, boolean isEnabled) {
		v.setSoundEffectsEnabled(isEnabled);
		if (v instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) v;
			int childViews = parent.getChildCount();
			for (int i = 0; i < childViews; i++) {
				PaintBGImagesFragment.setSoundEffectsRecursive(parent.getChildAt(i), isEnabled);
			}
		}
	}
	/**
	 * 別スレッドで画像処理を行います。
	 */
	private void startProcessing(boolean useNative, boolean updateImage) {
		// Uses the loading overlay while the processor is not ready yet, and the progress dialog
		// otherwise. The Handler binds to the calling thread's looper, so this must be called on
		// the UI thread for the posted updates to run there.
		Log.d(logTag, "startPriThread");
		boolean loading = !processor.isReady();
		Handler handler = new Handler();
		Thread thread = new Thread(new ProcessingRunnable(
				this, loading, useNative, updateImage, handler
		));
		thread.start();
	}

	final LayoutInflater getInflater() {
		return getLayoutInflater(null);
	}

	/*
	 * チュートリアルを表示させます。
	 */
	public void showTutorial() {
		// Adds the tutorial ViewFlipper over the content view. Its Boolean tag is a gate:
		// TutorialClickListener acts only while the tag is true and then sets it false, and
		// TutorialAnimationListener sets it true again when an enter animation ends, so clicks
		// during a page transition are ignored.
		LayoutInflater inflater = getInflater();
		View v = inflater.inflate(R.layout.tutorial_paint_effects, null, false);
		getContentView().addView(v);
		
		final ViewFlipper flipper = (ViewFlipper)v;
		
		Animation.AnimationListener animListener;
		Animation anim_in = AnimationUtils.loadAnimation(getActivity(), R.anim.tutorial_enter);
		Animation anim_out = AnimationUtils.loadAnimation(getActivity(), R.anim.tutorial_exit);
		
		flipper.setInAnimation(anim_in);
		flipper.setOutAnimation(anim_out);
		// Starts open so the first click works before any animation has run.
		flipper.setTag(true);
				
		animListener = new TutorialAnimationListener(this, flipper);
		
		anim_in.setAnimationListener(animListener);
		
		// チュートリアルを閉めたときにclickのサウンドを出力する
		final SoundEffectPlayer sePlayer = (getActivity() instanceof MyActivityAbstract) ?
				((MyActivityAbstract)getActivity()).getVoicePlayer() : null;
		// The first two buttons advance to the next page; the third closes the tutorial.
		int[] tutorialViews = {
			R.id.tutorial_page_1_next,
			R.id.tutorial_page_2_next,
			R.id.tutorial_page_3_close
		};
		for (int id : tutorialViews) {
			v = flipper.findViewById(id);
			v.setOnClickListener(new TutorialClickListener(this, flipper, sePlayer));
		}
		// disable the default click sounds on the whole tutorial layout
		setSoundEffectsRecursive(flipper, false);
		// The click sound is registered only when the activity supplies a player;
		// TutorialClickListener plays it and unregisters it when the tutorial closes.
		if (sePlayer != null) {
			sePlayer.registerResources(R.raw.tutorial_se_click);
		}
	}
	/********************** method for parameter changing **********************/
	public void setFirstParam(byte index) {
		// Each param change reruns the native processing and refreshes the shown image.
		processor.setFirstParam(index);
		startProcessing(true, true);
	}
	public void setSecondParam(byte index) {
		processor.setSecondParam(index);
		startProcessing(true, true);
	}
	public void setThirdParam(byte index) {
		processor.setThirdParam(index);
		startProcessing(true, true);
	}
	public int getPriIndex() {
		return processor.getPriIndex(getActivity());
	}
	/**
	 * Decodes the second output, passes it through MyBitmapFactory.reloadBitmap, and draws the
	 * frame stretched over it. A Canvas throws on an immutable bitmap, so reloadBitmap's result
	 * must be mutable.
	 */
	public Bitmap buildBitmap() {
		Context context = getActivity().getApplicationContext();
		Bitmap ret = MyBitmapFactory.reloadBitmap(
				BitmapFactory.decodeFile(processor.getSecondOutput().toString()),
				context);
		
		// build a canvas that can hold the picture
		Canvas canvas = new Canvas(ret);
		
		// read the bounds of the PRI frame
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(priFramePath, opts);
		
		// Each pass halves the bounds and doubles inSampleSize. For a 4000x3000 frame on a
		// 1000x750 canvas, one pass gives 2000x1500 and a sample size of 2.
		opts.inSampleSize = 1;
		while (opts.outWidth > canvas.getWidth() * 2 || opts.outHeight > canvas.getHeight() * 2) {
			opts.outWidth /= 2;
			opts.outHeight /= 2;
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		
		// decode the PRI frame
		Bitmap priBitmap = BitmapFactory.decodeFile(priFramePath, opts);
		
		// When the frame file is missing or cannot be decoded, the photo is returned without a
		// frame.
		if (priBitmap != null) {
			Matrix matrix = new Matrix();
			// Scales x and y independently, so the frame exactly covers the canvas even when the
			// aspect ratios differ.
			matrix.postScale(
				(float)canvas.getWidth() / priBitmap.getWidth(),
				(float)canvas.getHeight() / priBitmap.getHeight()
			);
			canvas.drawBitmap(priBitmap, matrix, null);
			// The frame's pixels are already drawn into ret, so its memory is released at once.
			priBitmap.recycle();
		}
		
		return ret;
	}
	/********************** Android Life Cycle method **********************/
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Intent workIntent = activity.getIntent();
		
		Context context = getActivity().getApplicationContext();
		
		// The source photo comes from the hosting activity's intent.
		File origin = PrintClubUtility.getPhotoFromIntent(workIntent, context);
		File output = PrintClubUtility.getEffectedPhotoFile(context);
		
		// Builds a new processor on every attach, with all params starting at 0.
		processor = new PriGenPoweredByGPUImage(origin, output)
				.setFirstParam((byte)0)
				.setSecondParam((byte)0)
				.setThirdParam((byte)0);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_image_view, container, false);
		ButterKnife.inject(this, ret);
		return ret;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the bound fields keeps the fragment from holding views that are already
		// destroyed.
		ButterKnife.reset(this);
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Processing and the frame display are independent, so their order does not matter here.
		startProcessing(true, true);
		
		Intent in = getActivity().getIntent();
		priFramePath = in.getStringExtra("extra_key_pri_frame_path");
		
		// preparation of visual elements
		priFrameView.setImageDrawable(Drawable.createFromPath(priFramePath));
	}

    public ViewGroup getContentView() {
        // The activity's content root; the loading view and the tutorial are added here so they
        // cover the whole screen.
        return (ViewGroup) getActivity().findViewById(android.R.id.content);
    }
}
