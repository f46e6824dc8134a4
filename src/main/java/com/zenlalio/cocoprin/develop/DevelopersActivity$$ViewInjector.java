package com.zenlalio.cocoprin.develop;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.zenlalio.cocoprin.R;

public class DevelopersActivity$$ViewInjector<T extends DevelopersActivity>
		implements Injector<T> {

	@Override
	public void inject(Finder finder, T activity, Object source) {
		// findRequiredView fails if the layout lacks this button, rather than leaving the click
		// unbound.
		View r = (View) finder.findRequiredView(source, R.id.developers_deactivate_button, "method 'deactivateClicked'");
		r.setOnClickListener(new DevelopersActivity$$ViewInjector$1(this, activity, finder));
	}

	/**
	 * Nothing to reset, since no view fields are kept.
	 */
	@Override
	public void reset(T target) {}
}
