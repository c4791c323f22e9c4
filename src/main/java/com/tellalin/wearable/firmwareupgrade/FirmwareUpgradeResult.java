package com.tellalin.wearable.firmwareupgrade;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.services.wearablesensor.GestureInformation;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;

/**
 * Checks whether a firmware upgrade is available for a given wearable device.
 */
public interface FirmwareUpgradeResult
{
    /**
     * Check if a firmware upgrade is available for the wearable device.
     *
     * @return True if a firmware upgrade is available.
     */
    boolean upgradeAvailable();

    /**
     * The generation of the device.
     * <p>
     * If {@link DeviceProperties#authenticationSupported()} returns true,
     * the generation is 2; otherwise it is 1.
     *
     * @return The device product generation.
     */
    int productGeneration();

    /**
     * The current firmware version of the device.
     *
     * @return The current firmware version of the device.
     */
    @NonNull
    String currentVersion();

    /**
     * The version of the upgrade.
     * <p>
     * Null is returned if no update is available.
     *
     * @return The upgrade version of the device.
     */
    @Nullable
    String upgradeVersion();

    /**
     * The sensor information for the provided version.
     * <p>
     * Null is returned if no information was found.
     *
     * @param version The version of the upgrade.
     * @return The sensor information for the provided version.
     */
    @Nullable
    SensorInformation versionSensorInformation(@NonNull String version);

    /**
     * The gesture information for the provided version.
     * <p>
     * Null is returned if no information was found.
     *
     * @param version The version of the upgrade.
     * @return The gesture information for the provided version.
     */
    @Nullable
    GestureInformation versionGestureInformation(@NonNull String version);

    /**
     * Product pairing information.
     */
    @Nullable
    PairingInfo pairingInfo();
}
