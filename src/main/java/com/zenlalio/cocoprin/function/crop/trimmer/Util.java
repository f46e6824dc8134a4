package com.zenlalio.cocoprin.function.crop.trimmer;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Geometry helper.
 */
public final class Util {

    /**
     * Convert RectF -> Rect
     *
     * @param src Src
     * @return Dest
     */
    public static final Rect toRect(RectF src) {
        // The casts truncate toward zero, so fractional edges are dropped.
        return new Rect(
                (int) src.left, (int) src.top,
                (int) src.right, (int) src.bottom);
    }

    /**
     * Shrink fitRect with center kept.
     *
     * @param src  Src
     * @param zoom Zoom
     * @return Dest
     */
    public static final RectF shrinkRect(RectF src, float zoom) {
        // zoom 1.0 returns a copy. Other values move each edge by (1 - zoom) of the source
        // rectangle's size, inward when zoom is below 1.
        if (zoom == 1.0f) {
            return new RectF(src);
        } else {
            RectF dest = new RectF(src);
            dest.left += src.width() * (1.0f - zoom);
            dest.top += src.height() * (1.0f - zoom);
            dest.right -= src.width() * (1.0f - zoom);
            dest.bottom -= src.height() * (1.0f - zoom);
            return dest;
        }
    }

    /**
     * Rotate RectF.
     *
     * @param src   Source RectF.
     * @param angle Radian.
     * @return Rotated RectF.
     */
    public static final RectF rotateRect(RectF src, float angle) {
        // Returns the axis-aligned bounding box of src rotated about its centre. For example, a
        // 100x100 square at π/4 gives about 140x140.
        if (angle == 0) {
            return new RectF(src);
        } else {
            float left = src.left;
            float top = src.top;
            float right = src.right;
            float bottom = src.bottom;
            PointF[] points = new PointF[]{
                    new PointF(left, top), new PointF(right, top),
                    new PointF(left, bottom), new PointF(right, bottom)
            };
            PointF center = new PointF(src.centerX(), src.centerY());

            for (PointF p : points) {
                rotatePoint(p, center, angle);
            }

            float leftNew = points[0].x;
            for (PointF p : points) {
                if (leftNew > p.x) leftNew = p.x;
            }
            float topNew = points[0].y;
            for (PointF p : points) {
                if (topNew > p.y) topNew = p.y;
            }
            float rightNew = points[0].x;
            for (PointF p : points) {
                if (rightNew < p.x) rightNew = p.x;
            }
            float bottomNew = points[0].y;
            for (PointF p : points) {
                if (bottomNew < p.y) bottomNew = p.y;
            }

            return new RectF(leftNew, topNew, rightNew, bottomNew);
        }
    }

    /**
     * Rotate point around the center.
     *
     * @param point  Point to be rotated. The result will be written to the point.
     * @param center Center.
     * @param angle  Radian.
     */
    public static final void rotatePoint(PointF point, PointF center, float angle) {
        point.offset(-center.x, -center.y);

        float x = point.x;
        float y = point.y;
        // This rotates about the origin after the centre has been shifted there, and the results
        // are truncated to whole pixels. In y-down screen coordinates, a positive angle turns
        // clockwise.
        point.set(
                (int) ((float) Math.cos(angle) * x - (float) Math.sin(angle) * y),
                (int) (x * (float) Math.sin(angle) + y * (float) Math.cos(angle)));

        point.offset(center.x, center.y);
    }

    /**
     * Scale RectF.
     *
     * @param src  Src
     * @param zoom Zoom
     * @return Dest
     */
    public static final RectF scaleRect(RectF src, float zoom) {
        if (zoom == 1.0f) {
            return new RectF(src);
        } else {
            RectF dest = new RectF(src);
            // Scales about the origin, not the centre, so the position scales too. For example,
            // (10,20,30,40) scaled by 2 gives (20,40,60,80).
            dest.left *= zoom;
            dest.top *= zoom;
            dest.right *= zoom;
            dest.bottom *= zoom;
            return dest;
        }
    }
}
