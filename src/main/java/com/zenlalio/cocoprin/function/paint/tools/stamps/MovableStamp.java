/*
 * A single stamp that switches between two modes after each finished gesture. In mode 0 a gesture
 * places and sizes the stamp as SingleStamp does; in mode 1 the next gesture drags the placed
 * stamp by the finger's displacement and then clears the layer bitmap. state flips between 0 and 1
 * at every touch up, and isSingleTap forces it back to 0.
 */
package com.zenlalio.cocoprin.function.paint.tools.stamps;

import com.zenlalio.cocoprin.Global;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.util.math.VectorF;

public class MovableStamp extends SingleStamp {

    /**
     * 0 means placing and 1 means moving. The modulo in onTouchUp keeps it to those two values.
     */
    private int state = 0;
    private boolean touching = false;
    private final VectorF touchStart = new VectorF();
    private final VectorF stampStart = new VectorF();

    public MovableStamp(DrawingView view) {
        super(view);
        setDirection(Rules.Direction.BOTTOM);
        setRotateRule(Rules.RotateRule.FACING_TOUCH_TRAJECTORY);
        setAutoOffset(false);
    }

    @Override
    protected void onTouchDown() {
        touching = true;
        switch (state) {
            case 0:
                super.onTouchDown();
                break;
            case 1:
                // Both start points are recorded so that moves are applied as a delta, not as an
                // absolute jump to the finger.
                touchStart.set(getTouchPoint());
                stampStart.set(position);
                break;
        }
    }

    @Override
    protected void onTouchMove() {
        switch (state) {
            case 0:
                super.onTouchMove();
                break;
            case 1:
                // The stamp moves by the same delta as the finger. For example, stampStart
                // (100,100), touchStart (10,10) and a touch now at (15,30) give position
                // (105,120).
                position = stampStart.add(getTouchPoint()).subtract(touchStart);
                break;
        }
    }

    @Override
    protected void onTouchUp() {
        switch (state) {
            case 0:
                Global.vibrateIfEnabled(getIntResource(R.integer.longTapFeedback));
                playSoundEffect();
                break;
            case 1:
                if (bitmap != null) {
                    bitmap.eraseColor(0x00000000);
                }
                break;
        }
        state ++;
        state %= 2;
        touching = false;
    }

    @Override
    public boolean isInteractive() {
        // Reports interactive only while placing and not in the middle of a gesture.
        return state == 0 && !touching;
    }

    @Override
    public boolean isContinuous() {
        return state == 1;
    }

    @Override
    public boolean isSingleTap() {
        // Returns true when a tap came during moving mode. In either case the mode goes back to
        // placing and the layer is cleared.
        boolean shouldResetToNormal = state != 0;
        state = 0;
        if (bitmap != null) {
            bitmap.eraseColor(0x00000000);
        }
        view.invalidate();
        return shouldResetToNormal;
    }
}
