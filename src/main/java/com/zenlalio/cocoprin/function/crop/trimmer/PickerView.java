/*
 * Touch view that draws and edits the crop frame held in an Area. One finger drags the frame
 * through DragDetector; with more pointers, ScaleGestureDetector resizes it and TwistDetector
 * rotates it. After every event the area is constrained to the view size and the view redraws.
 * onDraw outlines the rotated rectangle, with a short line up to a rotation handle, and draws
 * round handles at the corners and on that handle. setRectangleRatio sizes the frame to a ratio
 * once the view has been laid out, and getArea exposes the same Area object the gestures modify.
 */
package com.zenlalio.cocoprin.function.crop.trimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class PickerView extends View implements
		ScaleGestureDetector.OnScaleGestureListener,
		DragDetector.OnDragListener, TwistDetector.OnTwistListener {

	private static final String TAG = PickerView.class.getSimpleName();

	private ScaleGestureDetector scaleDetector;
	private DragDetector dragDetector;
	private TwistDetector twistDetector;

	/**
	 * The single frame state; gestures change it directly and onDraw reads it.
	 */
	private final Area area;
	private final Paint strokePaint;
	private final Paint fillPaint;
	private final Paint handlePaint;
	private final Path path;
	private final Matrix matrix;
	/**
	 * A quarter of the shorter view side, set in onSizeChanged; it stays 0 until the first layout.
	 */
	private float minSize;
	/**
	 * True from the end of a pinch until ACTION_UP, so a finger left on screen does not start a
	 * drag.
	 */
	private boolean scaleEnded;
	private final PointF rotationHandle;

	public PickerView(Context context) {
		super(context);
		this.area = new Area();
		this.strokePaint = new Paint();
		this.fillPaint = new Paint();
		this.handlePaint = new Paint();
		this.path = new Path();
		this.matrix = new Matrix();
		this.scaleEnded = false;
		this.rotationHandle = new PointF();
		this.initPaints(context, null);
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.area = new Area();
		this.strokePaint = new Paint();
		this.fillPaint = new Paint();
		this.handlePaint = new Paint();
		this.path = new Path();
		this.matrix = new Matrix();
		this.scaleEnded = false;
		this.rotationHandle = new PointF();
		this.initPaints(context, attrs);
	}

	public PickerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.area = new Area();
		this.strokePaint = new Paint();
		this.fillPaint = new Paint();
		this.handlePaint = new Paint();
		this.path = new Path();
		this.matrix = new Matrix();
		this.scaleEnded = false;
		this.rotationHandle = new PointF();
		this.initPaints(context, attrs);
	}

	/**
	 * Also creates the three gesture detectors, which take this view as their listener. Attributes
	 * are read without a namespace, and an unparseable stroke_color makes Color.parseColor throw
	 * IllegalArgumentException.
	 */
	private void initPaints(Context context, AttributeSet attrs) {
		this.scaleDetector = new ScaleGestureDetector(context, this);
		this.dragDetector = new DragDetector(this);
		this.twistDetector = new TwistDetector(this);
		float strokeWidth = 2.0F;
		int strokeColor = Color.WHITE;
		if (attrs != null) {
			String color = attrs.getAttributeValue(null, "stroke_color");
			if (color != null) {
				strokeColor = Color.parseColor(color);
			}
			strokeWidth = attrs.getAttributeFloatValue(null,
					"stroke_width", 2.0F);
		}

		this.strokePaint.setColor(strokeColor);
		this.strokePaint.setStrokeWidth(strokeWidth);
		this.strokePaint.setStrokeCap(Paint.Cap.SQUARE);
		this.strokePaint.setStrokeJoin(Paint.Join.MITER);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setAntiAlias(true);
		this.fillPaint.set(this.strokePaint);
		this.fillPaint.setStyle(Paint.Style.FILL);
		// The handle paint copies the fill style but is white at alpha 153 of 255, that is 60%
		// opacity.
		this.handlePaint.set(this.fillPaint);
		this.handlePaint.setColor(Color.WHITE);
		this.handlePaint.setAlpha(153);
	}

	/**
	 * Each handle is three stacked circles: stroke colour, translucent white, then stroke colour
	 * again. With radius 16, the white circle has radius 13 and is raised by 1.5, while the cover
	 * has radius 13.5 and is lowered by 1.25, so the white shows mostly as a band near the top.
	 */
	private void drawHandles(Canvas canvas, float radius, PointF... points) {
		float outerRadius = radius;
		float innerRadius = 26.0F * radius / 32.0F;
		float innerDiff = (outerRadius - innerRadius) / 2.0F;

		float coverRadius = 27.0F * radius / 32.0F;
		float outerDiff = (outerRadius - coverRadius) / 2.0F;
		for (PointF point : points) {
			canvas.drawCircle(point.x, point.y, outerRadius, this.fillPaint);

			canvas.drawCircle(point.x, point.y - innerDiff, innerRadius,
					this.handlePaint);

			canvas.drawCircle(point.x, point.y + outerDiff, coverRadius,
					this.fillPaint);
		}
	}

	@Override
	public void onTwist(double deltaAngle) {
		// area.angle is in radians, and the delta is added to it as given.
		this.area.angle = (float) (this.area.angle + deltaAngle);
	}

	@Override
	public void onDrag(float dx, float dy) {
		this.area.center.offset(dx, dy);
	}

	public Area getArea() {
		return this.area;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is built unrotated, then the matrix rotates it as a whole, in degrees, around
		// the center.
		float left = this.area.center.x - this.area.width / 2.0F;
		float right = this.area.center.x + this.area.width / 2.0F;
		float top = this.area.center.y - this.area.height / 2.0F;
		float bottom = this.area.center.y + this.area.height / 2.0F;
		this.path.reset();
		this.path.moveTo(left, top);
		this.path.lineTo(right, top);
		this.path.lineTo(right, bottom);
		this.path.lineTo(left, bottom);
		this.path.close();
		this.path.moveTo(this.area.center.x, top);
		// The extra segment runs up from the middle of the top edge by 10% of the width to the
		// rotation handle; a width of 500 puts the handle 50 px above the top.
		this.path.lineTo(this.area.center.x, top + -this.area.width * 0.1F);
		this.path.close();
		this.matrix.reset();
		this.matrix.postRotate(this.area.getAngleDegrees(), this.area.center.x,
				this.area.center.y);
		this.path.transform(this.matrix);
		canvas.drawPath(this.path, this.strokePaint);
		// Corner handles are drawn at the Area's cached corners, not at points taken from this
		// path.
		this.drawHandles(canvas, 16.0F, this.area.getCorners());
		this.rotationHandle
				.set(this.area.center.x, top + -this.area.width * 0.1F);
		// The handle point is rotated by the angle in radians, matching the path that was rotated
		// in degrees.
		Util.rotatePoint(this.rotationHandle, this.area.center, this.area.angle);
		this.drawHandles(canvas, 12.0F, this.rotationHandle);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scaleFactor = detector.getScaleFactor();
		// shrinking stops once both sides are below the minimum size
		if (scaleFactor >= 1.0F || this.area.width >= this.minSize
				|| this.area.height >= this.minSize) {
			this.area.width *= scaleFactor;
			this.area.height *= scaleFactor;
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		this.scaleEnded = false;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		this.scaleEnded = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.d(TAG, "view size changed: (" + oldw + ", " + oldh + ") -> (" + w
				+ ", " + h + ")");
		// Example: an 800x1200 view gives a minimum size of 200.
		this.minSize = Math.min(w, h) / 4.0F;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Lifting the last finger re-enables dragging.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			this.scaleEnded = false;
		}
		// A gesture's first pointer goes to the drag detector; later multi-pointer events go to
		// the scale and twist detectors.
		if (event.getPointerCount() == 1 && !this.scaleEnded) {
			this.dragDetector.handleTouch(event);

		} else {
			this.scaleDetector.onTouchEvent(event);
			this.twistDetector.onMotionEvent(event);

		}

		// Applied after every event, so each gesture step is pulled back toward the view bounds.
		this.area.constrain((float) this.getWidth(), (float) this.getHeight());
		this.invalidate();
		return true;
	}

	/**
	 * Only a two-element ratio is used, read as width over height.
	 */
	public void setRectangleRatio(int[] ratio) {
		if (ratio != null && ratio.length == 2) {
			// Before layout the size is 0, so the call is skipped and has to be repeated later, as
			// TrimmingFragment does from a layout listener.
			if ((this.getWidth() == 0) || (this.getHeight() == 0)) {
				Log.e(TAG, "has not had area yet. (width or height is 0)");
				return;
			}
			float actualRatio = (float) ratio[0] / ratio[1];
			// The frame fills 90% of whichever side limits it. Example: a 1000x1500 view with
			// ratio {3,4} gives 0.667 <= 0.75, so width 900 and height 1200; a 1500x1000 view with
			// {1,1} takes the else branch, giving height 900 and width 900.
			if ((float) this.getWidth() / (float) this.getHeight() <= actualRatio) {
				this.area.width = (float) this.getWidth() * 0.9F;
				this.area.height = this.area.width / actualRatio;
			} else {
				this.area.height = (float) this.getHeight() * 0.9F;
				this.area.width = actualRatio * this.area.height;
			}

			// Uses integer halves, so for an odd size the center sits half a pixel to the left or
			// top.
			this.area.center.set(this.getWidth() / 2, this.getHeight() / 2);
			this.area.updateCorners();
		}

	}

	public void setStrokeColor(int strokeColor) {
		this.strokePaint.setColor(strokeColor);
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokePaint.setStrokeWidth(strokeWidth);
	}
}
