/*
 * Lists the supported sample periods in milliseconds, each half the one before it from 320 down to
 * 5, and converts raw millisecond values back to constants.
 */
package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;

import java.util.EnumSet;
import java.util.Set;

/** Enum representing a specific Sample Period (the frequency in which samples are reported). */
public enum SamplePeriod {
    _320_MS((short) 320),
    _160_MS((short) 160),
    _80_MS((short) 80),
    _40_MS((short) 40),
    _20_MS((short) 20),
    _10_MS((short) 10),
    _5_MS((short) 5);

    private final short mMilliSeconds;

    SamplePeriod(short milliSeconds) {
        mMilliSeconds = milliSeconds;
    }

    public short milliseconds() {
        return mMilliSeconds;
    }

    /**
     * EnumSet iterates in declaration order, so the set yields 320 ms first and 5 ms last.
     */
    @NonNull
    public static Set<SamplePeriod> all() {
        return EnumSet.allOf(SamplePeriod.class);
    }

    @NonNull
    public static SamplePeriod fromMillis(short milliseconds) {
        // Unlike the byte-coded enums there is no UNKNOWN fallback: any other value, e.g. 15 or 0,
        // throws IllegalArgumentException.
        switch (milliseconds) {
            case 5:
                return _5_MS;
            case 10:
                return _10_MS;
            case 20:
                return _20_MS;
            case 40:
                return _40_MS;
            case 80:
                return _80_MS;
            case 160:
                return _160_MS;
            case 320:
                return _320_MS;
            default:
                throw new IllegalArgumentException(
                        "Invalid sample period value " + milliseconds);
        }
    }
}
