/*
 * Turns the gesture-information bytes into an unmodifiable list of available gestures in the
 * device's order, dropping unknown and repeated types.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;

import com.tellalin.blecore.Logger;
import com.tellalin.wearable.services.wearablesensor.GestureInformation;
import com.tellalin.wearable.services.wearablesensor.GestureType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gesture information: one byte per available gesture, its gesture type. Unknown types are
 * skipped and logged; an empty array is valid.
 */
class BoseWearableGestureInformation implements GestureInformation {
    @NonNull
    private final List<GestureType> mGestures;

    BoseWearableGestureInformation(@NonNull byte[] data) {
        // The byte count is an upper bound on the number of gestures.
        List<GestureType> gestures = new ArrayList<>(data.length);
        for (byte b : data) {
            GestureType type = GestureType.fromData(b);
            // Keeps each gesture once: bytes for A, B, A give [A, B], and the second A is logged;
            // contains is a linear scan.
            if (GestureType.UNKNOWN.equals(type) || gestures.contains(type)) {
                Logger.e(Logger.Topic.SERVICE, "Ignoring gesture information entry " + b);
            } else {
                gestures.add(type);
            }
        }
        // Wrapped as unmodifiable, so availableGestures can return it directly without callers
        // changing it.
        mGestures = Collections.unmodifiableList(gestures);
    }

    @NonNull
    @Override
    public List<GestureType> availableGestures() {
        return mGestures;
    }

    @Override
    public boolean equals(Object o) {
        // List equality depends on order, so the same gestures in a different order are not equal.
        return o instanceof BoseWearableGestureInformation
                && mGestures.equals(((BoseWearableGestureInformation) o).mGestures);
    }

    @Override
    public int hashCode() {
        return mGestures.hashCode();
    }

    @Override
    public String toString() {
        return "GestureInformation" + mGestures;
    }
}
