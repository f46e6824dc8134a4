/*
 * Horizontal scroller that hides its scrollbar and instead paints a left or right arrow bitmap
 * over the content when more than a threshold of pixels is hidden on that side. Arrow drawables
 * and the threshold come from XML attributes when given, and from defaults otherwise. The
 * constructors read these before loadArrows decodes the bitmaps, and draw places the arrows again
 * on every frame from the current scroll offset.
 */
package com.zenlalio.cocoprin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.zenlalio.cocoprin.R;

public class ArrowNaviHorizontalScrollView extends HorizontalScrollView {


    private int arrowThreshold = 40;

    private Bitmap leftArrow;
    private Bitmap rightArrow;

    private int leftArrowRes = R.drawable.back_prev;
    private int rightArrowRes = R.drawable.forward_nav;

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int hiddenX = this.computeHorizontalScrollOffset();
        final int scrollableX = this.computeHorizontalScrollRange();
        final int width = getWidth();
        // Pixels still hidden past the right edge; with a range of 1000, a width of 400 and an
        // offset of 100, this is 500.
        final int hiddenRightX = scrollableX - (width + hiddenX);

        if(arrowThreshold < hiddenX && leftArrow != null){
            final Matrix leftMatrix = new Matrix();

            // Scales the arrow uniformly to the view's height, keeping its aspect ratio.
            final float sy = (float)getHeight() / leftArrow.getHeight();
            leftMatrix.postScale(sy, sy);
            // The canvas is shifted by the scroll position, so adding hiddenX pins the arrow to
            // the visible left edge.
            leftMatrix.postTranslate(hiddenX, 0);
            canvas.drawBitmap(leftArrow, leftMatrix, null);
        }
        if(arrowThreshold < hiddenRightX && rightArrow != null){
            final Matrix rightMatrix = new Matrix();
            final float sy = (float)getHeight() / rightArrow.getHeight();
            rightMatrix.postScale(sy, sy);
            // Right-aligns the scaled arrow against the visible right edge.
            rightMatrix.postTranslate(hiddenX + width - (int)(rightArrow.getWidth() * sy), 0);
            canvas.drawBitmap(rightArrow, rightMatrix, null);
        }
    }

    public ArrowNaviHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ArrowNaviHorizontalScrollView(Context context) {
        super(context);
        loadArrows();
    }

    private void loadArrows() {

        this.setHorizontalScrollBarEnabled(false);
        this.setHorizontalFadingEdgeEnabled(false);

        // Decodes only once; the guard checks leftArrow alone, and both bitmaps are loaded
        // together.
        if(leftArrow == null){

            this.leftArrow = BitmapFactory.decodeResource(getResources(), leftArrowRes);
            this.rightArrow = BitmapFactory.decodeResource(getResources(), rightArrowRes);
        }

    }

    public ArrowNaviHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs){

        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ArrowNaviHorizontalScrollView);

        this.leftArrowRes = ta.getResourceId(R.styleable.ArrowNaviHorizontalScrollView_leftArrow, leftArrowRes);
        this.rightArrowRes = ta.getResourceId(R.styleable.ArrowNaviHorizontalScrollView_rightArrow, rightArrowRes);
        // Each value falls back to the current field, so an omitted attribute keeps its default.
        this.arrowThreshold = ta.getInteger(R.styleable.ArrowNaviHorizontalScrollView_arrowThreshold, arrowThreshold);

        ta.recycle();

        // Must run after the resource ids are read, so the chosen drawables are the ones decoded.
        loadArrows();
    }
}
