/*
 * Binds three buttons on an AfterSaveActivity to its goHomeClicked, openNoteClicked and
 * buyAdfreeClicked handlers when ButterKnife injects the activity. inject looks up each view by id
 * through the Finder and attaches a listener that holds the target and the finder. Each listener
 * extends DebouncingOnClickListener, so its logic lives in doClick rather than onClick. doClick
 * casts the clicked view to Button through finder.castParam and then forwards to the handler.
 * reset is empty because no view fields are kept on the target.
 */
package com.zenlalio.cocoprin.function.save;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class AfterSaveActivity$$ViewInjector<T extends com.zenlalio.cocoprin.function.save.AfterSaveActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws instead of returning null when the id is missing from the source,
    // and the quoted text names the binding in that error.
    view = finder.findRequiredView(source, 2131427417, "method 'goHomeClicked'");
    view.setOnClickListener(new GoHomeClick(this, target, finder));
    view = finder.findRequiredView(source, 2131427418, "method 'openNoteClicked'");
    view.setOnClickListener(new OpenNoteClick(this, target, finder));
    view = finder.findRequiredView(source, 2131427416, "method 'buyAdfreeClicked'");
    view.setOnClickListener(new BuyAdfreeClick(this, target, finder));
  }

  @Override public void reset(T target) {
  }

  /**
   * The listener keeps the activity and finder so the click can be forwarded long after inject
   * returns; OpenNoteClick and BuyAdfreeClick follow the same shape for their own handlers.
   */
  static class GoHomeClick extends DebouncingOnClickListener {
    final AfterSaveActivity$$ViewInjector viewInjector;
    final AfterSaveActivity activity;
    final ButterKnife.Finder finder;

    GoHomeClick(AfterSaveActivity$$ViewInjector injector, AfterSaveActivity activity, ButterKnife.Finder finder) {
      viewInjector = injector;
      this.activity = activity;
      this.finder = finder;
    }

    @Override public void doClick(
      View view
    ) {
      // The castParam arguments name the listener method, its parameter index and the target
      // method with its parameter index, which are used in the error if the view is not a Button.
      activity.goHomeClicked(
        (Button) finder.castParam(view, "doClick", 0, "goHomeClicked", 0)
      );
    }
  }

  static class OpenNoteClick extends DebouncingOnClickListener {
    final AfterSaveActivity$$ViewInjector viewInjector;
    final AfterSaveActivity activity;
    final ButterKnife.Finder finder;

    OpenNoteClick(AfterSaveActivity$$ViewInjector injector, AfterSaveActivity activity, ButterKnife.Finder finder) {
      viewInjector = injector;
      this.activity = activity;
      this.finder = finder;
    }

    @Override public void doClick(
      View view
    ) {
      activity.openNoteClicked(
        (Button) finder.castParam(view, "doClick", 0, "openNoteClicked", 0)
      );
    }
  }

  static class BuyAdfreeClick extends DebouncingOnClickListener {
    final AfterSaveActivity$$ViewInjector viewInjector;
    final AfterSaveActivity activity;
    final ButterKnife.Finder finder;

    BuyAdfreeClick(AfterSaveActivity$$ViewInjector injector, AfterSaveActivity activity, ButterKnife.Finder finder) {
      viewInjector = injector;
      this.activity = activity;
      this.finder = finder;
    }

    @Override public void doClick(
      View view
    ) {
      activity.buyAdfreeClicked(
        (Button) finder.castParam(view, "doClick", 0, "buyAdfreeClicked", 0)
      );
    }
  }
}
