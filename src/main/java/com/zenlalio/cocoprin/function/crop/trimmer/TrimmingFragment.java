/*
 * Fragment that pairs a TrimmingImage showing the picture with a PickerView frame above it. The
 * host calls setRatio and setImageUri, and each applies its value at once and again from a
 * global-layout listener, since the views may not have a size yet. When the image reports a
 * decoded sample, the ratio is re-applied and the image's layout size is copied onto a placeholder
 * view. The ratio and the Uri survive recreation through the saved state, and cropImage passes the
 * picker's current Area to the image for an asynchronous crop.
 */
package com.zenlalio.cocoprin.function.crop.trimmer;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zenlalio.cocoprin.R;

public class TrimmingFragment extends Fragment {

	/**
	 * Defaults to 1:1 in onCreate and is replaced only by a valid two-element array.
	 */
	int[] ratio;
	PickerView picker;
	TrimmingImage image;

	private Uri imageUri;

	// copies the layout size of the second view onto the first
	void copyLayoutSize(View target, View source) {
		target.getLayoutParams().width = source.getLayoutParams().width;
		target.getLayoutParams().height = source.getLayoutParams().height;
	}

	public void cropImage(int expectedLongSideLength,
			TrimmingImage.OnCropCompletedListener listener) {
		Area area = this.picker.getArea();
		this.image.cropAsync(area, expectedLongSideLength, listener);
	}

	public void setImageUri(final Uri uri) {
		// A null Uri is ignored and the stored Uri stays.
		if (uri != null) {
			this.imageUri = uri;
			this.image.setImage(uri);
			ViewTreeObserver observer = this.image.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					image.setImage(uri);
				}
			});
		}
	}

	public void setRatio(final int[] ratio) {
		// Anything other than a two-element array is ignored, leaving the stored ratio in place.
		if (ratio != null && ratio.length == 2) {
			this.ratio = ratio;
			this.picker.setRectangleRatio(ratio);

			// setRectangleRatio returns early while the picker has no size, so this listener
			// repeats it on layout passes.
			ViewTreeObserver observer = this.picker.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					picker.setRectangleRatio(ratio);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			this.ratio = savedInstanceState.getIntArray("ratio");
			this.imageUri = savedInstanceState.getParcelable("uri");
		}

		// Reached on first creation, or when the saved state held no ratio.
		if (this.ratio == null) {
			this.ratio = new int[] { 1, 1 };
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.trimming_fragment, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntArray("ratio", this.ratio);
		outState.putParcelable("uri", this.imageUri);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.picker = (PickerView) getView()
				.findViewById(R.id.picker_trimming);
		this.image = (TrimmingImage) view.findViewById(R.id.image_trimming);
		this.image
				.setOnDecodeSampleImageCompletedListener(new TrimmingImage.OnDecodeSampleImageCompletedListener() {

					@Override
					public void onDecodeSampleImageCompleted(Uri imageUri) {
						// Re-applies the stored ratio, which is 1:1 unless setRatio received a
						// valid array.
						TrimmingFragment.this.setRatio(ratio);

						View placeholder = view
								.findViewById(R.id.view_invisable_invader);
						TrimmingFragment.this.copyLayoutSize(placeholder, image);
					}
				});
		// On recreation this restores the saved Uri; on first creation the field is null and the
		// call does nothing.
		this.setImageUri(this.imageUri);
	}
}
