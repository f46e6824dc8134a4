/*
 * Selects the line or point that VectorF.mirror reflects a vector across.
 */
package com.zenlalio.cocoprin.util.math;

public enum Axis {

	AXIS_X, AXIS_Y, AXIS_Z, Y_EQ_X,
}
