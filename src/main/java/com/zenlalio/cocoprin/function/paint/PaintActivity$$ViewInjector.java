/*
 * Binds PaintActivity's views and button handlers for ButterKnife. inject looks up each required
 * view in source through finder and stores the drawing view and root layout in the target's
 * fields. It also gives twelve buttons a debouncing click listener that casts the clicked view to
 * Button and forwards it to the matching handler method on target. reset nulls only the two fields
 * and leaves the listeners set by inject on their views.
 */
package com.zenlalio.cocoprin.function.paint;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;
import butterknife.internal.DebouncingOnClickListener;

import com.zenlalio.cocoprin.R;

public class PaintActivity$$ViewInjector<T extends PaintActivity> implements Injector<T> {
  /**
   * Runs once per bind. findRequiredView fails with the given description when an id is absent
   * from source, so every id used here must exist in the inflated layout.
   */
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.drawingView, "field 'drawingView'");
    // castView narrows the found view to the field's declared type, and uses the id and
    // description in its error when the view is of another type.
    target.drawingView = (DrawingView) finder.castView(view, R.id.drawingView, "field 'drawingView'");
    view = (View) finder.findRequiredView(source, R.id.rootLayout, "field 'rootLayout'");
    target.rootLayout = (RelativeLayout) finder.castView(view, R.id.rootLayout, "field 'rootLayout'");
    // The same local is reused for every lookup, since each button is needed only long enough to
    // attach its listener.
    view = (View) finder.findRequiredView(source, R.id.btn_save, "method 'saveClicked'");
    // DebouncingOnClickListener forwards to doClick but drops clicks that arrive too soon after
    // the previous one, so a fast double tap does not run saveClicked twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          // castParam turns the clicked view into the Button parameter the handler declares. The
          // strings name the listener method, the argument positions and the handler, for use in
          // error messages.
          target.saveClicked(
            (Button) finder.castParam(p0, "doClick", 0, "saveClicked", 0)
          );
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btn_tutorial, "method 'showTutorialClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.showTutorialClicked(
            (Button) finder.castParam(p0, "doClick", 0, "showTutorialClicked", 0)
          );
        }
      });
    view = (View) finder.findRequiredView(source, R.id.themes_0, "method 'themeClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.themeClicked(
            (Button) finder.castParam(p0, "doClick", 0, "themeClicked", 0)
          );
        }
      });
    view = (View) finder.findRequiredView(source, R.id.layer_0, "method 'stylingClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.stylingClicked(
            (Button) finder.castParam(p0, "doClick", 0, "stylingClicked", 0)
          );
        }
      });
    view = (View) finder.findRequiredView(source, R.id.pen_0, "method 'penClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.penClicked(
            (Button) finder.castParam(p0, "doClick", 0, "penClicked", 0)
          );
        }
      });
    view = (View) finder.findRequiredView(source, R.id.stamp_0, "method 'stampClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.stampClicked(
            (Button) finder.castParam(p0, "doClick", 0, "stampClicked", 0)
          );
        }
      });
    view = (View) finder.findRequiredView(source, R.id.crcr_0, "method 'crcrClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.crcrClicked(
            (Button) finder.castParam(p0, "doClick", 0, "crcrClicked", 0)
          );
        }
      });
    view = (View) finder.findRequiredView(source, R.id.typewriter_0, "method 'typewriterClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.typewriterClicked(
            (Button) finder.castParam(p0, "doClick", 0, "typewriterClicked", 0)
          );
        }
      });
    view = (View) finder.findRequiredView(source, R.id.eraser_0, "method 'eraserClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.eraserClicked(
            (Button) finder.castParam(p0, "doClick", 0, "eraserClicked", 0)
          );
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btn_undo, "method 'undoClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.undoClicked(
            (Button) finder.castParam(p0, "doClick", 0, "undoClicked", 0)
          );
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btn_redo, "method 'redoClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.redoClicked(
            (Button) finder.castParam(p0, "doClick", 0, "redoClicked", 0)
          );
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btn_all_clear, "method 'clearClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.clearClicked(
            (Button) finder.castParam(p0, "doClick", 0, "clearClicked", 0)
          );
        }
      });
  }

  /**
   * Clearing the two fields on unbind stops the target from referencing its views; the click
   * listeners stay attached to the views.
   */
  @Override public void reset(T target) {
    target.drawingView = null;
    target.rootLayout = null;
  }
}
