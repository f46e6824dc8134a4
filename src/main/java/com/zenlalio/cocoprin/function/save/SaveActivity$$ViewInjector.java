/*
 * Wires ten views of a SaveActivity to its click methods. inject looks up each view by integer id
 * in the source through the Finder and gives it a listener from the nested classes. On a click,
 * each listener forwards to one activity method. Eight of the listeners cast the clicked view to
 * Button before the call, using the finder they keep. The two folding listeners pass the View as
 * it is. reset has nothing to undo, since inject sets no field on the activity.
 */
package com.zenlalio.cocoprin.function.save;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class SaveActivity$$ViewInjector<T extends SaveActivity> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails when the source has no view with the given id, and the "method '...'"
   * string names the binding in that failure. Views bound before the failing lookup keep their
   * listeners, and later ones get none. No listener depends on another, so the order of these
   * calls only matters for how far a failing injection gets.
   */
  @Override
  public void inject(ButterKnife.Finder finder, T activity, Object source) {
    ((View) finder.findRequiredView(source, 2131427606, "method 'selectBookClicked'"))
        .setOnClickListener(new SelectBookClick(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427617, "method 'sendMailClicked'"))
        .setOnClickListener(new SendMailClick(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427618, "method 'sendLineClicked'"))
        .setOnClickListener(new SendLineClick(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427619, "method 'sendKakaoClicked'"))
        .setOnClickListener(new SendKakaoClick(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427620, "method 'switchFoldingFacebook'"))
        .setOnClickListener(new FacebookFoldingClick(this, activity));
    ((View) finder.findRequiredView(source, 2131427623, "method 'sendFacebookClicked'"))
        .setOnClickListener(new SendFacebookClick(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427624, "method 'switchFoldingTwitter'"))
        .setOnClickListener(new TwitterFoldingClick(this, activity));
    ((View) finder.findRequiredView(source, 2131427627, "method 'sendTwitterClicked'"))
        .setOnClickListener(new SendTwitterClick(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427607, "method 'stickToNoteClicked'"))
        .setOnClickListener(new StickToNoteClick(this, activity, finder));
    ((View) finder.findRequiredView(source, 2131427609, "method 'finishClicked'"))
        .setOnClickListener(new FinishClick(this, activity, finder));
  }

  /**
   * Empty because inject stores no view on the activity. The listeners stay on their views,
   * holding the activity and finder references given to them.
   */
  @Override
  public void reset(T activity) {}

  /**
   * One listener class per bound method. Each holds the activity to call and, where a cast is
   * needed, the finder that performs it.
   */
  static class SelectBookClick extends DebouncingOnClickListener {
    final SaveActivity$$ViewInjector injector;
    final SaveActivity activity;
    final ButterKnife.Finder finder;

    SelectBookClick(SaveActivity$$ViewInjector injector, SaveActivity activity, ButterKnife.Finder finder) {
      this.injector = injector;
      this.activity = activity;
      this.finder = finder;
    }

    /**
     * DebouncingOnClickListener calls doClick in place of onClick and drops taps that arrive while
     * a previous one is still being debounced, so a quick double tap reaches selectBookClicked
     * once.
     */
    @Override
    public void doClick(View view) {
      // castParam turns the View into the Button that selectBookClicked takes. The two zeros are
      // the argument position in doClick and the parameter position in selectBookClicked, and they
      // are reported in the error raised when the view is not a Button.
      activity.selectBookClicked((Button) finder.castParam(view, "doClick", 0, "selectBookClicked", 0));
    }
  }

  static class SendMailClick extends DebouncingOnClickListener {
    final SaveActivity$$ViewInjector injector;
    final SaveActivity activity;
    final ButterKnife.Finder finder;

    SendMailClick(SaveActivity$$ViewInjector injector, SaveActivity activity, ButterKnife.Finder finder) {
      this.injector = injector;
      this.activity = activity;
      this.finder = finder;
    }

    @Override
    public void doClick(View view) {
      // Same cast as in SelectBookClick, reported against sendMailClicked if the view has another
      // type.
      activity.sendMailClicked((Button) finder.castParam(view, "doClick", 0, "sendMailClicked", 0));
    }
  }

  static class SendLineClick extends DebouncingOnClickListener {
    final SaveActivity$$ViewInjector injector;
    final SaveActivity activity;
    final ButterKnife.Finder finder;

    SendLineClick(SaveActivity$$ViewInjector injector, SaveActivity activity, ButterKnife.Finder finder) {
      this.injector = injector;
      this.activity = activity;
      this.finder = finder;
    }

    @Override
    public void doClick(View view) {
      activity.sendLineClicked((Button) finder.castParam(view, "doClick", 0, "sendLineClicked", 0));
    }
  }

  static class SendKakaoClick extends DebouncingOnClickListener {
    final SaveActivity$$ViewInjector injector;
    final SaveActivity activity;
    final ButterKnife.Finder finder;

    SendKakaoClick(SaveActivity$$ViewInjector injector, SaveActivity activity, ButterKnife.Finder finder) {
      this.injector = injector;
      this.activity = activity;
      this.finder = finder;
    }

    @Override
    public void doClick(View view) {
      activity.sendKakaoClicked((Button) finder.castParam(view, "doClick", 0, "sendKakaoClicked", 0));
    }
  }

  /**
   * No finder is kept here, because switchFoldingFacebook takes a plain View. The clicked view is
   * forwarded without a cast, so this path cannot fail on the view's type.
   */
  static class FacebookFoldingClick extends DebouncingOnClickListener {
    final SaveActivity$$ViewInjector injector;
    final SaveActivity activity;

    FacebookFoldingClick(SaveActivity$$ViewInjector injector, SaveActivity activity) {
      this.injector = injector;
      this.activity = activity;
    }

    @Override
    public void doClick(View view) {
      activity.switchFoldingFacebook(view);
    }
  }

  static class SendFacebookClick extends DebouncingOnClickListener {
    final SaveActivity$$ViewInjector injector;
    final SaveActivity activity;
    final ButterKnife.Finder finder;

    SendFacebookClick(SaveActivity$$ViewInjector injector, SaveActivity activity, ButterKnife.Finder finder) {
      this.injector = injector;
      this.activity = activity;
      this.finder = finder;
    }

    @Override
    public void doClick(View view) {
      activity.sendFacebookClicked((Button) finder.castParam(view, "doClick", 0, "sendFacebookClicked", 0));
    }
  }

  /**
   * Like FacebookFoldingClick, this forwards the raw View to switchFoldingTwitter and so needs no
   * finder.
   */
  static class TwitterFoldingClick extends DebouncingOnClickListener {
    final SaveActivity$$ViewInjector injector;
    final SaveActivity activity;

    TwitterFoldingClick(SaveActivity$$ViewInjector injector, SaveActivity activity) {
      this.injector = injector;
      this.activity = activity;
    }

    @Override
    public void doClick(View view) {
      activity.switchFoldingTwitter(view);
    }
  }

  static class SendTwitterClick extends DebouncingOnClickListener {
    final SaveActivity$$ViewInjector injector;
    final SaveActivity activity;
    final ButterKnife.Finder finder;

    SendTwitterClick(SaveActivity$$ViewInjector injector, SaveActivity activity, ButterKnife.Finder finder) {
      this.injector = injector;
      this.activity = activity;
      this.finder = finder;
    }

    @Override
    public void doClick(View view) {
      activity.sendTwitterClicked((Button) finder.castParam(view, "doClick", 0, "sendTwitterClicked", 0));
    }
  }

  static class StickToNoteClick extends DebouncingOnClickListener {
    final SaveActivity$$ViewInjector injector;
    final SaveActivity activity;
    final ButterKnife.Finder finder;

    StickToNoteClick(SaveActivity$$ViewInjector injector, SaveActivity activity, ButterKnife.Finder finder) {
      this.injector = injector;
      this.activity = activity;
      this.finder = finder;
    }

    @Override
    public void doClick(View view) {
      // Same Button cast as the other senders, so a click on a view of another type fails here
      // rather than inside stickToNoteClicked.
      activity.stickToNoteClicked((Button) finder.castParam(view, "doClick", 0, "stickToNoteClicked", 0));
    }
  }

  static class FinishClick extends DebouncingOnClickListener {
    final SaveActivity$$ViewInjector injector;
    final SaveActivity activity;
    final ButterKnife.Finder finder;

    FinishClick(SaveActivity$$ViewInjector injector, SaveActivity activity, ButterKnife.Finder finder) {
      this.injector = injector;
      this.activity = activity;
      this.finder = finder;
    }

    @Override
    public void doClick(View view) {
      // The last listener follows the same cast-and-forward pattern, naming finishClicked in its
      // error.
      activity.finishClicked((Button) finder.castParam(view, "doClick", 0, "finishClicked", 0));
    }
  }
}
