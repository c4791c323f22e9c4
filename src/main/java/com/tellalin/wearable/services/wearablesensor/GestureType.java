/*
 * Maps gesture constants to and from one-byte wire values and display names. Values of 0x80 and
 * above do not fit a signed byte, so they are stored as negative numbers, and fromData casts each
 * case the same way so the comparison matches.
 */
package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;

public enum GestureType {
    /**
     * UNKNOWN holds -1, which equals (byte) 0xFF and is not among fromData's cases, so
     * fromData(UNKNOWN.value()) still returns UNKNOWN through the default.
     */
    UNKNOWN((byte) -1),
    SINGLE_TAP((byte) 0x80),
    DOUBLE_TAP((byte) 0x81),
    HEAD_NOD((byte) 0x82),
    HEAD_SHAKE((byte) 0x83),
    TOUCH_AND_HOLD((byte) 0x84),
    INPUT((byte) 0xC0),
    AFFIRMATIVE((byte) 0xC1),
    NEGATIVE((byte) 0xC2);

    private final byte mValue;

    GestureType(byte value) {
        mValue = value;
    }

    public byte value() {
        return mValue;
    }

    @NonNull
    @Override
    public String toString() {
        switch (this) {
            case SINGLE_TAP:
                return "Single Tap";
            case DOUBLE_TAP:
                return "Double Tap";
            case HEAD_NOD:
                return "Head Nod";
            case HEAD_SHAKE:
                return "Head Shake";
            case TOUCH_AND_HOLD:
                return "Touch and hold";
            case INPUT:
                return "Input";
            case AFFIRMATIVE:
                return "Affirmative";
            case NEGATIVE:
                return "Negative";
            default:
                return "Unknown";
        }
    }

    @NonNull
    public static GestureType fromData(byte data) {
        // Example: (byte) 0x81 is -127, which matches the DOUBLE_TAP case; a byte such as 0x85 or
        // 0x00 yields UNKNOWN.
        switch (data) {
            case (byte) 0x80:
                return SINGLE_TAP;
            case (byte) 0x81:
                return DOUBLE_TAP;
            case (byte) 0x82:
                return HEAD_NOD;
            case (byte) 0x83:
                return HEAD_SHAKE;
            case (byte) 0x84:
                return TOUCH_AND_HOLD;
            case (byte) 0xC0:
                return INPUT;
            case (byte) 0xC1:
                return AFFIRMATIVE;
            case (byte) 0xC2:
                return NEGATIVE;
            default:
                return UNKNOWN;
        }
    }
}
