package com.tellalin.wearable.simulated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.impl.Range;
import com.tellalin.wearable.services.wearablesensor.SamplePeriod;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;
import com.tellalin.wearable.services.wearablesensor.SensorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Describes a simulated sensor set in which any sensor type offers every sample period. No value
 * ranges or sample lengths are known, so ranges are null and lengths are zero.
 */
class SimulatedSensorInfo implements SensorInformation {
    private final List<SensorType> mSensors;

    SimulatedSensorInfo(@NonNull List<SensorType> sensors) {
        mSensors = sensors;
    }

    @NonNull
    @Override
    public List<SensorType> availableSensors() {
        return mSensors;
    }

    @NonNull
    @Override
    public List<SamplePeriod> availableSamplePeriods() {
        // Copies the full period set into a list, so the list's order follows the set's iteration
        // order.
        return new ArrayList<>(SamplePeriod.all());
    }

    @NonNull
    @Override
    public Set<SamplePeriod> availableSamplePeriods(@NonNull SensorType sensorType) {
        // The sensor type is ignored: any type, listed or not, gets the full set.
        return SamplePeriod.all();
    }

    @Nullable
    @Override
    public Range<Short> rawValueRange(@NonNull SensorType sensorType) {
        return null;
    }

    @Nullable
    @Override
    public Range<Short> scaledValueRange(@NonNull SensorType sensorType) {
        return null;
    }

    @Override
    public byte sampleLength(@NonNull SensorType sensorType) {
        return 0;
    }
}
