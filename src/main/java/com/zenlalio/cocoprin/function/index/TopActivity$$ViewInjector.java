package com.zenlalio.cocoprin.function.index;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

/**
 * Binds seven optional click targets. Any id missing from the current layout is skipped, so this
 * one injector works for both layouts TopActivity inflates before calling inject. The ids
 * 2131427480 and 2131427666 both lead to takePriClicked.
 */
public class TopActivity$$ViewInjector<T extends TopActivity>
  implements Injector<T>
{
  @Override
  public void inject(Finder finder, T target, Object source)
  {
    
    View localView = (View)finder.findOptionalView(source, 2131427480, null);
    if (localView != null)
      localView.setOnClickListener(new TopActivity$$ViewInjector$1(this, target, finder));
   
    localView = (View)finder.findOptionalView(source, 2131427666, null);
    if (localView != null)
      localView.setOnClickListener(new TopActivity$$ViewInjector$2(this, target, finder));

    localView = (View)finder.findOptionalView(source, 2131427665, null);
    if (localView != null)
      localView.setOnClickListener(new TopActivity$$ViewInjector$3(this, target, finder));
    
    localView = (View)finder.findOptionalView(source, 2131427667, null);
    if (localView != null)
      localView.setOnClickListener(new TopActivity$$ViewInjector$4(this, target, finder));
   
    localView = (View)finder.findOptionalView(source, 2131427668, null);
    if (localView != null)
      localView.setOnClickListener(new TopActivity$$ViewInjector$5(this, target, finder));
    
    localView = (View)finder.findOptionalView(source, 2131427669, null);
    if (localView != null)
      localView.setOnClickListener(new TopActivity$$ViewInjector$6(this, target, finder));
    
    localView = (View)finder.findOptionalView(source, 2131427481, null);
    if (localView != null)
      localView.setOnClickListener(new TopActivity$$ViewInjector$7(this, target, finder));
  
  }

  /**
   * Nothing to undo, because only listeners are set and no fields are bound.
   */
  @Override
  public void reset(T target)
  {
  }
}
