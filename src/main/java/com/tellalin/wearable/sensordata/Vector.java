/*
 * Holds one immutable three-component sample and gives it value semantics: two vectors are equal
 * when each component compares equal under Double.compare, and the hash is built from the same
 * three values.
 */
package com.tellalin.wearable.sensordata;

import java.util.Objects;

/**
 * A three-component vector, such as an accelerometer or gyroscope sample.
 */
public class Vector {

    private final double mX;
    private final double mY;
    private final double mZ;

    public Vector(double x, double y, double z) {
        mX = x;
        mY = y;
        mZ = z;
    }

    @Override
    public String toString() {
        return "Vector{" +
                "X=" + mX +
                ", Y=" + mY +
                ", Z=" + mZ +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Vector that = (Vector) o;
        // Double.compare makes NaN equal to NaN and keeps 0.0 and -0.0 apart, which == would not.
        return Double.compare(that.mX, mX) == 0 &&
                Double.compare(that.mY, mY) == 0 &&
                Double.compare(that.mZ, mZ) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mX, mY, mZ);
    }
}
