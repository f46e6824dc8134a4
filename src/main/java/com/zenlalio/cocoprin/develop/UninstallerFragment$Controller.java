package com.zenlalio.cocoprin.develop;

import java.lang.ref.WeakReference;

/**
 * The installer screen holds this to refresh the uninstall list.
 */
public class UninstallerFragment$Controller
{
	private final WeakReference<UninstallerFragment> fragmentRef;
	final UninstallerFragment fragment;

	UninstallerFragment$Controller(UninstallerFragment fragment, UninstallerFragment target)
	{
		this.fragment = fragment;
		fragmentRef = new WeakReference<UninstallerFragment>(target);
	}
	
	public boolean refresh()
	{
		// Returns false once the weak reference has been cleared, instead of refreshing.
		UninstallerFragment f = (UninstallerFragment)fragmentRef.get();
		if (f == null)
			return false;
		f.refreshList();
		return true;
	}
}
