package com.zenlalio.cocoprin.function.save;

import android.view.View;

import butterknife.ButterKnife;

public class AfterSaveActivity$$ViewInjector<T extends com.zenlalio.cocoprin.function.save.AfterSaveActivity> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView throws, quoting the description string, if a view id is absent from the
   * layout.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131427417, "method 'goHomeClicked'");
    view.setOnClickListener(new AfterSaveActivity$$ViewInjector$1(this, target, finder));
    view = finder.findRequiredView(source, 2131427418, "method 'openNoteClicked'");
    view.setOnClickListener(new AfterSaveActivity$$ViewInjector$2(this, target, finder));
    view = finder.findRequiredView(source, 2131427416, "method 'buyAdfreeClicked'");
    view.setOnClickListener(new AfterSaveActivity$$ViewInjector$3(this, target, finder));
  }

  /**
   * Nothing to clear, since no view fields are kept on the target.
   */
  @Override public void reset(T target) {
  }
}
