/*
 * Wires the click handlers of TopActivity's home screen: inject looks up each of seven optional
 * views in the given source and, for every one present, attaches a listener object that forwards
 * the click to the matching TopActivity method. Each listener holds the target and the Finder, and
 * at click time uses the Finder to cast the clicked view to Button before calling the target.
 * TopActivity calls inject after each setContentView, so which views receive listeners depends on
 * the layout loaded at that moment.
 */
package com.zenlalio.cocoprin.function.index;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;
import butterknife.internal.DebouncingOnClickListener;

public class TopActivity$$ViewInjector<T extends TopActivity>
  implements Injector<T>
{
  /**
   * Each lookup passes a null description, so a missing view yields null instead of an exception,
   * and the null check skips it; the layouts loaded by setupSignedInHome and setupAttentionFlow
   * can therefore hold different subsets of these ids.
   */
  @Override
  public void inject(Finder finder, T target, Object source)
  {
    
    View localView = (View)finder.findOptionalView(source, 2131427480, null);
    if (localView != null)
      localView.setOnClickListener(new TakePriClick(this, target, finder));
   
    // This second view gets SecondTakePriClick, which forwards to takePriClicked just as the first
    // does, so both views open the same screen.
    localView = (View)finder.findOptionalView(source, 2131427666, null);
    if (localView != null)
      localView.setOnClickListener(new SecondTakePriClick(this, target, finder));

    localView = (View)finder.findOptionalView(source, 2131427665, null);
    if (localView != null)
      localView.setOnClickListener(new BookClick(this, target, finder));
    
    localView = (View)finder.findOptionalView(source, 2131427667, null);
    if (localView != null)
      localView.setOnClickListener(new ShopClick(this, target, finder));
   
    localView = (View)finder.findOptionalView(source, 2131427668, null);
    if (localView != null)
      localView.setOnClickListener(new NewsClick(this, target, finder));
    
    localView = (View)finder.findOptionalView(source, 2131427669, null);
    if (localView != null)
      localView.setOnClickListener(new ConfigClick(this, target, finder));
    
    localView = (View)finder.findOptionalView(source, 2131427481, null);
    if (localView != null)
      localView.setOnClickListener(new SignInClick(this, target, finder));
  
  }

  /**
   * inject assigns no fields on the target, so there is nothing to clear here; the listeners stay
   * attached to their views.
   */
  @Override
  public void reset(T target)
  {
  }

  /**
   * Extending DebouncingOnClickListener means doClick runs in place of onClick, and a second tap
   * on any debounced view that lands before the re-enable posted by the first tap has run is
   * ignored.
   */
  static class TakePriClick extends DebouncingOnClickListener {
    final TopActivity$$ViewInjector injector;
    final TopActivity target;
    final Finder finder;

    TakePriClick(TopActivity$$ViewInjector injector, TopActivity target, Finder finder)
    {
      this.injector = injector;
      this.target = target;
      this.finder = finder;
    }

    /**
     * castParam casts the clicked view to Button for parameter 0 of takePriClicked; the method
     * names and indices only describe the call if the cast fails, so every view bound here must be
     * a Button.
     */
    @Override
    public void doClick(View view)
    {
      this.target.takePriClicked((Button)this.finder.castParam(view, "doClick", 0, "takePriClicked", 0));
    }
  }

  static class SecondTakePriClick extends DebouncingOnClickListener
  {
  	final TopActivity$$ViewInjector injector;
  	final TopActivity target;
  	final Finder finder;

  	SecondTakePriClick(TopActivity$$ViewInjector injector, TopActivity target, Finder finder)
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

  static class BookClick extends DebouncingOnClickListener
  {
  	final TopActivity$$ViewInjector injector;
  	final TopActivity target;
  	final Finder finder;

  	BookClick(TopActivity$$ViewInjector injector, TopActivity target, Finder finder)
  	{
  		this.injector = injector;
  		this.target = target;
  		this.finder = finder;
  	}

  	@Override
  	public void doClick(View view)
  	{
  		this.target.bookClicked((Button)this.finder.castParam(view, "doClick", 0, "bookClicked", 0));
  	}
  }

  static class ShopClick extends DebouncingOnClickListener
  {
  	final TopActivity$$ViewInjector injector;
  	final TopActivity target;
  	final Finder finder;

  	ShopClick(TopActivity$$ViewInjector injector, TopActivity target, Finder finder)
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

  static class NewsClick extends DebouncingOnClickListener
  {
  	final TopActivity$$ViewInjector injector;
  	final TopActivity target;
  	final Finder finder;

  	NewsClick(TopActivity$$ViewInjector injector, TopActivity target, Finder finder)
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

  static class ConfigClick extends DebouncingOnClickListener
  {
  	final TopActivity$$ViewInjector injector;
  	final TopActivity target;
  	final Finder finder;

  	ConfigClick(TopActivity$$ViewInjector injector, TopActivity target, Finder finder)
  	{
  		this.injector = injector;
  		this.target = target;
  		this.finder = finder;
  	}

  	@Override
  	public void doClick(View view)
  	{
  		this.target.configClicked((Button)this.finder.castParam(view, "doClick", 0, "configClicked", 0));
  	}
  }

  /**
   * Its target handler is the only one that does not check hideUpdateOverlay, so this view keeps
   * working while the update overlay is showing.
   */
  static class SignInClick extends DebouncingOnClickListener
  {
  	final TopActivity$$ViewInjector injector;
  	final TopActivity target;
  	final Finder finder;

  	SignInClick(TopActivity$$ViewInjector injector, TopActivity target, Finder finder)
  	{
  		this.injector = injector;
  		this.target = target;
  		this.finder = finder;
  	}

  	@Override
  	public void doClick(View view)
  	{
  		this.target.signInClicked((Button)this.finder.castParam(view, "doClick", 0, "signInClicked", 0));
  	}
  }
}
