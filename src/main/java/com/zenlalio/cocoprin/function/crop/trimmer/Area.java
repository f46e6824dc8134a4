/*
 * Rectangle with a center, width, height and rotation angle in radians, used as the crop frame.
 * updateCorners turns those values into four corner points held in a reused array. clampPosition
 * and clampSize use the extreme corners to move the center and scale the size so the rotated shape
 * stays inside a given width and height; constrain runs both, in that order. getRect gives the
 * unrotated bounds.
 */
package com.zenlalio.cocoprin.function.crop.trimmer;

import android.graphics.PointF;
import android.graphics.RectF;

public class Area {

	public final PointF center = new PointF();

	public float width;
	public float height;

	public float angle;

	/**
	 * Cached corners, refreshed only by updateCorners; before rotation they are top-left,
	 * top-right, bottom-left and bottom-right.
	 */
	private final PointF[] corners = { new PointF(), new PointF(),
			new PointF(), new PointF() };

	public Area() {
	}

	/**
	 * Corners are not copied; the copy's corners stay at the origin until its updateCorners runs.
	 */
	public Area(Area src) {
		this.center.set(src.center);
		this.width = src.width;
		this.height = src.height;
		this.angle = src.angle;
	}

	/**
	 * Builds the unrotated box around the center, then passes each corner to Util.rotatePoint with
	 * the center and the angle.
	 */
	public void updateCorners() {
		float top = this.center.y - this.height / 2;
		float left = this.center.x - this.width / 2;
		float bottom = this.center.y + this.height / 2;
		float right = this.center.x + this.width / 2;

		this.corners[0].set(left, top);
		this.corners[1].set(right, top);
		this.corners[2].set(left, bottom);
		this.corners[3].set(right, bottom);

		for (PointF corner : this.corners) {
			Util.rotatePoint(corner, this.center, this.angle);
		}
	}

	public void constrain(float maxWidth, float maxHeight) {
		clampPosition(maxWidth, maxHeight);
		clampSize(maxWidth, maxHeight);
	}

	/**
	 * Ignores the angle, so for a rotated area this is the box before rotation.
	 */
	public RectF getRect() {
		float left = this.center.x - this.width / 2;
		float top = this.center.y - this.height / 2;
		float right = left + this.width;
		float bottom = top + this.height;
		return new RectF(left, top, right, bottom);
	}

	/**
	 * Every edge test uses the corners computed at the start. Example: center.x 50, width 200 and
	 * angle 0 give a leftmost x of -50, so center.x moves to 100; with maxWidth 1000 and center.x
	 * 950, the rightmost x of 1050 moves center.x to 900.
	 */
	public void clampPosition(float maxWidth, float maxHeight) {
		updateCorners();

		PointF leftMost = this.corners[0];
		for (PointF corner : this.corners) {
			if (leftMost.x > corner.x) {
				leftMost = corner;
			}
		}
		if (leftMost.x <= 0) {
			this.center.x -= leftMost.x;
		}

		PointF topMost = this.corners[0];
		for (PointF corner : this.corners) {
			if (topMost.y > corner.y) {
				topMost = corner;
			}
		}
		if (topMost.y <= 0) {
			this.center.y -= topMost.y;
		}

		PointF rightMost = this.corners[0];
		for (PointF corner : this.corners) {
			if (rightMost.x < corner.x) {
				rightMost = corner;
			}
		}
		if (rightMost.x >= maxWidth) {
			this.center.x -= rightMost.x - maxWidth;
		}

		PointF bottomMost = this.corners[0];
		for (PointF corner : this.corners) {
			if (bottomMost.y < corner.y) {
				bottomMost = corner;
			}
		}
		if (bottomMost.y >= maxHeight) {
			this.center.y -= bottomMost.y - maxHeight;
		}
	}

	public float getAngleDegrees() {
		// Example: an angle of PI/2 gives 90.
		return (float) (this.angle / Math.PI * 180);
	}

	/**
	 * Width and height are scaled by the same factor, keeping the aspect ratio. Example: a rotated
	 * span of 1200 across with maxWidth 1000 multiplies both by 1000/1200.
	 */
	public void clampSize(float maxWidth, float maxHeight) {
		updateCorners();

		PointF leftMost = this.corners[0];
		for (PointF corner : this.corners) {
			if (leftMost.x > corner.x) {
				leftMost = corner;
			}
		}

		PointF rightMost = this.corners[0];
		for (PointF corner : this.corners) {
			if (rightMost.x < corner.x) {
				rightMost = corner;
			}
		}

		float currentWidth = rightMost.x - leftMost.x;
		if (currentWidth >= maxWidth) {
			this.width *= maxWidth;
			this.width /= currentWidth;
			this.height *= maxWidth;
			this.height /= currentWidth;
		}

		PointF topMost = this.corners[0];
		for (PointF corner : this.corners) {
			if (topMost.y > corner.y) {
				topMost = corner;
			}
		}
		// Before the height check, the center is moved vertically as in clampPosition.
		if (topMost.y <= 0) {
			this.center.y -= topMost.y;
		}

		PointF bottomMost = this.corners[0];
		for (PointF corner : this.corners) {
			if (bottomMost.y < corner.y) {
				bottomMost = corner;
			}
		}
		if (bottomMost.y >= maxHeight) {
			this.center.y -= bottomMost.y - maxHeight;
		}

		float currentHeight = bottomMost.y - topMost.y;
		if (currentHeight >= maxHeight) {
			this.height *= maxHeight;
			this.height /= currentHeight;
			this.width *= maxHeight;
			this.width /= currentHeight;
		}
	}

	@Override
	protected Object clone() {
		return new Area(this);
	}

	@Override
	public String toString() {
		String centerStr = "Point(" + this.center.x + ", " + this.center.y
				+ ")";
		String wStr = this.width + "";
		String hStr = this.height + "";
		return "center:" + centerStr + ", width:" + wStr + ", height:" + hStr
				+ ", angle:" + this.angle + ", ";
	}

	/**
	 * Returns the internal array itself; its points reflect the last updateCorners call, not later
	 * changes to the center or size.
	 */
	public PointF[] getCorners() {
		return this.corners;
	}
}
