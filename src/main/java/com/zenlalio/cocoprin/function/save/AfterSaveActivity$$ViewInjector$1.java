package com.zenlalio.cocoprin.function.save;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Forwards a debounced click to goHomeClicked. castParam casts the clicked view to Button, so a
 * bound non-Button view fails here.
 */
class AfterSaveActivity$$ViewInjector$1 extends DebouncingOnClickListener {
  final AfterSaveActivity$$ViewInjector viewInjector;
  final AfterSaveActivity activity;
  final ButterKnife.Finder finder;

  AfterSaveActivity$$ViewInjector$1(AfterSaveActivity$$ViewInjector injector, AfterSaveActivity activity, ButterKnife.Finder finder) {
    viewInjector = injector;
    this.activity = activity;
    this.finder = finder;
  }

  @Override public void doClick(
    View view
  ) {
    activity.goHomeClicked(
      (Button) finder.castParam(view, "doClick", 0, "goHomeClicked", 0)
    );
  }
}
