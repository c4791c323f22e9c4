package com.tellalin.wearable.sensordata;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Represents the estimated accuracy of a quaternion representing the device orientation.
 */
public class QuaternionAccuracy {

    private final double mValue;

    /**
     * Creates a {@link QuaternionAccuracy}.
     *
     * @param value estimated accuracy.
     */
    public QuaternionAccuracy(double value) {
        mValue = value;
    }

    /**
     * Returns the estimated accuracy value associated to a quaternion representing the device orientation.
     *  @return estimated accuracy.
     */
    public double estimatedAccuracy() {
        return mValue;
    }

    @NonNull
    @Override
    public String toString() {
        // Only the bare number, with no class name around it.
        return String.valueOf(mValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QuaternionAccuracy that = (QuaternionAccuracy) o;
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, matching Objects.hash.
        return Double.compare(that.mValue, mValue) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mValue);
    }
}
