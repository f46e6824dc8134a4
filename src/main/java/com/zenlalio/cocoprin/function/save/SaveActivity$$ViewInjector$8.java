package com.zenlalio.cocoprin.function.save;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Sends a tap to sendTwitterClicked. castParam checks that the view is a Button, and the
 * debouncing base class ignores rapid repeat taps.
 */
class SaveActivity$$ViewInjector$8 extends DebouncingOnClickListener {
  final SaveActivity$$ViewInjector injector;
  final SaveActivity activity;
  final ButterKnife.Finder finder;

  SaveActivity$$ViewInjector$8(SaveActivity$$ViewInjector injector, SaveActivity activity, ButterKnife.Finder finder) {
    this.injector = injector;
    this.activity = activity;
    this.finder = finder;
  }

  @Override
  public void doClick(View view) {
    activity.sendTwitterClicked((Button) finder.castParam(view, "doClick", 0, "sendTwitterClicked", 0));
  }
}
