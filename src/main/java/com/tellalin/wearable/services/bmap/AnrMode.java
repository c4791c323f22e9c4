/*
 * Maps noise-reduction mode constants to and from their one-byte wire values and to display text.
 * parse and value() round-trip for every constant, since UNKNOWN's -1 falls to parse's default.
 */
package com.tellalin.wearable.services.bmap;

import androidx.annotation.NonNull;

/**
 * Enum to represent the ANR mode
 */

public enum AnrMode {
    OFF((byte) 0),
    HIGH((byte) 1),
    WIND((byte) 2),
    LOW((byte) 3),
    UNKNOWN((byte) -1);

    private final byte mValue;

    AnrMode(byte value) {
        mValue = value;
    }

    public byte value() {
        return mValue;
    }

    @NonNull
    @Override
    public String toString() {
        switch (this) {
            case OFF:
                return "Off";
            case HIGH:
                return "High";
            case WIND:
                return "Wind";
            case LOW:
                return "Low";
            default:
                return "Unknown";
        }
    }

    /**
     * Any byte outside 0 to 3 yields UNKNOWN rather than an error, e.g. parse((byte) 7) returns
     * UNKNOWN.
     */
    @NonNull
    public static AnrMode parse(byte value) {
        switch (value) {
            case 0:
                return OFF;
            case 1:
                return HIGH;
            case 2:
                return WIND;
            case 3:
                return LOW;
            default:
                return UNKNOWN;
        }
    }
}
