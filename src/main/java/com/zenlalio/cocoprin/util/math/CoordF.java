/*
 * Float 2D point built on Android's PointF, adding an origin constant and the smaller of its two
 * components.
 */
package com.zenlalio.cocoprin.util.math;

import android.graphics.PointF;

public class CoordF extends PointF {

	public static final CoordF ZERO = new CoordF(0, 0);
	
	public CoordF() {
		super();
	}
	
	public CoordF(float x, float y) {
		super(x, y);
	}
	
	public float minComponent() {
		return Math.min(x, y);
	}
}
