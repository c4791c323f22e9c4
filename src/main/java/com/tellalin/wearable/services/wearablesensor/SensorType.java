/*
 * Maps sensor constants to and from their one-byte wire values 0 to 6 and to display names; every
 * byte outside that range decodes to UNKNOWN.
 */
package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;

public enum SensorType {
    UNKNOWN((byte) -1),
    ACCELEROMETER((byte) 0),
    GYROSCOPE((byte) 1),
    ROTATION_VECTOR((byte) 2),
    GAME_ROTATION_VECTOR((byte) 3),
    ORIENTATION((byte) 4),
    MAGNETOMETER((byte) 5),
    UNCALIBRATED_MAGNETOMETER((byte) 6);

    /**
     * Equals the highest wire value in use, UNCALIBRATED_MAGNETOMETER's 6; it is a separate
     * literal that does not follow new constants automatically, so it and fromData both change
     * when a sensor is added.
     */
    public static final int MAX_VALUE = 6;

    private final byte mValue;

    SensorType(byte value) {
        mValue = value;
    }

    public byte value() {
        return mValue;
    }

    @NonNull
    @Override
    public String toString() {
        switch (this) {
            case ACCELEROMETER:
                return "Accelerometer";
            case GYROSCOPE:
                return "Gyroscope";
            case ROTATION_VECTOR:
                return "Rotation Vector";
            case GAME_ROTATION_VECTOR:
                return "Game Rotation Vector";
            case ORIENTATION:
                return "Orientation";
            case MAGNETOMETER:
                return "Magnetometer";
            case UNCALIBRATED_MAGNETOMETER:
                return "Uncalibrated Magnetometer";
            default:
                // Reached only by UNKNOWN, whose text is bracketed, unlike the other names.
                return "<unknown>";
        }
    }

    @NonNull
    public static SensorType fromData(byte data) {
        // Example: fromData((byte) 5) returns MAGNETOMETER, while 7 or -1 return UNKNOWN, so
        // UNKNOWN.value() decodes back to UNKNOWN.
        switch (data) {
            case 0:
                return ACCELEROMETER;
            case 1:
                return GYROSCOPE;
            case 2:
                return ROTATION_VECTOR;
            case 3:
                return GAME_ROTATION_VECTOR;
            case 4:
                return ORIENTATION;
            case 5:
                return MAGNETOMETER;
            case 6:
                return UNCALIBRATED_MAGNETOMETER;
            default:
                return UNKNOWN;
        }
    }
}
