/*
 * Wires two buttons of a SignUpActivity to its click handlers. Each required view is looked up,
 * given a debouncing click listener, and the clicked view is cast to Button and passed to
 * submitClicked or termsClicked. reset is empty, so the listeners stay attached after it is
 * called.
 */
package com.zenlalio.cocoprin.function.account;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class SignUpActivity$$ViewInjector<T extends com.zenlalio.cocoprin.function.account.SignUpActivity> implements ButterKnife.Injector<T> {
  @Override
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an exception naming the bound method if the layout lacks this
    // view, so a missing button shows up when the activity is injected rather than on first click.
    view = (View) finder.findRequiredView(source, 2131427632, "method 'submitClicked'");
    ((View) view).setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.submitClicked(
            (android.widget.Button) finder.castParam(p0, "doClick", 0, "submitClicked", 0)
          );
        }
      });
    view = (View) finder.findRequiredView(source, 2131427636, "method 'termsClicked'");
    ((View) view).setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.termsClicked(
            (android.widget.Button) finder.castParam(p0, "doClick", 0, "termsClicked", 0)
          );
        }
      });
  }

  @Override
  public void reset(T target) {
  }
}
