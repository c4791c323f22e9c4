/*
 * Null-object sensor information behind SensorInformation.EMPTY: no sensors or sample periods are
 * listed, value ranges are null and sample lengths are zero for every type, including UNKNOWN.
 */
package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.impl.Range;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class EmptySensorInformation implements SensorInformation {
    @NonNull
    @Override
    public List<SensorType> availableSensors() {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<SamplePeriod> availableSamplePeriods() {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public Set<SamplePeriod> availableSamplePeriods(@NonNull SensorType type) {
        return Collections.emptySet();
    }

    @Nullable
    @Override
    public Range<Short> rawValueRange(@NonNull SensorType type) {
        // Callers must handle null here, since both range lookups return it for every sensor type.
        return null;
    }

    @Override
    public byte sampleLength(@NonNull SensorType type) {
        return 0;
    }

    @Nullable
    @Override
    public Range<Short> scaledValueRange(@NonNull SensorType type) {
        return null;
    }
}
