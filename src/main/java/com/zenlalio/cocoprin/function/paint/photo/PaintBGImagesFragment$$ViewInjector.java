/*
 * ButterKnife injector that binds the fragment's priFrameView and photoView fields to the
 * pri_frame_image and effected_photo_view views of its layout, and clears both fields on reset.
 */
package com.zenlalio.cocoprin.function.paint.photo;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.zenlalio.cocoprin.R;

public class PaintBGImagesFragment$$ViewInjector<T extends PaintBGImagesFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name when the id is absent from the inflated
    // layout.
    view = (View) finder.findRequiredView(source, R.id.pri_frame_image, "field 'priFrameView'");
    target.priFrameView = (ImageView) finder.castView(view, R.id.pri_frame_image, "field 'priFrameView'");
    view = (View) finder.findRequiredView(source, R.id.effected_photo_view, "field 'photoView'");
    target.photoView = (ImageView) finder.castView(view, R.id.effected_photo_view, "field 'photoView'");
  }

  @Override public void reset(T target) {
    target.priFrameView = null;
    target.photoView = null;
  }
}
