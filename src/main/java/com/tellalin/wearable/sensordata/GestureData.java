package com.tellalin.wearable.sensordata;

import androidx.annotation.NonNull;

import com.tellalin.wearable.services.wearablesensor.GestureType;

/**
 * Represents a touch gesture.
 * <p>
 * It contains information about which gesture was detected.
 */
public interface GestureData {

    /**
     * Returns the gesture type that was detected.
     *
     * @return a {@link GestureType} instance representing the detected gesture.
     */
    @NonNull
    GestureType type();

    /**
     * Returns the time when the gesture was detected.
     *
     * @return integer timestamp indicating the time when the gesture was detected.
     */
    int timestamp();
}
