/*
 * A singleton that shows one palette at a time over the whole activity window. It inflates the
 * layout for a PaletteType into a transparent full-window wrapper added to the decor view and
 * slides it up. A tap on the wrapper outside the palette slides it down, and the wrapper is
 * removed when that animation ends. The activity and wrapper are held weakly, and setActivity must
 * run before showPalette because the activity comes from activityRef.
 */
package com.zenlalio.cocoprin.function.paint.js_version;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.zenlalio.cocoprin.R;

import java.lang.ref.WeakReference;

public class JSPaintPaletteManager {
    /**
     * Each palette kind maps to its own layout and placement.
     */
    enum PaletteType {
        THEME, PEN, STAMP, CRCR, TYPEWRITER,
        ERASER, EFFECT;

        /**
         * Every constant has a case; the default branch only satisfies the compiler.
         */
        final int getLayoutId() {
            switch (this) {
                case THEME:
                    return R.layout.palette_theme;
                case PEN:
                    return R.layout.palette_pen;
                case STAMP:
                    return R.layout.palette_stamp;
                case CRCR:
                    return R.layout.palette_crayon;
                case TYPEWRITER:
                    return R.layout.palette_typewriter;
                case ERASER:
                    return R.layout.palette_eraser;
                case EFFECT:
                    return R.layout.palette_effect;
                default:
                    return 0;
            }
        }

        final android.widget.RelativeLayout.LayoutParams createLayoutParams() {
            // The eraser palette is only as wide as its content, and the others span the full
            // width; all are pinned to the bottom-right.
            int width = (this==ERASER ? RelativeLayout.LayoutParams.WRAP_CONTENT : RelativeLayout.LayoutParams.MATCH_PARENT);
            int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            return lp;
        }
    }

    /**
     * Weak, so the singleton does not keep a finished activity alive.
     */
    private WeakReference<Activity> activityRef = null;
    private static JSPaintPaletteManager instance = null;
    private JSPaintPaletteManager() { }

    /**
     * Created lazily on the first call and shared from then on.
     */
    public static JSPaintPaletteManager getInstance() {
        if (instance==null)
            instance = new JSPaintPaletteManager();
        return instance;
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        // A palette of an earlier activity went with its window.
        paletteRef = null;
    }

    WeakReference<View> paletteRef = null;
    /**
     * A non-null paletteRef blocks a new palette, including during the hide animation, until
     * onAnimationEnd, or setActivity for a new activity, sets it back to null.
     */
    public void showPalette(final PaletteType type) {
        if (paletteRef!=null)
            return;

        final Activity activity = activityRef.get();
        // Inflated without a parent; its layout params come from createLayoutParams when it is
        // added to the wrapper.
        final View palette = activity.getLayoutInflater().inflate(type.getLayoutId(), null, false);
        // The tag lets hidePalette find the palette inside the wrapper to animate it out.
        palette.setTag("palette");

        // The wrapper fills the window, so any tap outside the palette reaches the wrapper's click
        // listener.
        final RelativeLayout wrapper = new RelativeLayout(activity);
        wrapper.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams lp = type.createLayoutParams();
        wrapper.addView(palette, lp);

        ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
        ViewGroup.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added to the decor view so it covers the activity's content, action areas included.
        decorView.addView(wrapper, lp2);

        Animation animIn = AnimationUtils.loadAnimation(activity, R.anim.slide_from_bottom_to_top);
        palette.startAnimation(animIn);

        wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePalette();
            }
        });

        // Setting this blocks further showPalette calls until the hide animation ends.
        paletteRef = new WeakReference<View>(wrapper);

        // Connects the palette's controls to actions chosen by its type.
        JSPaintPaletteEventGlue eventGlue = new JSPaintPaletteEventGlue(palette, type);
        eventGlue.bind();
    }

    public void hidePalette() {
        if (paletteRef!=null && paletteRef.get()!=null) {
            final View wrapper = paletteRef.get();
            // An empty reference instead of null keeps showPalette blocked while the animation
            // runs, and makes a second hidePalette see get()==null and do nothing.
            paletteRef = new WeakReference<View>(null);

            final Activity activity = activityRef.get();

            final Animation animOut = AnimationUtils.loadAnimation(activity, R.anim.slide_from_top_to_bottom);
            animOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal waits until the slide-out finishes so that the animation stays
                    // visible; clearing paletteRef then allows the next palette.
                    ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
                    decorView.removeView(wrapper);
                    paletteRef = null;
                }
            });

            View palette = wrapper.findViewWithTag("palette");
            // Only the palette moves; the transparent wrapper stays in place until it is removed.
            palette.startAnimation(animOut);
        }
    }
}
