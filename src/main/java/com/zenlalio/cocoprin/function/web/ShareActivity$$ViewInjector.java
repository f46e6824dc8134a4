/*
 * Binds the activity's click handlers when Butter Knife injects it. Each of the seven views is
 * looked up in source with findRequiredView, and each gets a debouncing listener that forwards the
 * click to the matching method on target. The five send handlers receive the clicked view cast to
 * Button through castParam. The two fold toggles receive the raw View.
 */
package com.zenlalio.cocoprin.function.web;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class ShareActivity$$ViewInjector<T extends ShareActivity> implements ButterKnife.Injector<T> {
	@Override
	public void inject(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		// The description string is what Butter Knife reports when the view is missing, so a
		// layout without this id fails at injection time rather than on the first click.
		view = finder.findRequiredView(source, 2131427617, "method 'sendMailClicked'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(
					View v) {
				target.sendMailClicked((Button) finder.castParam(v, "doClick", 0, "sendMailClicked", 0));
			}
		});
		view = finder.findRequiredView(source, 2131427618, "method 'sendLineClicked'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(
					View v) {
				target.sendLineClicked((Button) finder.castParam(v, "doClick", 0, "sendLineClicked", 0));
			}
		});
		view = finder.findRequiredView(source, 2131427619, "method 'sendKakaoClicked'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(
					View v) {
				target.sendKakaoClicked((Button) finder.castParam(v, "doClick", 0, "sendKakaoClicked", 0));
			}
		});
		view = finder.findRequiredView(source, 2131427620, "method 'switchFoldingFacebook'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(
					View v) {
				// The fold toggles are declared with a plain View parameter, so no cast is done
				// here.
				target.switchFoldingFacebook(v);
			}
		});
		view = finder.findRequiredView(source, 2131427623, "method 'sendFacebookClicked'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(
					View v) {
				target.sendFacebookClicked((Button) finder.castParam(v, "doClick", 0, "sendFacebookClicked", 0));
			}
		});
		view = finder.findRequiredView(source, 2131427624, "method 'switchFoldingTwitter'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(
					View v) {
				target.switchFoldingTwitter(v);
			}
		});
		view = finder.findRequiredView(source, 2131427627, "method 'sendTwitterClicked'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(
					View v) {
				target.sendTwitterClicked((Button) finder.castParam(v, "doClick", 0, "sendTwitterClicked", 0));
			}
		});
	}

	/**
	 * Nothing needs undoing: the listeners are attached to the views and no view references are
	 * stored on target.
	 */
	@Override
	public void reset(T target) {
	}
}
