package com.zenlalio.cocoprin.function.index;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife.Finder;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Debounced click handler. It forwards the tapped view, cast to Button, to newsClicked on the
 * target activity.
 */
class TopActivity$$ViewInjector$5 extends DebouncingOnClickListener
{
	final TopActivity$$ViewInjector injector;
	final TopActivity target;
	final Finder finder;

	TopActivity$$ViewInjector$5(TopActivity$$ViewInjector injector, TopActivity target, Finder finder)
	{
		this.injector = injector;
		this.target = target;
		this.finder = finder;
	}

	@Override
	public void doClick(View view)
	{
		this.target.newsClicked((Button)this.finder.castParam(view, "doClick", 0, "newsClicked", 0));
	}
}
