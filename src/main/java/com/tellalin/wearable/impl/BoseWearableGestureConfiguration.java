/*
 * Parses the device's gesture configuration into an insertion-ordered map from gesture to enabled
 * flag, writes it back with data(), and answers every query from that map. Parsed entries keep
 * wire order; gestures that only the information lists follow them. Each change copies the map, so
 * an instance never changes after construction. copy() rebuilds an instance from any
 * GestureConfiguration.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;

import com.tellalin.blecore.Logger;
import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.GestureType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gesture configuration as 2-byte entries: byte 0 the gesture type, 1 enabled (1) or not (0).
 * Gestures the gesture information lists but the entries leave out count as disabled. Entries of
 * unknown gestures and a trailing odd byte are logged and skipped. Immutable: every change returns
 * a new configuration.
 */
class BoseWearableGestureConfiguration implements GestureConfiguration {
    private static final int ENTRY_SIZE = 2;

    /**
     * Key order is the order data() writes entries in.
     */
    @NonNull
    private final Map<GestureType, Boolean> mEnabled;

    BoseWearableGestureConfiguration(@NonNull byte[] data, @NonNull BoseWearableGestureInformation information) {
        mEnabled = new LinkedHashMap<>();
        int pos = 0;
        // Stops when fewer than two bytes remain: 5 bytes give two entries and leave pos at 4, so
        // the check below logs 1 extra byte.
        for (; pos + ENTRY_SIZE <= data.length; pos += ENTRY_SIZE) {
            GestureType type = GestureType.fromData(data[pos]);
            if (GestureType.UNKNOWN.equals(type)) {
                Logger.e(Logger.Topic.SERVICE, "Ignoring unknown gesture type " + data[pos]);
            } else {
                // Any nonzero byte reads as enabled, so 0x02 becomes true and is written back as
                // 1; a repeated type takes the later flag but keeps its first position.
                mEnabled.put(type, data[pos + 1] != 0);
            }
        }
        if (pos != data.length) {
            Logger.e(Logger.Topic.SERVICE, "Incomplete gesture configuration data, got extra " + (data.length - pos) + " bytes");
        }
        // Appends the listed gestures the data left out, disabled, after the parsed entries.
        for (GestureType type : information.availableGestures()) {
            if (!mEnabled.containsKey(type)) {
                mEnabled.put(type, false);
            }
        }
    }

    private BoseWearableGestureConfiguration(@NonNull Map<GestureType, Boolean> enabled) {
        mEnabled = enabled;
    }

    /**
     * Information gestures are put first to fix their order; the configuration's own gestures then
     * overwrite the values and add any that the information lacks at the end.
     */
    static BoseWearableGestureConfiguration copy(@NonNull GestureConfiguration configuration,
                                                 @NonNull BoseWearableGestureInformation information) {
        Map<GestureType, Boolean> enabled = new LinkedHashMap<>();
        for (GestureType type : information.availableGestures()) {
            enabled.put(type, configuration.gestureEnabled(type));
        }
        for (GestureType type : configuration.allGestures()) {
            enabled.put(type, configuration.gestureEnabled(type));
        }
        return new BoseWearableGestureConfiguration(enabled);
    }

    @NonNull
    byte[] data() {
        // Sized to exactly two bytes per entry, so array() returns no unused bytes.
        ByteBuffer buffer = ByteBuffer.allocate(mEnabled.size() * ENTRY_SIZE);
        for (Map.Entry<GestureType, Boolean> entry : mEnabled.entrySet()) {
            buffer.put(entry.getKey().value());
            buffer.put((byte) (entry.getValue() ? 1 : 0));
        }
        return buffer.array();
    }

    @NonNull
    @Override
    public List<GestureType> allGestures() {
        // A new list, so callers cannot change the map through it.
        return new ArrayList<>(mEnabled.keySet());
    }

    @NonNull
    @Override
    public Set<GestureType> enabledGestures() {
        Set<GestureType> enabled = EnumSet.noneOf(GestureType.class);
        for (Map.Entry<GestureType, Boolean> entry : mEnabled.entrySet()) {
            if (entry.getValue()) {
                enabled.add(entry.getKey());
            }
        }
        return enabled;
    }

    @NonNull
    @Override
    public GestureConfiguration disableAll() {
        return withAll(false);
    }

    @NonNull
    @Override
    public GestureConfiguration enableAll() {
        return withAll(true);
    }

    @NonNull
    @Override
    public GestureConfiguration gestureEnabled(@NonNull GestureType type, boolean enabled) {
        // A gesture not yet in the map is added at the end and will be written by data().
        Map<GestureType, Boolean> copy = new LinkedHashMap<>(mEnabled);
        copy.put(type, enabled);
        return new BoseWearableGestureConfiguration(copy);
    }

    @Override
    public boolean gestureEnabled(@NonNull GestureType type) {
        // Reading a missing key through Boolean.TRUE.equals yields false instead of failing when a
        // null is unboxed.
        return Boolean.TRUE.equals(mEnabled.get(type));
    }

    @NonNull
    private GestureConfiguration withAll(boolean enabled) {
        Map<GestureType, Boolean> copy = new LinkedHashMap<>(mEnabled);
        // replaceAll keeps every key and its order and changes only the flags.
        copy.replaceAll((type, value) -> enabled);
        return new BoseWearableGestureConfiguration(copy);
    }

    @Override
    public boolean equals(Object o) {
        // Map equality ignores order, so two configurations with the same flags in different wire
        // order are equal.
        return o instanceof BoseWearableGestureConfiguration
                && mEnabled.equals(((BoseWearableGestureConfiguration) o).mEnabled);
    }

    @Override
    public int hashCode() {
        return mEnabled.hashCode();
    }

    @Override
    public String toString() {
        return "GestureConfiguration{enabled=" + enabledGestures() + '}';
    }
}
