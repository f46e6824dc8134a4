/*
 * Binds ConfigActivity's views for ButterKnife. inject puts the flipper and the web view into the
 * target's fields. It also attaches debounced click listeners that call five handler methods with
 * the clicked view cast to Button. reset clears the two fields. The fields and handlers are used
 * directly, so they must stay visible from this package.
 */
package com.zenlalio.cocoprin.function.config;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zenlalio.cocoprin.R;

/**
 * Binds the flipper and the web view, and the five menu buttons to their handlers.
 */
public class ConfigActivity$$ViewInjector<T extends ConfigActivity> implements ButterKnife.Injector<T> {
  @Override
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is missing from the layout,
    // so every id here must exist.
    view = (View) finder.findRequiredView(source, R.id.flipper, "field 'rootView'");
    target.rootView = (com.zenlalio.cocoprin.widget.BetterViewFlipper) finder.castView(view, R.id.flipper, "field 'rootView'");
    view = (View) finder.findRequiredView(source, R.id.web_view, "field 'webView'");
    target.webView = (android.webkit.WebView) finder.castView(view, R.id.web_view, "field 'webView'");
    view = (View) finder.findRequiredView(source, R.id.btn_sync, "method 'syncClicked'");
    // DebouncingOnClickListener drops repeated clicks that arrive before the main thread has run
    // again, so a double tap calls the handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.syncClicked((android.widget.Button) finder.castParam(p0, "doClick", 0, "syncClicked", 0));
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btn_about_us, "method 'aboutClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.aboutClicked((android.widget.Button) finder.castParam(p0, "doClick", 0, "aboutClicked", 0));
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btn_terms, "method 'termsClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.termsClicked((android.widget.Button) finder.castParam(p0, "doClick", 0, "termsClicked", 0));
        }
      });
    // The id btn_stupid is bound to specificTradeClicked.
    view = (View) finder.findRequiredView(source, R.id.btn_stupid, "method 'specificTradeClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.specificTradeClicked((android.widget.Button) finder.castParam(p0, "doClick", 0, "specificTradeClicked", 0));
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btn_credit, "method 'creditClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.creditClicked((android.widget.Button) finder.castParam(p0, "doClick", 0, "creditClicked", 0));
        }
      });
  }

  @Override
  public void reset(T target) {
    // Only the fields are cleared; the click listeners stay on the views.
    target.rootView = null;
    target.webView = null;
  }
}
