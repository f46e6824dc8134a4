/*
 * Combines several touch-drawing tools into one, forwarding init, release, every touch phase and
 * drawing to each child tool in list order, so all children react to the same gesture. List order
 * is also drawing order, which reverseOrder flips.
 */
package com.zenlalio.cocoprin.function.paint.tools.rich_paint;

import android.graphics.Canvas;

import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.ToolAbstract;
import com.zenlalio.cocoprin.function.paint.tools.TouchDrawToolAbstract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RichPaint extends TouchDrawToolAbstract {

    /**
     * Child tools in forwarding and drawing order. Duplicates are kept, so a tool added twice gets
     * every event twice.
     */
    private final List<TouchDrawToolAbstract> tools = new ArrayList<>();

    public RichPaint(DrawingView view) {
        super(view);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Later children draw over earlier ones.
        for (TouchDrawToolAbstract tool : tools) drawTool(tool, canvas);
    }

    public void addTools(TouchDrawToolAbstract... tools) {
        for (TouchDrawToolAbstract tool : tools) this.tools.add(tool);
    }

    @Override
    protected boolean release() {
        for (ToolAbstract tool : tools) releaseFor(tool);
        // Children are released first. The returned value comes only from this tool's own queue.
        return super.release();
    }

    @Override
    protected boolean initTouchState() {
        for (TouchDrawToolAbstract tool : tools) initFor(tool);
        // Children are prepared before this tool's own touch state, and only this tool's result is
        // returned.
        return super.initTouchState();
    }

    @Override
    protected void onTouchDown() {
        for (TouchDrawToolAbstract tool : tools) touchDownFor(tool);
    }

    @Override
    protected void onTouchMove() {
        for (TouchDrawToolAbstract tool : tools) touchMoveFor(tool);
    }

    @Override
    protected void onTouchUp() {
        for (TouchDrawToolAbstract tool : tools) touchUpFor(tool);
    }

    public void reverseOrder() {
        // Reverses the list in place, so later events and draws use the new order.
        Collections.reverse(tools);
    }
}
