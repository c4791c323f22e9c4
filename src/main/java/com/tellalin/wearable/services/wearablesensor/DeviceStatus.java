package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.BondingState;

import java.util.Set;

/** Information specific to device status including bonding and suspension details. */
public interface DeviceStatus {

    /**
     * Shared default used where no status has been received; it reports no bonding, a raw value of
     * 0 and no suspension.
     */
    DeviceStatus EMPTY = new EmptyDeviceStatus();

    @NonNull
    Set<BondingState> bondingState();

    /**
     * The undecoded status word the other accessors are derived from.
     */
    short rawValue();

    boolean sensorsSuspended();

    @Nullable
    SensorsSuspensionReason sensorsSuspensionReason();

}
