package com.zenlalio.cocoprin.develop;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife.Finder;
import butterknife.internal.DebouncingOnClickListener;

/**
 * The debouncing base class drops clicks that arrive in quick succession, so one tap opens one
 * dialog.
 */
class DevelopersActivity$$ViewInjector$1 extends DebouncingOnClickListener {
	final DevelopersActivity$$ViewInjector injector;
	final DevelopersActivity activity;
	final Finder finder;

	DevelopersActivity$$ViewInjector$1(DevelopersActivity$$ViewInjector injector,
			DevelopersActivity activity, Finder finder) {
		this.injector = injector;
		this.activity = activity;
		this.finder = finder;
	}
	
	@Override
	public void doClick(View view) {
		// The view is cast to Button, the parameter type of deactivateClicked.
		activity.deactivateClicked(
				(Button) finder.castParam(view, "doClick", 0, "deactivateClicked", 0));
	}
}
