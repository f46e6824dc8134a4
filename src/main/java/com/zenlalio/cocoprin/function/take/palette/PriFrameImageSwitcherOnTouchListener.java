/*
 * Turns horizontal swipes on the frame preview into next and previous frame calls on an
 * IRemotePallete, through a GestureDetector that receives every touch event. A fling counts only
 * when it travels more than 150 pixels sideways, and a leftward swipe, with negative velocity,
 * goes to the next frame. The canFling flag decides which presses onDown claims, and the fling,
 * scroll, tap and long press callbacks set it again.
 */
package com.zenlalio.cocoprin.function.take.palette;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The [OnTouchListener] for [ImageSwitcher]
 */
public class PriFrameImageSwitcherOnTouchListener implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private final IRemotePallete manager;
    private final GestureDetector detector;

    /**
     * Set again by a fling, scroll, tap or long press. Until then, a new press is not claimed.
     */
    private boolean canFling = true;

    public PriFrameImageSwitcherOnTouchListener(Context context, IRemotePallete manager) {
        this.manager = manager;
        this.detector = new GestureDetector(context, this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        boolean handled = false;

        if (canFling) {
            canFling = false;
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A drag from x 400 to x 200 covers 200 pixels, so it counts; its velocity is negative, so
        // showNext runs.
        if (Math.abs(e2.getX() - e1.getX()) > 150) {
            if (velocityX < 0) {
                manager.showNext();
            } else {
                manager.showPrevious();
            }
            canFling = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        canFling = true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
       	canFling = true;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    	canFling = true;
        return false;
    }
}
