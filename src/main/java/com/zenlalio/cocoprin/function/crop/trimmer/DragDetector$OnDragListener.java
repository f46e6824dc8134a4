package com.zenlalio.cocoprin.function.crop.trimmer;

/**
 * Receives the movement in view coordinates since the last reported position.
 */
public interface DragDetector$OnDragListener {
	void onDrag(float dx, float dy);
}
