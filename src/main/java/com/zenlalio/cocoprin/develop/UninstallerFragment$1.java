package com.zenlalio.cocoprin.develop;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.item_pack.theme.Contents;
import com.zenlalio.cocoprin.util.BackWorker;

class UninstallerFragment$1 implements BackWorker.Work {
	final UninstallerFragment fragment;
	final Contents contents;
	final View itemView;
	
	UninstallerFragment$1(UninstallerFragment fragment, Contents itemPack,
			View itemGroup) {
		this.fragment = fragment;
		this.contents = itemPack;
		this.itemView = itemGroup;
	}
	
	/**
	 * Runs through compute, and the result is delivered to onResult.
	 */
	public Bitmap loadBitmap() {
		return contents.getIcon();
	}
	
	public void showBitmap(Bitmap result) {
		// A null result fails the instanceof test, so the row keeps its existing icon.
		if (result instanceof Bitmap) {
			ImageView iv = (ImageView) itemView.findViewById(R.id.icon);
			iv.setImageBitmap(result);
		}
	}
	
	@Override
	public void onResult(Object result) {
		showBitmap((Bitmap) result);
	}
	
	@Override
	public Object compute() {
		return loadBitmap();
	}
}
