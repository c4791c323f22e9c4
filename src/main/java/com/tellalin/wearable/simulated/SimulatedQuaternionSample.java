/*
 * Holds one orientation reading for a simulated wearable as a SensorValue whose fields are set
 * once. The constructor remaps the four input components into the wearable's axis order. Both the
 * Quaternion getter and the array-filling variant read that stored copy. Every vector and bias
 * accessor reports absence with null or false, because this sample carries only orientation.
 */
package com.tellalin.wearable.simulated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.sensordata.Quaternion;
import com.tellalin.wearable.sensordata.QuaternionAccuracy;
import com.tellalin.wearable.sensordata.SensorValue;
import com.tellalin.wearable.sensordata.Vector;
import com.tellalin.wearable.sensordata.VectorAccuracy;
import com.tellalin.wearable.services.wearablesensor.SensorType;

class SimulatedQuaternionSample implements SensorValue {

    private final SensorType mType;
    /**
     * The timestamp is narrowed from long to int by a cast, so values beyond int range wrap.
     */
    private final int mTimestamp;
    private final float[] mValues;
    private final int mAccuracy;

    SimulatedQuaternionSample(
            @NonNull SensorType type,
            long timestamp,
            @NonNull float[] values,
            int accuracy) {

        mType = type;
        mTimestamp = (int) timestamp;
        // The input needs at least four entries. The first is negated, the second and third swap
        // places and are negated, and the fourth is kept: {0.1, 0.2, 0.3, 0.9} is stored as {-0.1,
        // -0.3, -0.2, 0.9}.
        mValues = new float[4];
        mValues[0] = values[0] * -1f;
        mValues[1] = values[2] * -1f;
        mValues[2] = values[1] * -1f;
        mValues[3] = values[3];
        mAccuracy = accuracy;
    }

    @NonNull
    @Override
    public SensorType sensorType() {
        return mType;
    }

    @Override
    public int timestamp() {
        return mTimestamp;
    }

    @Nullable
    @Override
    public Quaternion quaternion() {
        return new Quaternion(mValues[0], mValues[1], mValues[2], mValues[3]);
    }

    @Override
    public boolean quaternion(@NonNull float[] destination, int offset) {
        //CHECKSTYLE:OFF
        if (offset + 3 >= destination.length) { throw new IllegalArgumentException("Destination buffer is too small"); }
        //CHECKSTYLE:ON
        int i = offset;
        // The buffer needs four free slots from offset: with offset 2 it must hold at least 6
        // floats, or the check above throws. A negative offset is not checked and fails on the
        // write.
        destination[i++] = mValues[0];
        destination[i++] = mValues[1];
        destination[i++] = mValues[2];
        destination[i] = mValues[3];
        return true;
    }

    @Nullable
    @Override
    public QuaternionAccuracy quaternionAccuracy() {
        return new QuaternionAccuracy(mAccuracy);
    }

    @Override
    public boolean quaternionAccuracy(@NonNull float[] destination, int offset) {
        //CHECKSTYLE:OFF
        if (offset >= destination.length) { throw new IllegalArgumentException("Destination buffer is too small"); }
        //CHECKSTYLE:ON
        destination[offset] = mAccuracy;
        return true;
    }

    @Nullable
    @Override
    public Vector vector() {
        // This is the other type.
        return null;
    }

    @Override
    public boolean vector(@NonNull float[] destination, int offset) {
        return false;
    }

    @Nullable
    @Override
    public VectorAccuracy vectorAccuracy() {
        return null;
    }

    @Nullable
    @Override
    public Vector bias() {
        // This is the other type.
        return null;
    }

    @Override
    public boolean bias(@NonNull float[] destination, int offset) {
        return false;
    }
}
