/*
 * Draws the touch path as a plain stroke whose style, cap and join come from string resources
 * upper-cased into enum names, with the default stroke width taken from a dimension resource.
 */
package com.zenlalio.cocoprin.function.paint.tools.path;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.DrawingView;

public class Pen extends PathToolAbstract
{
	public Pen(DrawingView view)
	{
		super(view);
		paint.setStyle(Paint.Style.valueOf(getUpperCaseString(R.string.paint_pen_style)));
		paint.setStrokeWidth(getFloatResource(R.dimen.paint_default_stroke_width));
		paint.setStrokeCap(Paint.Cap.valueOf(getUpperCaseString(R.string.paint_pen_pen_cap)));
		paint.setStrokeJoin(Paint.Join.valueOf(getUpperCaseString(R.string.paint_pen_join)));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// An empty path, as after touch up, draws nothing.
		if (!path.isEmpty()) canvas.drawPath(path, paint);
	}

	@Override
	protected float getSpacing() {	return 1;	}
}
