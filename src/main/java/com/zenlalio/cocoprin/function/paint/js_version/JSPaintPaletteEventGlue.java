/*
 * Connects a palette view's controls to the paint tools. bind walks the view tree and makes this
 * the click listener of every descendant with a String tag. It also wires the typewriter done
 * button and the stamp reverse toggle when they are present. onClick reads the tag by palette
 * type: a colour or the typed text for the typewriter, a tone curve index for effects, and a
 * script for every other type. It then closes the palette.
 */
package com.zenlalio.cocoprin.function.paint.js_version;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.photo.PaintBGImagesFragment;

/**
 * Wires a palette's controls. Each choice carries its tool spec (or, in the effect palette, its tone
 * curve index; in the typewriter palette, its colour) as the view tag.
 */
class JSPaintPaletteEventGlue implements View.OnClickListener {

    private final View palette;
    private final JSPaintPaletteManager.PaletteType type;

    JSPaintPaletteEventGlue(View palette, JSPaintPaletteManager.PaletteType type) {
        this.palette = palette;
        this.type = type;
    }

    void bind() {
        bindChoices(palette);
        View done = palette.findViewById(R.id.palette_typewriter_done);
        if (done != null) {
            done.setOnClickListener(this);
            // Resets the text colours to white and black each time a typewriter palette is bound.
            JSPaintTextManager.getInstance().setColors(Color.WHITE, Color.BLACK);
        }
        View reverse = palette.findViewById(R.id.palette_stamp_reverse);
        if (reverse instanceof CompoundButton) {
            ((CompoundButton) reverse).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    ((JSPaintWebView) ((FragmentActivity) palette.getContext())
                            .findViewById(R.id.webView_paint_tools)).setCurrentStampReverse(isChecked);
                }
            });
        }
    }

    private void bindChoices(View v) {
        // The palette root itself is skipped even when it has a tag.
        if (v.getTag() instanceof String && v != palette) {
            v.setOnClickListener(this);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                bindChoices(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    @Override
    public void onClick(View v) {
        final String tag = (String) v.getTag();
        if (type == JSPaintPaletteManager.PaletteType.TYPEWRITER) {
            final JSPaintTextManager text = JSPaintTextManager.getInstance();
            if (v.getId() != R.id.palette_typewriter_done) {
                // A colour choice: the text is filled with it and outlined in white.
                text.setColors(Color.WHITE, Color.parseColor(tag));
                // Returns before hidePalette, so the palette stays open after a colour is picked.
                return;
            }
            // The seek bar starts at 12: progress 20 gives size 32 and a stroke width of 32 / 8 =
            // 4.0.
            final int size = ((SeekBar) palette.findViewById(R.id.palette_typewriter_size)).getProgress() + 12;
            text.setText(((EditText) palette.findViewById(R.id.palette_typewriter_text)).getText().toString());
            text.setTextSize(size);
            text.setWidth(size / 8f);
            text.install();
        } else if (type == JSPaintPaletteManager.PaletteType.EFFECT) {
            ((PaintBGImagesFragment) ((FragmentActivity) palette.getContext()).getSupportFragmentManager()
                    .findFragmentById(R.id.workspace_photo_image)).setFirstParam(Byte.parseByte(tag));
        } else {
            JSPaintSystemController.getInstance().runScript(tag);
        }
        // Reached by the done button and by effect and script choices.
        JSPaintPaletteManager.getInstance().hidePalette();
    }
}
