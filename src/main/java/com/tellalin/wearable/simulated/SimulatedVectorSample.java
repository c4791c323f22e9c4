/*
 * Holds one three-axis reading for a simulated wearable as a SensorValue whose fields are set
 * once. The constructor remaps the input axes, and both the Vector getter and the array-filling
 * variant read that stored copy. Quaternion and bias accessors report absence with null or false,
 * and the accuracy object is returned exactly as given.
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

class SimulatedVectorSample implements SensorValue {

    private final SensorType mType;
    private final int mTimestamp;
    private final float[] mValues;
    private final VectorAccuracy mAccuracy;

    SimulatedVectorSample(
            @NonNull SensorType type,
            long timestamp,
            @NonNull float[] values,
            @NonNull VectorAccuracy accuracy) {

        mType = type;
        // The timestamp is narrowed from long to int by a cast, so values beyond int range wrap.
        mTimestamp = (int) timestamp;
        // The input needs at least three entries. Each is negated and the second and third swap,
        // so {1, 2, 3} is stored as {-1, -3, -2}, the same remap the quaternion sample applies to
        // its first three components.
        mValues = new float[3];
        mValues[0] = values[0] * -1f; // X
        mValues[1] = values[2] * -1f; // Y
        mValues[2] = values[1] * -1f; // Z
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
    public Vector vector() {
        return new Vector(mValues[0], mValues[1], mValues[2]);
    }

    @Override
    public boolean vector(@NonNull float[] destination, int offset) {
        //CHECKSTYLE:OFF
        if (offset + 2 >= destination.length) { throw new IllegalArgumentException("Destination buffer is too small"); }
        //CHECKSTYLE:ON
        int i = offset;
        // The buffer needs three free slots from offset: with offset 1 it must hold at least 4
        // floats, or the check above throws.
        destination[i++] = mValues[0]; // X
        destination[i++] = mValues[1]; // Y
        destination[i] = mValues[2];   // Z
        return true;
    }

    @Nullable
    @Override
    public VectorAccuracy vectorAccuracy() {
        return mAccuracy;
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

    @Nullable
    @Override
    public Quaternion quaternion() {
        // This is the other type.
        return null;
    }

    @Override
    public boolean quaternion(@NonNull float[] destination, int offset) {
        return false;
    }

    @Nullable
    @Override
    public QuaternionAccuracy quaternionAccuracy() {
        return null;
    }

    @Override
    public boolean quaternionAccuracy(@NonNull float[] destination, int offset) {
        return false;
    }
}
