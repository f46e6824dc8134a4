package com.zenlalio.cocoprin.function.save;

import android.view.View;

import butterknife.ButterKnife;

/**
 * Binds click listeners for SaveActivity; ButterKnife.inject in onCreate calls this once the
 * content view has been set.
 */
public class SaveActivity$$ViewInjector<T extends SaveActivity> implements ButterKnife.Injector<T> {
  /**
   * Each numeric id must match the resource id of the view it binds. findRequiredView fails when
   * the layout lacks that view, and the quoted text names the method for the error.
   */
  @Override
  public void inject(ButterKnife.Finder finder, T activity, Object source) {
    ((View) finder.findRequiredView(source, 2131427606, "method 'selectBookClicked'"))
        .setOnClickListener(new SaveActivity$$ViewInjector$1(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427617, "method 'sendMailClicked'"))
        .setOnClickListener(new SaveActivity$$ViewInjector$2(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427618, "method 'sendLineClicked'"))
        .setOnClickListener(new SaveActivity$$ViewInjector$3(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427619, "method 'sendKakaoClicked'"))
        .setOnClickListener(new SaveActivity$$ViewInjector$4(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427620, "method 'switchFoldingFacebook'"))
        .setOnClickListener(new SaveActivity$$ViewInjector$5(this, activity));
    ((View) finder.findRequiredView(source, 2131427623, "method 'sendFacebookClicked'"))
        .setOnClickListener(new SaveActivity$$ViewInjector$6(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427624, "method 'switchFoldingTwitter'"))
        .setOnClickListener(new SaveActivity$$ViewInjector$7(this, activity));
    ((View) finder.findRequiredView(source, 2131427627, "method 'sendTwitterClicked'"))
        .setOnClickListener(new SaveActivity$$ViewInjector$8(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427607, "method 'stickToNoteClicked'"))
        .setOnClickListener(new SaveActivity$$ViewInjector$9(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427609, "method 'finishClicked'"))
        .setOnClickListener(new SaveActivity$$ViewInjector$10(this, activity, finder));
  }

  /**
   * Empty because only listeners are set and no fields are injected, so there is nothing to clear.
   */
  @Override
  public void reset(T activity) {}
}
