/*
 * Screen where the user positions a crop frame over a picture before moving on to painting.
 * onCreate hands the intent's ratio and image Uri to the embedded TrimmingFragment and wires the
 * crop button. The button shows a progress dialog and starts an asynchronous crop sized by the
 * activity's meta-data. onCropCompleted ends that cycle: it forwards the incoming intent, with the
 * cropped photo added, to the chosen paint activity, then closes the dialog and clears the
 * cropping flag.
 */
package com.zenlalio.cocoprin.function.crop;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.ProgressDialogFragment;
import com.zenlalio.cocoprin.function.crop.trimmer.TrimmingFragment;
import com.zenlalio.cocoprin.function.crop.trimmer.TrimmingImage;
import com.zenlalio.cocoprin.function.paint.PaintActivity;
import com.zenlalio.cocoprin.function.paint.js_version.JSPaintActivity;
import com.zenlalio.cocoprin.util.PrintClubUtility;

public class CropActivity extends MyActivityAbstract implements
		TrimmingImage.OnCropCompletedListener {

	protected ProgressDialogFragment progressDialog;
	/**
	 * Set by the crop button and cleared only in onCropCompleted; while it is true, further taps
	 * are ignored.
	 */
	boolean cropping = false;

	/**
	 * Reads the integer meta-data CROP_LONG_SIDE_LENGTH declared for this activity; Bundle.getInt
	 * gives 0 when the key is absent.
	 */
	private int readLongSideLength() {
		ActivityInfo info = null;
		try {
			info = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA
							| PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info.metaData.getInt("CROP_LONG_SIDE_LENGTH");
	}

	@Override
	public void onCropCompleted(Bitmap croppedImage) {
		// PaintActivity is used unless the application meta-data sets "js-paint" to true. A failed
		// lookup or no meta-data keeps the default.
		Class<?> clazz = PaintActivity.class;
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.getBoolean("js-paint", false)) {
				clazz = JSPaintActivity.class;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The incoming intent is reused, so its extras, such as the ratio and the image Uri,
		// travel on to the paint screen.
		Intent next = getIntent();
		next.setClass(getApplicationContext(), clazz);
		// A failed crop (null, e.g. for a picture that can no longer be read) stays on this screen.
		if (croppedImage != null) {
			PrintClubUtility.savePhotoToIntent(croppedImage, next, this);

			startActivity(next);
		}
		// The dialog and the flag are reset whether or not the crop produced an image.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		cropping = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crop);

		playBgm(R.raw.select_img_cut);
		// getIntArrayExtra returns null when the extra is absent; TrimmingFragment.setRatio
		// ignores null or non-two-element arrays and keeps its 1:1 default.
		int[] ratio = getIntent().getIntArrayExtra("extra_key_pri_ratio");
		final TrimmingFragment fragment = (TrimmingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.trimming_fragment);
		fragment.setRatio(ratio);
		Uri imageUri = getIntent().getParcelableExtra(
				"extra_key_user_media_uri");
		fragment.setImageUri(imageUri);

		// Read once here and captured by the click listener for every crop.
		final int longSide = readLongSideLength();
		findViewById(R.id.btn_crop).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (!cropping) {
							// avoid cropping twice at once
							cropping = true;
							progressDialog = ProgressDialogFragment.newInstance(1)
									.setTitleResId(R.string.msg_title_cioping)
									.setMessageResId(R.string.msg_cropping);
							// The dialog is shown before cropAsync starts, so it is visible while
							// the crop runs.
							progressDialog.showDialog(getSupportFragmentManager());

							fragment.cropImage(longSide, CropActivity.this);
						}
					}

				});
	}

}
