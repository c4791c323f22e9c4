/*
 * Carries code 4 with a message that lists the sensors, sample periods and gestures the intents
 * asked for but the device lacks. Code 4 keeps it apart from the base codes 1 and 2 and the device
 * codes 3 and 130.
 */
package com.tellalin.wearable;

import androidx.annotation.NonNull;

import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SamplePeriod;
import com.tellalin.wearable.services.wearablesensor.SensorType;

import java.util.Set;

/**
 * Sensor and gesture intents asked for sensors, sample periods or gestures the device lacks.
 */
public class IntentsCheckFailedException extends BoseWearableException {

    public static final int INTENTS_CHECK_FAILED = 4;

    private static final long serialVersionUID = 1L;

    public IntentsCheckFailedException(@NonNull Set<SensorType> unknownSensors,
                                       @NonNull Set<SamplePeriod> unknownPeriods,
                                       @NonNull Set<GestureType> unknownGestures) {
        // The message is built once, here, from each set's toString; an empty set prints as [].
        super("Intents not supported: sensors " + unknownSensors + ", sample periods " + unknownPeriods
                + ", gestures " + unknownGestures, INTENTS_CHECK_FAILED);
    }
}
