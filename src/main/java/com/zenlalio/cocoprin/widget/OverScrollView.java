/*
 * Vertical scroll view that always allows overscroll, up to distances read from the maxOverScrollX
 * and maxOverScrollY XML attributes or set later through the setters.
 */
package com.zenlalio.cocoprin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.zenlalio.cocoprin.R;

public class OverScrollView extends ScrollView {

	private int maxOverScrollX = 0;
    private int maxOverScrollY = 0;

    public OverScrollView(Context context) {
        super(context);
        // Set in every constructor, so overscroll is allowed however the view is built.
        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    public OverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        readAttributes(context, attrs);
    }

    public OverScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.OverScrollView);
        // A missing attribute gives 0, which allows no movement past the edges.
        maxOverScrollX = ta.getInteger(R.styleable.OverScrollView_maxOverScrollX, 0);
        maxOverScrollY = ta.getInteger(R.styleable.OverScrollView_maxOverScrollY, 0);
        ta.recycle();
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Replaces the limits the framework passes with this view's fields and reports every call
        // as touch-driven; with maxOverScrollY at 50, content can be pulled 50 pixels past either
        // end.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                this.maxOverScrollX, this.maxOverScrollY, true );
    }

    public void setMaxOverScrollX(int maxOverScrollX) {
        this.maxOverScrollX = maxOverScrollX;
    }

    public void setMaxOverScrollY(int maxOverScrollY) {
        this.maxOverScrollY = maxOverScrollY;
    }
}
