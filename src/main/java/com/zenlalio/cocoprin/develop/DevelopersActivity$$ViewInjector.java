/*
 * Binds the deactivate button of the developers screen to DevelopersActivity.deactivateClicked,
 * passing the clicked view as a Button.
 */
package com.zenlalio.cocoprin.develop;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;
import butterknife.internal.DebouncingOnClickListener;

import com.zenlalio.cocoprin.R;

public class DevelopersActivity$$ViewInjector<T extends DevelopersActivity>
		implements Injector<T> {

	@Override
	public void inject(Finder finder, T activity, Object source) {
		// findRequiredView fails with the given description if the layout lacks this id, so a
		// binding error surfaces at inject time rather than on the first click.
		View r = (View) finder.findRequiredView(source, R.id.developers_deactivate_button, "method 'deactivateClicked'");
		r.setOnClickListener(new DeactivateClick(this, activity, finder));
	}

	@Override
	public void reset(T target) {}

	static class DeactivateClick extends DebouncingOnClickListener {
		final DevelopersActivity$$ViewInjector injector;
		final DevelopersActivity activity;
		final Finder finder;

		DeactivateClick(DevelopersActivity$$ViewInjector injector,
				DevelopersActivity activity, Finder finder) {
			this.injector = injector;
			this.activity = activity;
			this.finder = finder;
		}
		
		@Override
		public void doClick(View view) {
			// castParam checks the view against the Button parameter of deactivateClicked before
			// making the call.
			activity.deactivateClicked(
					(Button) finder.castParam(view, "doClick", 0, "deactivateClicked", 0));
		}
	}
}
