/*
 * Describes which sensors and sample periods a device offers, plus the value ranges and sample
 * length of each sensor; EMPTY is the shared default offering none.
 */
package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.impl.Range;

import java.util.List;
import java.util.Set;

/** Sensor information. */
public interface SensorInformation {

    SensorInformation EMPTY = new EmptySensorInformation();

    @NonNull
    List<SensorType> availableSensors();

    @NonNull
    List<SamplePeriod> availableSamplePeriods();

    @NonNull
    Set<SamplePeriod> availableSamplePeriods(@NonNull SensorType type);

    /**
     * Nullable, so a sensor type may have no known raw range.
     */
    @Nullable
    Range<Short> rawValueRange(@NonNull SensorType type);

    byte sampleLength(@NonNull SensorType type);

    @Nullable
    Range<Short> scaledValueRange(@NonNull SensorType type);
}
