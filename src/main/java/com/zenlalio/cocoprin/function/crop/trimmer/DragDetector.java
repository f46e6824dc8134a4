/*
 * Turns single-pointer touch events into per-move offsets for a listener. Each move reports the
 * distance since the previous down or move event and then records the new position, so the offsets
 * add up to the total drag. Without a listener, events are ignored.
 */
package com.zenlalio.cocoprin.function.crop.trimmer;

import android.view.MotionEvent;

public class DragDetector {
	private final OnDragListener listener;
	private float lastX;
	private float lastY;

	public DragDetector(OnDragListener listener) {
		this.listener = listener;
	}

	public void handleTouch(MotionEvent event) {
		if (this.listener != null) {
			switch (event.getAction()) {
			// The down position is the start point for the first delta.
			case MotionEvent.ACTION_DOWN:
				this.lastX = event.getX();
				this.lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - this.lastX;
				float dy = event.getY() - this.lastY;

				this.listener.onDrag(dx, dy);

				this.lastX = event.getX();
				this.lastY = event.getY();
				break;
			default:
				break;
			}
		}

	}

	public interface OnDragListener {
		void onDrag(float dx, float dy);
	}
}
