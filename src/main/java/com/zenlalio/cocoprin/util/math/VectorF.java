/*
 * Provides 2D vector math on top of CoordF with angles in degrees; most operations return a new
 * VectorF instead of changing the receiver, so chains such as rotateAround leave their inputs
 * untouched.
 */
package com.zenlalio.cocoprin.util.math;

public class VectorF extends CoordF {
    public VectorF() {
        super();
    }

    public VectorF(float x, float y) {
        super(x, y);
    }

    public static final VectorF ofScalar(float value) {
        return new VectorF(value, value);
    }

    public static final VectorF midpoint(VectorF vector1, VectorF vector2) {
        return vector1.add(vector2).divide(2);
    }

    public VectorF mirror(Axis axis) {
        // Starts as this, so an axis with no case returns the receiver unchanged; AXIS_Z negates
        // both components, a half turn about the origin, and Y_EQ_X swaps them.
        VectorF result = this;
        switch(axis) {
        case AXIS_X:
            result = new VectorF(x, -y);
            break;
        case AXIS_Y:
            result = new VectorF(-x, y);
            break;
        case AXIS_Z:
            result = new VectorF(-x, -y);
            break;
        case Y_EQ_X:
            result = new VectorF(y, x);
            break;
        }
        return result;
    }

    public VectorF add(VectorF value) {
        return new VectorF(x + value.x, y + value.y);
    }

    public VectorF rotateAround(VectorF vectorCenter, float degrees) {
        // Moves the center to the origin, rotates, then moves back; rotating (2,1) by 90 degrees
        // around (1,1) gives (1,2).
        return subtract(vectorCenter).rotate(degrees).add(vectorCenter);
    }

    public float lengthSquared() {
        return this.x * this.x + this.y * this.y;
    }

    public VectorF offsetX(float offset) {
        return new VectorF(x + offset, y);
    }

    public VectorF subtract(VectorF value) {
        return new VectorF(this.x - value.x, this.y - value.y);
    }

    public float angleTo(VectorF v) {
        // Gives the direction from v towards this, since the difference is this minus v.
        return subtract(v).angle();
    }

    public VectorF normalize() {
        return divide(length());
    }

    public VectorF scale(float value) {
        return new VectorF(x * value, y * value);
    }

    public float angle() {
        return (float)Math.toDegrees(Math.atan2(y, x));
    }

    public VectorF divide(float value) {
        // Dividing by zero returns the receiver as is, so normalize leaves a zero vector at zero
        // instead of producing NaN.
        return value != 0 ? new VectorF(x*(1/value), y*(1/value)) : this;
    }

    public VectorF rotate(float degrees) {
        final float radians = degrees / 360 * (float)(2 * Math.PI);
        return new VectorF(
                x * (float)Math.cos(radians) - y * (float)Math.sin(radians),
                x * (float)Math.sin(radians) + y * (float)Math.cos(radians));
    }
}
