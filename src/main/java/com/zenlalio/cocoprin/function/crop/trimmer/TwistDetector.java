/*
 * Turns two-finger move events into rotation steps, passing the listener the change in angle of
 * the line between the two pointers since the previous such event. Any other event sets a flag, so
 * the next two-finger move only records a new baseline angle.
 */
package com.zenlalio.cocoprin.function.crop.trimmer;

import android.view.MotionEvent;

public class TwistDetector {
    private final OnTwistListener listener;

    private float firstX, firstY;
    private float secondX, secondY;

    private double angle;
    private double previousAngle;

    private boolean skipNextDelta = false;

    public TwistDetector(OnTwistListener listener) {
        this.listener = listener;
    }

    public void onMotionEvent(MotionEvent event) {
        if (event.getPointerCount() == 2
                && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            firstX = event.getX(0);
            firstY = event.getY(0);
            secondX = event.getX(1);
            secondY = event.getY(1);

            // Angle in radians, from -pi to pi, of the vector from pointer 1 to pointer 0.
            angle = Math.atan2(firstY - secondY, firstX - secondX);

            if (!skipNextDelta) {
                double deltaAngle = angle - previousAngle;
                // A turn across the wrap between pi and -pi is the short way round.
                if (deltaAngle > Math.PI) deltaAngle -= 2 * Math.PI;
                else if (deltaAngle < -Math.PI) deltaAngle += 2 * Math.PI;
                listener.onTwist(deltaAngle);
            }

            previousAngle = angle;
            skipNextDelta = false;
        } else {
            // Any non-move action or other pointer count breaks the sequence, so no delta spans
            // it.
            skipNextDelta = true;
        }
    }

    public interface OnTwistListener {
        /**
         * @param deltaAngle Angular difference from previous frame. Radian.
         */
        void onTwist(double deltaAngle);
    }
}
