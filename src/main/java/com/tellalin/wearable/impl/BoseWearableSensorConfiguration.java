/*
 * Parses the device's sensor configuration into an insertion-ordered map from sensor to period,
 * with null meaning off. data() writes the map back in the same order, and every query is derived
 * from the map. Edits copy the map, so existing instances never change and can be shared.
 * enableSensor and the period setter keep all enabled sensors on one period through withPeriod,
 * and copy() rebuilds an instance from any SensorConfiguration.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.Logger;
import com.tellalin.wearable.services.wearablesensor.SamplePeriod;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sensor configuration as 3-byte entries, read big-endian: byte 0 the sensor type, 1-2 the sample
 * period in milliseconds, 0 when the sensor is off. Entries of unknown sensors or periods and
 * trailing bytes shorter than an entry are logged and skipped. Immutable: every change returns this,
 * when nothing changes, or a new configuration. As in the simulated configuration, enabling a
 * sensor gives its period to every enabled sensor.
 */
class BoseWearableSensorConfiguration implements SensorConfiguration {
    private static final int ENTRY_SIZE = 3;

    /**
     * Sensors in wire order, each with its period, or null when off.
     */
    @NonNull
    private final Map<SensorType, SamplePeriod> mPeriods;

    BoseWearableSensorConfiguration(@NonNull byte[] data) {
        mPeriods = new LinkedHashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int pos = 0;
        // Seven bytes give entries at 0 and 3 and leave pos at 6, so the check after the loop logs
        // 1 extra byte.
        for (; pos + ENTRY_SIZE <= data.length; pos += ENTRY_SIZE) {
            SensorType type = SensorType.fromData(buffer.get(pos));
            short millis = buffer.getShort(pos + 1);
            // An unknown sensor is left out of the map entirely, so data() will not write it back.
            if (SensorType.UNKNOWN.equals(type)) {
                Logger.e(Logger.Topic.SERVICE, "Ignoring unknown sensor type " + buffer.get(pos));
                continue;
            }
            SamplePeriod period = null;
            // A zero period means off; a nonzero period that fromMillis rejects is logged, and the
            // sensor is kept as off, so data() later writes 0 for it.
            if (millis != 0) {
                try {
                    period = SamplePeriod.fromMillis(millis);
                } catch (IllegalArgumentException e) {
                    Logger.e(Logger.Topic.SERVICE, "Ignoring period of " + type + ": " + e.getMessage());
                }
            }
            // A repeated sensor takes the later period but keeps its first position.
            mPeriods.put(type, period);
        }
        if (pos != data.length) {
            Logger.e(Logger.Topic.SERVICE, "Incomplete sensor configuration data, got extra " + (data.length - pos) + " bytes");
        }
    }

    private BoseWearableSensorConfiguration(@NonNull Map<SensorType, SamplePeriod> periods) {
        mPeriods = periods;
    }

    /**
     * allSensors fixes the order first; enabledSensors then adds any enabled sensor that
     * allSensors lacks. A disabled sensor's period is null, so it stays off.
     */
    static BoseWearableSensorConfiguration copy(@NonNull SensorConfiguration configuration) {
        Map<SensorType, SamplePeriod> periods = new LinkedHashMap<>();
        for (SensorType type : configuration.allSensors()) {
            periods.put(type, configuration.sensorSamplePeriod(type));
        }
        for (SensorType type : configuration.enabledSensors()) {
            periods.put(type, configuration.sensorSamplePeriod(type));
        }
        return new BoseWearableSensorConfiguration(periods);
    }

    @NonNull
    byte[] data() {
        ByteBuffer buffer = ByteBuffer.allocate(mPeriods.size() * ENTRY_SIZE);
        for (Map.Entry<SensorType, SamplePeriod> entry : mPeriods.entrySet()) {
            buffer.put(entry.getKey().value());
            // putShort is big-endian, matching the parse, and an off sensor is written as 0.
            buffer.putShort(entry.getValue() != null ? entry.getValue().milliseconds() : 0);
        }
        return buffer.array();
    }

    @NonNull
    @Override
    public List<SensorType> allSensors() {
        return new ArrayList<>(mPeriods.keySet());
    }

    @NonNull
    @Override
    public List<SensorType> enabledSensors() {
        List<SensorType> enabled = new ArrayList<>();
        for (Map.Entry<SensorType, SamplePeriod> entry : mPeriods.entrySet()) {
            if (entry.getValue() != null) {
                enabled.add(entry.getKey());
            }
        }
        return enabled;
    }

    @NonNull
    @Override
    public List<SensorType> disabledSensors() {
        // allSensors returns a fresh list, so removeAll leaves the map untouched.
        List<SensorType> disabled = allSensors();
        disabled.removeAll(enabledSensors());
        return disabled;
    }

    @NonNull
    @Override
    public SensorConfiguration disableAll() {
        // Turns every sensor off and always returns a new instance, even when all sensors were
        // already off.
        return new BoseWearableSensorConfiguration(withPeriod(null, false));
    }

    @NonNull
    @Override
    public SensorConfiguration disableSensor(@NonNull SensorType type) {
        // A sensor missing from the map also reads as off, so disabling it returns this.
        if (!sensorIsEnabled(type)) {
            return this;
        }
        Map<SensorType, SamplePeriod> periods = new LinkedHashMap<>(mPeriods);
        periods.put(type, null);
        return new BoseWearableSensorConfiguration(periods);
    }

    @NonNull
    @Override
    public SensorConfiguration enableSensor(@NonNull SensorType type, @NonNull SamplePeriod period) {
        // An already enabled sensor keeps its current period, and this is returned unchanged.
        if (sensorIsEnabled(type)) {
            return this;
        }
        // Moves every enabled sensor to the new period first: if A runs at one period and B is
        // enabled at 20 ms, A moves to 20 ms as well. A sensor new to the map is added at the end.
        Map<SensorType, SamplePeriod> periods = withPeriod(period, true);
        periods.put(type, period);
        return new BoseWearableSensorConfiguration(periods);
    }

    /**
     * The period all enabled sensors share; null when none is enabled or their periods differ.
     */
    @Nullable
    @Override
    public SamplePeriod enabledSensorsSamplePeriod() {
        // Periods {A: 20 ms, B: off, C: 20 ms} give 20 ms; {A: 20 ms, C: 40 ms} give null at C.
        SamplePeriod shared = null;
        for (SamplePeriod period : mPeriods.values()) {
            if (period != null) {
                if (shared != null && shared != period) {
                    return null;
                }
                shared = period;
            }
        }
        return shared;
    }

    @NonNull
    @Override
    public SensorConfiguration enabledSensorsSamplePeriod(@Nullable SamplePeriod period) {
        // With nothing enabled this returns unchanged, so this setter never turns a sensor on;
        // null with sensors enabled turns them all off.
        if (enabledSensors().isEmpty()) {
            return this;
        }
        return new BoseWearableSensorConfiguration(withPeriod(period, true));
    }

    @Override
    public boolean sensorIsEnabled(@NonNull SensorType type) {
        return mPeriods.get(type) != null;
    }

    @Nullable
    @Override
    public SamplePeriod sensorSamplePeriod(@NonNull SensorType type) {
        return mPeriods.get(type);
    }

    /**
     * A copy of the periods with every enabled sensor, or every sensor when not only enabled ones,
     * at this period.
     */
    @NonNull
    private Map<SensorType, SamplePeriod> withPeriod(@Nullable SamplePeriod period, boolean enabledOnly) {
        // Works on a copy so this instance's map is untouched; setValue through the entry set
        // keeps key order.
        Map<SensorType, SamplePeriod> periods = new LinkedHashMap<>(mPeriods);
        for (Map.Entry<SensorType, SamplePeriod> entry : periods.entrySet()) {
            if (!enabledOnly || entry.getValue() != null) {
                entry.setValue(period);
            }
        }
        return periods;
    }

    @Override
    public boolean equals(Object o) {
        // Map equality ignores order, so the same periods in different wire order compare equal.
        return o instanceof BoseWearableSensorConfiguration
                && mPeriods.equals(((BoseWearableSensorConfiguration) o).mPeriods);
    }

    @Override
    public int hashCode() {
        return mPeriods.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("SensorConfiguration{");
        for (SensorType type : enabledSensors()) {
            // get is never null here, because enabledSensors lists only sensors that have a
            // period.
            builder.append(type).append('=').append(mPeriods.get(type).milliseconds()).append("ms ");
        }
        return builder.append('}').toString();
    }
}
