/*
 * Describes a sensor configuration in which each sensor is either enabled with a sample period or
 * disabled, with change methods that return a configuration; EMPTY is the shared default with
 * nothing enabled.
 */
package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/** Immutable sensor configuration object, representing a full sensor configuration state. */
public interface SensorConfiguration {

    SensorConfiguration EMPTY = new EmptySensorConfiguration();

    @NonNull List<SensorType> allSensors();

    @NonNull List<SensorType> enabledSensors();

    @NonNull List<SensorType> disabledSensors();

    @NonNull SensorConfiguration disableAll();

    @NonNull SensorConfiguration disableSensor(@NonNull SensorType type);

    @NonNull
    SensorConfiguration enableSensor(@NonNull SensorType type, @NonNull SamplePeriod period);

    /**
     * The getter and the setter below form a pair; both allow null for the period.
     */
    @Nullable
    SamplePeriod enabledSensorsSamplePeriod();

    @NonNull
    SensorConfiguration enabledSensorsSamplePeriod(@Nullable SamplePeriod period);

    boolean sensorIsEnabled(@NonNull SensorType type);

    @Nullable
    SamplePeriod sensorSamplePeriod(@NonNull SensorType type);
}
