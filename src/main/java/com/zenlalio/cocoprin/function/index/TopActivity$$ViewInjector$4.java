package com.zenlalio.cocoprin.function.index;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife.Finder;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Debounced click handler. It forwards the tapped view, cast to Button, to shopClicked on the
 * target activity.
 */
class TopActivity$$ViewInjector$4 extends DebouncingOnClickListener
{
	final TopActivity$$ViewInjector injector;
	final TopActivity target;
	final Finder finder;

	TopActivity$$ViewInjector$4(TopActivity$$ViewInjector injector, TopActivity target, Finder finder)
	{
		this.injector = injector;
		this.target = target;
		this.finder = finder;
	}

	@Override
	public void doClick(View view)
	{
		this.target.shopClicked((Button)this.finder.castParam(view, "doClick", 0, "shopClicked", 0));
	}
}
