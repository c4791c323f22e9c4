package com.tellalin.wearable.sensordata;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Quaternion class representation.
 * <p>
 * Euler angles values are computed on demand when requested by
 * {@link Quaternion#xRotation()}, {@link Quaternion#yRotation()} or {@link Quaternion#zRotation()}.
 */
public class Quaternion {

    /**
     * Components are stored as given. Nothing here normalizes them, and the rotation formulas
     * assume a unit quaternion.
     */
    private final double mX;
    private final double mY;
    private final double mZ;
    private final double mW;

    /**
     * Creates a {@link Quaternion} from its four components.
     *
     * @param x coordinate value.
     * @param y coordinate value.
     * @param z coordinate value.
     * @param w coordinate value.
     */
    public Quaternion(double x, double y, double z, double w) {
        mX = x;
        mY = y;
        mZ = z;
        mW = w;
    }

    /**
     * Returns the X coordinate of the quaternion.
     *
     * @return X coordinate value.
     */
    public double x() { return mX; }

    /**
     * Returns the Y coordinate of the quaternion.
     *
     * @return Y coordinate value.
     */
    public double y() {
        return mY;
    }

    /**
     * Returns the Z coordinate of the quaternion.
     *
     * @return Z coordinate value.
     */
    public double z() {
        return mZ;
    }

    /**
     * Returns the W coordinate of the quaternion.
     *
     * @return W coordinate value.
     */
    public double w() {
        return mW;
    }

    /**
     * Computes the X rotation value in radians.
     * <p>
     * The value is computed from quaternion's values as
     * {@code Math.atan2((2 * (mW * mX + mY * mZ)), 1 - 2 * (mX * mX + mY * mY))}.
     * <p>
     * Returned angle will be between -pi and +pi (inclusive).
     *
     * @return the X rotation in radians.
     */
    public double xRotation() {
        // The identity (0, 0, 0, 1) gives atan2(0, 1) = 0.
        final double numerator = 2.0 * (mW*mX + mY*mZ);
        final double denominator = 1 - 2*(mX*mX + mY*mY);

        return Math.atan2(numerator, denominator);
    }

    /**
     * Computes the Y rotation value in radians.
     * <p>
     * The value is computed from quaternion's values as
     * {@code Math.asin(2 * (mW * mY - mZ * mX))}, clamped to +/-pi/2 when the argument is out of range.
     * <p>
     * Returned angle will be between -pi/2 and +pi/2 (inclusive).
     *
     * @return Y rotation value in radians.
     */
    public double yRotation() {
        final double sinp = 2.0 * (mW*mY - mZ*mX);
        // Rounding or a non-unit quaternion can push sinp past ±1, where asin returns NaN. Those
        // cases are clamped instead. For x = 0, y = w = √0.5, z = 0, sinp ≈ 1 and the result is
        // π/2. A NaN sinp fails this test and stays NaN.
        if (Math.abs(sinp) >= 1) {
            return Math.copySign(0.5 * Math.PI, sinp);
        }

        return Math.asin(sinp);
    }

    /**
     * Computes the Z rotation value in radians.
     * <p>
     * The value is computed from quaternion's values as
     * {@code Math.atan2((2 * (mW * mZ + mY * mX)), 1 - (2 * (mY * mY + mZ * mZ)))}.
     * <p>
     * Returned angle will be between -pi and +pi (inclusive).
     *
     * @return Z rotation value in radians.
     */
    public double zRotation() {
        final double numerator = 2.0 * (mW*mZ + mX*mY);
        final double denominator = 1.0 - 2.0 * (mY*mY + mZ*mZ);

        return Math.atan2(numerator, denominator);
    }

    /**
     * Computes the pitch rotation value in radians.
     * <p>
     * The value is the X rotation from {@link #xRotation()} shifted by pi.
     * <p>
     * Returns the angle with a co-terminal equivalent, that is between -pi (exclusive) and +pi (inclusive).
     *
     * @return pitch rotation value in radians.
     *
     * @deprecated Use {@link #xRotation()} instead.
     */
    @Deprecated
    public double pitch() {
        // shift by pi and wrap back into (-pi, pi]
        double pitchAngle = xRotation() + Math.PI;
        // xRotation() lies in [-π, π], so adding π gives [0, 2π]; values above π wrap down.
        // xRotation 0 gives π, 0.5 gives 0.5 − π, and -π gives 0.
        if (pitchAngle > Math.PI) {
            pitchAngle -= 2*Math.PI;
        }
        return pitchAngle;
    }

    /**
     * Computes the roll rotation value in radians.
     * <p>
     * The value is the negated Y rotation from {@link #yRotation()}.
     * <p>
     * Returned angle will be between -pi/2 and +pi/2 (inclusive).
     *
     * @return roll rotation value in radians.
     *
     * @deprecated Use {@link #yRotation()} instead.
     */
    @Deprecated
    public double roll() {
        // Same magnitude as yRotation() with the sign flipped.
        return -yRotation();
    }

    /**
     * Computes the yaw rotation value in radians.
     * <p>
     * The value is the negated Z rotation from {@link #zRotation()}.
     *
     * @return yaw rotation value in radians.
     *
     * @deprecated Use {@link #zRotation()} instead.
     */
    @Deprecated
    public double yaw() {
        // Same magnitude as zRotation() with the sign flipped, so unlike pitch() no π shift is
        // applied.
        return -zRotation();
    }

    /**
     * Inverts the quaternion.
     *
     * @return inverted quaternion.
     */
    public Quaternion inverted() {
        final double inverseFactor = -1.0;
        // Negating x, y and z gives the conjugate. That equals the inverse only for a unit
        // quaternion, since there is no division by the squared norm.
        return new Quaternion(mX*inverseFactor, mY*inverseFactor, mZ*inverseFactor, mW);
    }

    @Override
    public String toString() {
        return "Quaternion{" +
                "X=" + mX +
                ", Y=" + mY +
                ", Z=" + mZ +
                ", W=" + mW +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Quaternion that = (Quaternion) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
        // equals consistent with hashCode.
        return Double.compare(that.mX, mX) == 0 &&
                Double.compare(that.mY, mY) == 0 &&
                Double.compare(that.mZ, mZ) == 0 &&
                Double.compare(that.mW, mW) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mX, mY, mZ, mW);
    }

    /**
     * Hamilton product q1·q2, which is not commutative. With q1 = (1, 0, 0, 0) and q2 = (0, 1, 0,
     * 0), i·j yields (0, 0, 1, 0), which is k.
     */
    public static Quaternion multiply(@NonNull Quaternion q1, @NonNull Quaternion q2) {
        final double q1w = q1.mW;
        final double q1x = q1.mX;
        final double q1y = q1.mY;
        final double q1z = q1.mZ;
        final double q2w = q2.mW;
        final double q2x = q2.mX;
        final double q2y = q2.mY;
        final double q2z = q2.mZ;
        final double scalar = q1w*q2w - q1x*q2x - q1y*q2y - q1z*q2z;
        final double i = q1w*q2x + q1x*q2w + q1y*q2z - q1z*q2y;
        final double j = q1w*q2y - q1x*q2z + q1y*q2w + q1z*q2x;
        final double k = q1w*q2z + q1x*q2y - q1y*q2x + q1z*q2w;
        // The constructor takes (x, y, z, w), so the scalar part goes last.
        return new Quaternion(i, j, k, scalar);
    }
}
