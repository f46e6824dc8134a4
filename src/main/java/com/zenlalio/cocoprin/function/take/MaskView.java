/*
 * Covers everything outside a centered rectangle of ratioWidth:ratioHeight (2:3 by default) with
 * maskPaint's color and leaves the center uncovered. Callers set the color and the ratio, then
 * call refreshMask, which uses postInvalidate and so can request the redraw from any thread.
 */
package com.zenlalio.cocoprin.function.take;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MaskView extends View {
	private int ratioWidth = 2;
	private int ratioHeight = 3;

	private final Rect maskRect = new Rect();
	private final Paint maskPaint = new Paint();

	public MaskView(Context context) {
		super(context);
	}

	public MaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaskView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void refreshMask() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Paint the bands outside the centered area of the configured ratio
		float ratio = (float) this.ratioWidth / this.ratioHeight;
		// For example, width 600, height 1200 and ratio 2/3: 600 / 0.667 is 900, which is less
		// than 1200, so top and bottom bands of (1200 - 900) / 2 = 150 are drawn. Otherwise the
		// bands go on the left and right.
		if (getWidth() / ratio < getHeight()) {
			int h = (getHeight() - (int) (getWidth() / ratio)) / 2;
			maskRect.set(0, 0, getWidth(), h);
			canvas.drawRect(maskRect, maskPaint);
			maskRect.set(0, getHeight() - h, getWidth(), getHeight());
			canvas.drawRect(maskRect, maskPaint);
		} else {
			int w = (getWidth() - (int) (ratio * getHeight())) / 2;
			maskRect.set(0, 0, w, getHeight());
			canvas.drawRect(maskRect, maskPaint);
			maskRect.set(getWidth() - w, 0, getWidth(), getHeight());
			canvas.drawRect(maskRect, maskPaint);
		}

		super.onDraw(canvas);
	}

	public void setMaskColor(int color) {
		maskPaint.setColor(color);
	}
	
	public void setMaskColorWithResId(int resId) {
		setMaskColor(getResources().getColor(resId));
	}

	/**
	 * Takes exactly two values, width then height. It does not redraw, so call refreshMask
	 * afterwards.
	 */
	public void setRatio(int... ratio) {
		if (ratio.length != 2) {
			throw new IllegalStateException();
		}

		this.ratioWidth = ratio[0];
		this.ratioHeight = ratio[1];
	}
}
