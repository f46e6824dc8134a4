/*
 * A bottom toolbar fragment whose buttons drive the singletons. "New" opens a confirmation dialog
 * and clears the canvas through JSPaintSystemController only once that dialog is confirmed. Undo
 * and redo go straight to the controller, and erase asks JSPaintPaletteManager to slide in the
 * eraser palette.
 */
package com.zenlalio.cocoprin.function.paint.js_version;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.DialogFragmentListener;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;

public class JSPaintBottomBarFragment extends Fragment implements DialogFragmentListener {
    @Override
    public void onDialogResult(int requestCode, int result) {
        // Only request 0 with result 2, the confirmed clear, does anything; other codes and
        // results are ignored.
        if (result==2) {
            switch (requestCode) {
                case 0:
                    JSPaintSystemController.getInstance().clearCanvas();
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_js_paint_bottom_bar, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.button_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 routes the answer back to this fragment's onDialogResult.
                MyDialogFragment f = MyDialogFragment.newInstance(true)
                        .setMessage(R.string.sure_clear)
                        .setListener(0, JSPaintBottomBarFragment.this);
                f.showDialog(getFragmentManager());
            }
        });

        view.findViewById(R.id.button_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No confirmation here; the step is forwarded to the web view at once.
                JSPaintSystemController.getInstance().undo();
            }
        });

        view.findViewById(R.id.button_redo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSPaintSystemController.getInstance().redo();
            }
        });

        view.findViewById(R.id.button_erase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showPalette does nothing while another palette is still showing or hiding.
                JSPaintPaletteManager.getInstance().showPalette(JSPaintPaletteManager.PaletteType.ERASER);
            }
        });
    }
}
