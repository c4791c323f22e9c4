package com.tellalin.wearable.sensordata;

/**
 * The accuracy a sensor reports with a vector sample.
 */
public enum VectorAccuracy {
    /**
     * These bytes are what fromData matches on, so each must stay distinct.
     */
    UNRELIABLE((byte) 0),
    LOW((byte) 1),
    MEDIUM((byte) 2),
    HIGH((byte) 3);

    private final byte mValue;

    VectorAccuracy(byte value) {
        mValue = value;
    }

    public byte value() {
        return mValue;
    }

    /**
     * An unknown byte gives UNRELIABLE.
     */
    public static VectorAccuracy fromData(byte data) {
        for (VectorAccuracy accuracy : values()) {
            if (accuracy.mValue == data) {
                return accuracy;
            }
        }
        // Any byte outside 0 to 3 lands here, so fromData(b).value() can differ from b; 7 gives 0.
        return UNRELIABLE;
    }
}
