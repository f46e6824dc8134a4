/*
 * Keeps the latest accelerometer and magnetic-field readings taken from sensor events, and derives
 * a tilt angle from the stored gravity vector. updateOrientation must receive events before
 * getAngle reflects real data; until then both arrays hold zeros.
 */
package com.zenlalio.cocoprin.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.zenlalio.cocoprin.util.math.Axis;
import com.zenlalio.cocoprin.util.math.VectorF;

public class SensorHelper {

    private static int matrixSize = 9;
    private float[] geomagnetic = new float[3];
    private float[] gravity = new float[3];
    private final float[] orientation = new float[3];

    /**
     * Picks the two gravity components that lie in the plane perpendicular to the chosen axis
     * (AXIS_X uses z then y, AXIS_Y uses x then z, AXIS_Z uses y then x), and lets VectorF turn
     * that pair into an angle.
     */
    public float getAngle(Axis axis) {
        VectorF v = new VectorF(0, 0);
        switch (axis) {
            case AXIS_X:
                v.set(gravity[2], gravity[1]);
                break;
            case AXIS_Y:
                v.set(gravity[0], gravity[2]);
                break;
            case AXIS_Z:
                v.set(gravity[1], gravity[0]);
                break;
        }
        return v.angle();
    }

    public void updateOrientation(SensorEvent event) {

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // The values are cloned because the framework may reuse the event object and its
                // array for later readings.
                gravity = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = event.values.clone();
                break;
        }

        // A 9-element array makes getRotationMatrix fill a 3x3 matrix, and getOrientation then
        // writes azimuth, pitch and roll in radians into orientation.
        float[] R = new float[matrixSize];

        SensorManager.getRotationMatrix(R, null, gravity, geomagnetic);
        SensorManager.getOrientation(R, orientation);
    }
}
