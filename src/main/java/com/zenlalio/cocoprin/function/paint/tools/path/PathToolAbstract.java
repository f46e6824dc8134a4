/*
 * Builds a smoothed touch path for drawing tools. Touch down starts the path, each move far enough
 * from the last kept point adds a quadratic segment, and touch up replaces it with a new empty
 * path. Subclasses choose how the path is rendered and the spacing. Stroke width, text size and
 * blur radius are scaled when touch state is initialised.
 */
package com.zenlalio.cocoprin.function.paint.tools.path;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.TouchDrawToolAbstract;
import com.zenlalio.cocoprin.util.math.VectorF;

public abstract class PathToolAbstract extends TouchDrawToolAbstract
{
	/**
	 * Negative until the first move, then caches the scaled spacing.
	 */
	private float minDistance = -1;
	private float blurRadius = 0;
	private BlurMaskFilter.Blur blurStyle;

	protected Paint paint = new Paint();
	protected Path path = new Path();
	private final VectorF lastPoint = new VectorF();

	public PathToolAbstract(DrawingView view)
	{
		super(view);
		paint.setAntiAlias(getBooleanResource(R.bool.paint_anti_alias));
		paint.setColor(getIntResource(R.integer.paint_default_color));
	}

	public void setBlur(float radius, BlurMaskFilter.Blur style)
	{
		this.blurRadius = radius;
		this.blurStyle = style;
	}

	public void setPaint(Paint paint)
	{
		this.paint = paint;
	}

	@Override
	protected boolean initTouchState()
	{
		paint.setStrokeWidth(getScaledValue(paint.getStrokeWidth()));
		paint.setTextSize(getScaledValue(paint.getTextSize()));
		if (blurRadius > 0)	paint.setMaskFilter(new BlurMaskFilter(getScaledValue(blurRadius), blurStyle));

		return super.initTouchState();
	}

	@Override
	protected void onTouchDown()
	{
		path.moveTo(getTouchPoint().x, getTouchPoint().y);
		lastPoint.set(getTouchPoint());
	}

	@Override
	protected void onTouchMove()
	{
		if (minDistance < 0) minDistance = getScaledValue(getSpacing());

		if (!(getTouchPoint().subtract(lastPoint).length() < minDistance))
		{
			// The last kept point is the control point, so successive midpoints join into a curve;
			// e.g. moving from (0,0) to (10,0) ends the segment at (5,0).
			VectorF midPoint = VectorF.midpoint(lastPoint, getTouchPoint());
			// Smooth the path with a quadratic curve ending at the midpoint
			path.quadTo(lastPoint.x, lastPoint.y, midPoint.x, midPoint.y);
			lastPoint.set(getTouchPoint());
		}
	}

	@Override
	protected void onTouchUp()
	{
		path = new Path();
	}

	/**
	 * Unscaled minimum distance the touch point has to move before the path is extended.
	 */
	protected abstract float getSpacing();

	public Paint getPaint()
	{
		return paint;
	}
}
