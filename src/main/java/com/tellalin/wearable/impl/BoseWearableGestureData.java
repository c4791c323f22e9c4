/*
 * Parses a gesture notification once, at construction, into its type and an unsigned 16-bit
 * timestamp; bytes after the third are ignored.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;

import com.tellalin.wearable.sensordata.GestureData;
import com.tellalin.wearable.services.wearablesensor.GestureType;

import java.nio.ByteBuffer;

/**
 * Gesture data, big-endian: byte 0 the gesture type, 1-2 the timestamp (unsigned), like the header
 * of a sensor sample.
 */
class BoseWearableGestureData implements GestureData {
    private static final int SIZE = 3;

    private final GestureType mType;
    private final int mTimestamp;

    BoseWearableGestureData(@NonNull byte[] data) {
        // Data shorter than three bytes is rejected before any read.
        if (data.length < SIZE) {
            throw new IllegalArgumentException("Invalid gesture data (expected minimum length: "
                    + SIZE + " real length: " + data.length + ")");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        mType = GestureType.fromData(buffer.get(0));
        // ByteBuffer reads big-endian by default; the mask turns the signed short unsigned, so
        // bytes FF FE give -2 as a short and 65534 after the mask.
        mTimestamp = buffer.getShort(1) & 0xFFFF;
    }

    @NonNull
    @Override
    public GestureType type() {
        return mType;
    }

    @Override
    public int timestamp() {
        return mTimestamp;
    }

    @Override
    public String toString() {
        return "GestureData{type=" + mType + ", timestamp=" + mTimestamp + '}';
    }
}
