package com.tellalin.wearable.simulated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.services.wearablesensor.SamplePeriod;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Models which simulated sensors are turned on and at what sample period, as a value that is never
 * modified in place. Each change returns either this same instance, when nothing would change, or
 * a new one built from a copied enabled list. All enabled sensors share one sample period, which
 * the constructors and changes below leave null once none are enabled. The available and enabled
 * lists are kept as passed in, and the getters hand them back as they are.
 */
class SimulatedSensorConfig implements SensorConfiguration {

    @NonNull private final List<SensorType> mAvailableSensors;
    @NonNull private final List<SensorType> mEnabled;
    @Nullable private final SamplePeriod mSamplePeriod;

    SimulatedSensorConfig(@NonNull List<SensorType> availableSensors) {
        this(availableSensors, Collections.<SensorType>emptyList(), null);
    }

    SimulatedSensorConfig(@NonNull List<SensorType> availableSensors,
                          @NonNull List<SensorType> enabled,
                          @Nullable SamplePeriod samplePeriod) {
        mAvailableSensors = availableSensors;
        mEnabled = enabled;
        mSamplePeriod = samplePeriod;
    }

    @Nullable
    @Override
    public SamplePeriod enabledSensorsSamplePeriod() {
        return mSamplePeriod;
    }

    @NonNull
    @Override
    public SensorConfiguration enabledSensorsSamplePeriod(@Nullable SamplePeriod samplePeriod) {
        // With nothing enabled the period stays unset, which keeps an empty configuration without
        // a period.
        if (mEnabled.isEmpty()){ return this; }
        return new SimulatedSensorConfig(mAvailableSensors, mEnabled, samplePeriod);
    }

    @Override
    public boolean sensorIsEnabled(@NonNull SensorType sensorType) {
        return mEnabled.contains(sensorType);
    }

    @Nullable
    @Override
    public SamplePeriod sensorSamplePeriod(@NonNull SensorType sensorType) {
        if (mEnabled.contains(sensorType)) {
            return mSamplePeriod;
        }
        return null;
    }

    @NonNull
    @Override
    public List<SensorType> allSensors() {
        return mAvailableSensors;
    }

    @NonNull
    @Override
    public List<SensorType> enabledSensors() {
        return mEnabled;
    }

    @NonNull
    @Override
    public List<SensorType> disabledSensors() {
        // A new list is built on each call, in the order of the available list.
        List<SensorType> disabled = new ArrayList<>();
        for (SensorType type : mAvailableSensors) {
            if (!mEnabled.contains(type)) {
                disabled.add(type);
            }
        }
        return disabled;
    }

    @NonNull
    @Override
    public SensorConfiguration disableSensor(@NonNull SensorType sensorType) {
        if (!sensorIsEnabled(sensorType)) { return this; }
        List<SensorType> sensors = new ArrayList<>(mEnabled);
        sensors.remove(sensorType);
        // Removing the last enabled sensor also clears the shared period.
        SamplePeriod period = sensors.isEmpty() ? null : mSamplePeriod;
        return new SimulatedSensorConfig(mAvailableSensors, sensors, period);
    }

    @NonNull
    @Override
    public SensorConfiguration enableSensor(@NonNull SensorType sensorType, @NonNull SamplePeriod samplePeriod) {
        // Enabling a sensor sets the shared period for every enabled sensor: with A at P1,
        // enabling B at P2 leaves both A and B at P2. Enabling a sensor that is already on keeps
        // the old period.
        if (sensorIsEnabled(sensorType)) { return this; }
        List<SensorType> sensors = new ArrayList<>(mEnabled);
        sensors.add(sensorType);
        return new SimulatedSensorConfig(mAvailableSensors, sensors, samplePeriod);
    }

    @NonNull
    @Override
    public SensorConfiguration disableAll() {
        return new SimulatedSensorConfig(mAvailableSensors);
    }
}
