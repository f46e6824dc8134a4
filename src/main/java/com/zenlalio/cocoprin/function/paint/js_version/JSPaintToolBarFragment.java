/*
 * Inflates the paint toolbar and turns each of its six buttons into a request to the shared
 * JSPaintPaletteManager singleton to show one palette type. The fragment keeps no state. Which
 * palette appears, and what it does, is decided entirely by the manager.
 */
package com.zenlalio.cocoprin.function.paint.js_version;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.js_version.JSPaintPaletteManager.PaletteType;

public class JSPaintToolBarFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves attaching the view to the fragment machinery, which adds the
		// returned view to the container itself.
		return inflater.inflate(R.layout.jspaint_fragment_paint_toolbar, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Listeners are bound here because the button ids exist only once the inflated view has
		// been handed back. Each listener only forwards its PaletteType.
		view.findViewById(R.id.button_theme).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JSPaintPaletteManager.getInstance().showPalette(PaletteType.THEME);

			}
		});
		view.findViewById(R.id.button_effect).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JSPaintPaletteManager.getInstance().showPalette(PaletteType.EFFECT);
			}
		});
		view.findViewById(R.id.button_pen).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JSPaintPaletteManager.getInstance().showPalette(PaletteType.PEN);
			}
		});
		view.findViewById(R.id.button_stamp).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JSPaintPaletteManager.getInstance().showPalette(PaletteType.STAMP);
			}
		});
		view.findViewById(R.id.button_crcr).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JSPaintPaletteManager.getInstance().showPalette(PaletteType.CRCR);
			}
		});
		view.findViewById(R.id.button_typewriter).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JSPaintPaletteManager.getInstance().showPalette(PaletteType.TYPEWRITER);
			}
		});
	}
}
