/*
 * Erases strokes by drawing the touch path with a clearing paint straight into the bitmap captured
 * from the view at touch down, which is also set as the view's drawing bitmap.
 */
package com.zenlalio.cocoprin.function.paint.tools.path;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.zenlalio.cocoprin.function.paint.DrawingView;

public class EraserII extends PathToolAbstract
{
	private Bitmap bitmap;
	private Canvas canvas;

	public EraserII(DrawingView view)
	{
		super(view);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(Color.TRANSPARENT);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Erases directly on the captured drawing bitmap
		if (this.canvas != null) this.canvas.drawPath(path, paint);
	}

	@Override
	public void setPaint(Paint paint)
	{
		// Forces the clearing mode onto any paint passed in, so a shared paint still erases
		// instead of drawing its colour.
		paint.setColor(Color.TRANSPARENT);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		super.setPaint(paint);
	}

	@Override
	protected void onTouchDown()
	{
		bitmap = view.captureBitmap();
		view.setDrawingBitmap(bitmap);
		// A null capture leaves the canvas from an earlier stroke in place, if there was one.
		if (bitmap != null) canvas = new Canvas(bitmap);
		super.onTouchDown();
	}

	@Override
	protected float getSpacing()
	{
		return 1;
	}
}
