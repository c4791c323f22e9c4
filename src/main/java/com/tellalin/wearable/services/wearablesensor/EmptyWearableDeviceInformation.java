/*
 * Null-object device information: empty sensor and gesture sets, DeviceStatus.EMPTY for the
 * status, and zero for both version numbers, the payload, the transmission period and the
 * active-sensor limit.
 */
package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

class EmptyWearableDeviceInformation implements WearableDeviceInformation {

    @NonNull
    @Override
    public Set<SensorType> availableSensors() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    public Set<GestureType> availableGestures() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    public DeviceStatus deviceStatus() {
        return DeviceStatus.EMPTY;
    }

    @Override
    public int majorVersion() {
        return 0;
    }

    @Override
    public int minorVersion() {
        return 0;
    }

    @Override
    public ProductInfo productInfo() {
        // productInfo is the only accessor here that returns null, so callers must check it before
        // reading the id or variant.
        return null;
    }

    @Override
    public int maxPayload() {
        return 0;
    }

    @Override
    public int transmissionPeriod() {
        return 0;
    }

    @Override
    public int maxActiveSensors() {
        return 0;
    }
}
