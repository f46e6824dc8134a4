package com.zenlalio.cocoprin.function.index;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife.Finder;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Debounced click handler. A second view also forwards here, to takePriClicked, with the tapped
 * view cast to Button.
 */
class TopActivity$$ViewInjector$2 extends DebouncingOnClickListener
{
	final TopActivity$$ViewInjector injector;
	final TopActivity target;
	final Finder finder;

	TopActivity$$ViewInjector$2(TopActivity$$ViewInjector injector, TopActivity target, Finder finder)
	{
		this.injector = injector;
		this.target = target;
		this.finder = finder;
	}

	@Override
	public void doClick(View view)
	{
		this.target.takePriClicked((Button)this.finder.castParam(view, "doClick", 0, "takePriClicked", 0));
	}
}
