/*
 * A custom view that paints a stored bitmap and then lets the current touch tool draw its overlay
 * on top. It passes touches to that tool and keeps undo snapshots in a HistoryTool, and through
 * SensorHelper it tracks device orientation as sensor events arrive. A snapshot is made by copying
 * the view's drawing cache; the bitmap that historyTool.pushBitmap returns then becomes the one
 * onDraw paints. setup must run first: until then touches are swallowed and historyTool is null.
 */
package com.zenlalio.cocoprin.function.paint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenlalio.cocoprin.function.paint.tools.DrawToolAbstract;
import com.zenlalio.cocoprin.function.paint.tools.ToolAbstract;
import com.zenlalio.cocoprin.function.paint.tools.TouchDrawToolAbstract;
import com.zenlalio.cocoprin.function.paint.tools.history.Command;
import com.zenlalio.cocoprin.function.paint.tools.history.HistoryTool;
import com.zenlalio.cocoprin.util.SensorHelper;
import com.zenlalio.cocoprin.util.SoundEffectPlayer;
import com.zenlalio.cocoprin.util.math.Axis;

public class DrawingView extends View implements SensorEventListener {
    /**
     * Image painted under the tool overlay; outside setDrawingBitmap it is always whatever
     * historyTool.pushBitmap returned.
     */
    private Bitmap drawingBitmap;
    /**
     * Created in setup with a depth of 10 or 5, and shared by every snapshot and command path in
     * this view.
     */
    private HistoryTool historyTool;

    private final SensorHelper sensorHelper = new SensorHelper();

    private TouchDrawToolAbstract drawTool;
    private SoundEffectPlayer soundPlayer;

    public DrawingView(Context context) {
        super(context);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only when drawTool.isInteractive() is false, this captures what is on screen as a history snapshot and
     * returns drawTool.isSingleTap(). With no tool it does nothing and returns false.
     */
    private boolean commitDrawingCache() {
        boolean needRecalc = false;

        if (drawTool != null) {
            if (!drawTool.isInteractive()) {
                Bitmap currentBitmap = captureBitmap();
                if (currentBitmap!=null) {
                    // The returned bitmap, not the fresh capture, becomes the displayed image, so
                    // history decides which instance is shown.
                    drawingBitmap = historyTool.pushBitmap(currentBitmap);
                }
                needRecalc = drawTool.isSingleTap();
            }
        }

        return needRecalc;
    }


    /**
     * Reports the angle from the latest sensor event that onSensorChanged passed to sensorHelper.
     */
    public float getAxisValue(Axis axis) {
        return sensorHelper.getAngle(axis);
    }

    /**
     * Turns the drawing cache on only for this call and copies it before turning it off, because
     * disabling the cache destroys the cached bitmap. Returns null when no cache could be built.
     */
    public Bitmap captureBitmap() {
        setDrawingCacheEnabled(true);

        Bitmap original = getDrawingCache();
        Bitmap newBitmap = null;
        if (original!=null) {
            newBitmap = Bitmap.createBitmap(original);
        }

        setDrawingCacheEnabled(false);
        return newBitmap;
    }


    public void loadBitmap(Bitmap src) {
        // Takes a mutable copy so that later drawing never writes into the caller's bitmap.
        Bitmap newBitmap = src.copy(src.getConfig(), true);
        drawingBitmap = historyTool.pushBitmap(newBitmap);
    }

    public void pushCommand(Command cmd) {
        // Any pending output of a non-interactive tool is snapshotted first, so the command lands
        // after that drawing in the history.
        commitDrawingCache();
        historyTool.execute(cmd);
    }

    public TouchDrawToolAbstract getDrawTool() {
        return drawTool;
    }

    public Bitmap getDrawingBitmap() {
        // Commits first so that the returned bitmap includes what a non-interactive tool has
        // drawn.
        commitDrawingCache();
        return drawingBitmap;
    }

    public SoundEffectPlayer getSePlayer() {
        return soundPlayer;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    @SuppressLint("WrongCall")
    protected void onDraw(Canvas canvas) {
        // Background first, then the tool overlay, so the tool's in-progress drawing is always on
        // top.
        if (drawingBitmap!=null)
            canvas.drawBitmap(drawingBitmap, 0, 0, null);

        if (drawTool!=null)
            ToolFriend.drawOn(drawTool, canvas);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        sensorHelper.updateOrientation(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A null soundPlayer stands for "setup not called"; returning true still consumes the
        // event.
        if (soundPlayer==null) // setup() has not been called yet
            return true;

        if (interceptListener!=null) {
            if (interceptListener.intercepts(event))
                return true;
        }

        if (drawTool==null)
            return true;


        // On finger lift or ACTION_OUTSIDE, an interactive or continuous tool gets a snapshot
        // taken before it sees this event. Other tools are committed later through
        // commitDrawingCache.
        if ( ((event.getAction()==MotionEvent.ACTION_UP)
                || (event.getAction()==MotionEvent.ACTION_OUTSIDE))
                && (drawTool!=null) ) {
            if (drawTool.isInteractive() || drawTool.isContinuous()) {
                Bitmap currentBitmap = captureBitmap();
                if (currentBitmap!=null) {
                    drawingBitmap = historyTool.pushBitmap(currentBitmap);
                }
            }
        }

        return ToolFriend.dispatchTouchTo(drawTool, event);
    }

    public void setDrawTool(TouchDrawToolAbstract newTool) {
        // The outgoing tool's drawing is committed before it is released, so switching tools keeps
        // its last output.
        commitDrawingCache();

        if (drawTool!=null) {
            ToolFriend.releaseTool(drawTool);
            drawTool = null;
        }

        drawTool = newTool;
    }

    /**
     * Replaces the displayed image directly without pushing it to history.
     */
    public void setDrawingBitmap(Bitmap newImage) {
        drawingBitmap = newImage;
    }


    public interface OnInterceptTouchListener {
        /**
         * Intercept touch events
         * @return true if the event is taken by the listener and not passed to the draw tool
         */
        boolean intercepts(MotionEvent event);
    }

    private OnInterceptTouchListener interceptListener;
    public void setOnInterceptTouchListener(OnInterceptTouchListener listener) {
        interceptListener = listener;
    }



    public void setup(SoundEffectPlayer se) {
        soundPlayer = se;

        // History keeps 10 entries on API level 11 and later, and 5 below that.
        final int historyDepth = Build.VERSION.SDK_INT>=11 ? 10 : 5;
        historyTool = new HistoryTool(this, historyDepth);
    }

    /**
     * This subclass exists only so that the protected static helpers of the tool base classes can
     * be reached from this package. It is abstract and its constructor passes null, so it is never
     * used as a tool.
     */
    abstract static class ToolFriend extends TouchDrawToolAbstract {
        protected ToolFriend() {
            super(null);
        }

        public static final void drawOn(TouchDrawToolAbstract tool, Canvas canvas) {
            DrawToolAbstract.drawTool(tool, canvas);
        }

        public static final boolean releaseTool(ToolAbstract tool) {
            return ToolAbstract.releaseFor(tool);
        }

        public static final boolean dispatchTouchTo(TouchDrawToolAbstract tool, MotionEvent event) {
            return TouchDrawToolAbstract.dispatchTouch(tool, event);
        }
    }
}
