package com.tellalin.blecore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

import java.util.Set;

/**
 * A connected Bose BLE device instance.
 * <p>
 * An application-developed {@link DeviceFactory} should be used to create this object.
 */
public interface Device {

    /**
     * Initializes a device.
     *
     * @param cancellationToken Cancel initialization
     * @return Completed device
     */
    Task<Device> init(@NonNull CancellationToken cancellationToken);

    /**
     * Tells the device to get ready for bonding.
     *
     * @param cancellationToken Cancel preparation
     * @return Task completed once the device is ready
     */
    Task<Void> bondingModeReady(@NonNull CancellationToken cancellationToken);

    /**
     * Queries the bonding state of the device.
     *
     * @param cancellationToken Cancel the query
     * @return Bonding states
     */
    Task<Set<BondingState>> bondingState(@NonNull CancellationToken cancellationToken);

    /**
     * Stops a device.
     *
     * @param cancellationToken Cancel if possible
     * @return Stopped device
     */
    Task<Device> stop(@NonNull CancellationToken cancellationToken);

}
