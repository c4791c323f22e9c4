/*
 * Null-object sensor configuration behind SensorConfiguration.EMPTY: all three sensor lists are
 * immutable and empty, every query reports disabled or null, and every change method returns this
 * instance, so edits applied to EMPTY never take effect.
 */
package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

class EmptySensorConfiguration implements SensorConfiguration {

    @NonNull
    @Override
    public List<SensorType> allSensors() {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<SensorType> enabledSensors() {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<SensorType> disabledSensors() {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public SensorConfiguration disableAll() {
        return this;
    }

    @NonNull
    @Override
    public SensorConfiguration disableSensor(@NonNull SensorType type) {
        return this;
    }

    @NonNull
    @Override
    public SensorConfiguration enableSensor(@NonNull SensorType type, @NonNull SamplePeriod period) {
        // The sensor stays disabled after this call; sensorIsEnabled still returns false for the
        // same type.
        return this;
    }

    @Nullable
    @Override
    public SamplePeriod enabledSensorsSamplePeriod() {
        // Returns null, and the setter below ignores its argument, so a period set on EMPTY is
        // never read back.
        return null;
    }

    @NonNull
    @Override
    public SensorConfiguration enabledSensorsSamplePeriod(@Nullable SamplePeriod period) {
        return this;
    }

    @Override
    public boolean sensorIsEnabled(@NonNull SensorType type) {
        return false;
    }

    @Nullable
    @Override
    public SamplePeriod sensorSamplePeriod(@NonNull SensorType type) {
        return null;
    }
}
