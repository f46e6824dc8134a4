package com.zenlalio.cocoprin.function.save;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Sends a tap to switchFoldingTwitter. That method takes a plain View, so no finder or cast is
 * needed.
 */
class SaveActivity$$ViewInjector$7 extends DebouncingOnClickListener {
  final SaveActivity$$ViewInjector injector;
  final SaveActivity activity;

  SaveActivity$$ViewInjector$7(SaveActivity$$ViewInjector injector, SaveActivity activity) {
    this.injector = injector;
    this.activity = activity;
  }

  @Override
  public void doClick(View view) {
    activity.switchFoldingTwitter(view);
  }
}
