/*
 * Wires click handling for six buttons of a TakePriActivity layout. Each view is looked up by
 * resource id through the Butter Knife finder. Each gets a debouncing click listener that casts
 * the clicked view to Button and passes it to the target. Five of them forward to onButtonClicked,
 * which tells them apart by id, and one forwards to showTutorial.
 */
package com.zenlalio.cocoprin.function.take;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

// Generated code from Butter Knife. Do not modify!
public class TakePriActivity$$ViewInjector<T extends TakePriActivity> implements ButterKnife.Injector<T> {
  /**
   * Runs once per injection and reuses one view local for every lookup. findRequiredView fails at
   * once when no view has the id, so the layout must contain all six buttons.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // R.id.button_switch_camera
    view = (View) finder.findRequiredView(source, 2131427658, "method 'onButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        // castParam casts the clicked view to Button for the handler's first parameter, so a view
        // of another type fails here rather than inside the handler.
        target.onButtonClicked((Button) finder.castParam(p0, "doClick", 0, "onButtonClicked", 0));
      }
    });
    // R.id.button_continue_countdown
    view = (View) finder.findRequiredView(source, 2131427659, "method 'onButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onButtonClicked((Button) finder.castParam(p0, "doClick", 0, "onButtonClicked", 0));
      }
    });
    // R.id.button_show_frame_pallete
    view = (View) finder.findRequiredView(source, 2131427646, "method 'onButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onButtonClicked((Button) finder.castParam(p0, "doClick", 0, "onButtonClicked", 0));
      }
    });
    // R.id.button_shutter_release
    view = (View) finder.findRequiredView(source, 2131427647, "method 'onButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onButtonClicked((Button) finder.castParam(p0, "doClick", 0, "onButtonClicked", 0));
      }
    });
    // R.id.button_pick_external
    view = (View) finder.findRequiredView(source, 2131427645, "method 'onButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onButtonClicked((Button) finder.castParam(p0, "doClick", 0, "onButtonClicked", 0));
      }
    });
    // R.id.button_show_how_to_take_birthday_print
    view = (View) finder.findRequiredView(source, 2131427657, "method 'showTutorial'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.showTutorial((Button) finder.castParam(p0, "doClick", 0, "showTutorial", 0));
      }
    });
  }

  /**
   * Empty, so nothing is unbound and the listeners keep their reference to target for as long as
   * the views live.
   */
  @Override public void reset(T target) {
  }
}
