/*
 * Null-object device status returned through DeviceStatus.EMPTY: no bonding states, a raw value of
 * zero, sensors not suspended and no suspension reason.
 */
package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.BondingState;

import java.util.EnumSet;
import java.util.Set;

public class EmptyDeviceStatus implements DeviceStatus {
    @NonNull
    @Override
    public Set<BondingState> bondingState() {
        // EnumSet.noneOf builds a new, modifiable set on every call, so a caller's changes never
        // reach later results.
        return EnumSet.noneOf(BondingState.class);
    }

    @Override
    public short rawValue() {
        return 0;
    }

    @Override
    public boolean sensorsSuspended() {
        return false;
    }

    @Nullable
    @Override
    public SensorsSuspensionReason sensorsSuspensionReason() {
        return null;
    }
}
