package com.tellalin.wearable.sensordata;

import androidx.annotation.NonNull;

import com.tellalin.wearable.IntentsCheckFailedException;
import com.tellalin.wearable.Result;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SamplePeriod;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;
import com.tellalin.wearable.services.wearablesensor.SensorType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Responsible to validate Intents against what is available in the device.
 */
public final class IntentValidator {

    private IntentValidator() {
        // Prevent initialization
    }

    /**
     * Validates SensorIntent and GestureIntent objects against the device's {@link SensorInformation}.
     *
     * @param sensorIntent received with {@link SensorIntent}.
     * @param sensorInformation {@link SensorInformation} instance to be used to check for compatibility.
     * @param gestureIntent received with {@link com.tellalin.wearable.sensordata.GestureIntent}.
     * @param availableGestures a {@link java.util.Collection} of {@link GestureType} to be checked against the input touch gestures.
     * @return the result of the verification procedure.
     */
    public static Result<Void> validate(@NonNull SensorIntent sensorIntent, @NonNull SensorInformation sensorInformation, @NonNull GestureIntent gestureIntent, @NonNull Collection<GestureType> availableGestures) {
        // Requested sensors the device does not list.
        Set<SensorType> unknownSensors = new HashSet<>(sensorIntent.sensors());
        unknownSensors.removeAll(sensorInformation.availableSensors());

        // Periods are pooled across all requested sensors. A period passes if any requested sensor
        // supports it, not only if every one does. Requesting sensors supporting 20 ms and 40 ms
        // respectively with both periods passes.
        Set<SamplePeriod> availablePeriods = new HashSet<>();
        // With no sensors requested the pool stays empty, so every requested period counts as
        // unknown.
        for (SensorType sensor : sensorIntent.sensors()) {
            availablePeriods.addAll(sensorInformation.availableSamplePeriods(sensor));
        }
        Set<SamplePeriod> unknownPeriods = new HashSet<>(sensorIntent.samplePeriods());
        unknownPeriods.removeAll(availablePeriods);

        // Requested gestures missing from availableGestures.
        Set<GestureType> unknownGestures = new HashSet<>(gestureIntent.gestures());
        unknownGestures.removeAll(availableGestures);

        // All three checks run before deciding, so a failure reports every mismatch at once.
        if (unknownSensors.isEmpty() && unknownPeriods.isEmpty() && unknownGestures.isEmpty()) {
            return Result.success(null);
        } else {
            return Result.failure(new IntentsCheckFailedException(unknownSensors, unknownPeriods, unknownGestures));
        }
    }
}
