/*
 * Answers upgrade questions for one device from fetched product metadata. The first entry of the
 * metadata's firmware update list is treated as the offered upgrade, and the per-version sensor
 * and gesture lookups scan that same list. Generation and current version are kept as passed in by
 * FirmwareUpgrade.check.
 */
package com.tellalin.wearable.firmwareupgrade;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.services.wearablesensor.GestureInformation;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;

import java.util.List;

class FirmwareUpgradeResultImpl implements FirmwareUpgradeResult
{
    private final int mGeneration;
    private final String mCurrentVersion;
    private final ProductMetadata mMetadata;

    FirmwareUpgradeResultImpl(int generation, @NonNull String currentVersion,
                              @NonNull ProductMetadata metadata)
    {
        mGeneration = generation;
        mCurrentVersion = currentVersion;
        mMetadata = metadata;
    }

    @Override
    public boolean upgradeAvailable()
    {
        final String upgradeVersion = upgradeVersion();
        // True only when an update exists and the parsed current version orders before it under
        // Version.compareTo; an equal or newer current version gives false.
        return upgradeVersion != null
                && Version.parse(mCurrentVersion).compareTo(Version.parse(upgradeVersion)) < 0;
    }

    @Override
    public int productGeneration()
    {
        return mGeneration;
    }

    @Override
    @NonNull
    public String currentVersion()
    {
        return mCurrentVersion;
    }

    @Override
    @Nullable
    public String upgradeVersion()
    {
        final List<FirmwareUpdate> updates = mMetadata.firmwareUpdates();

        // Only index 0 is consulted, so the list's order decides which release is offered; an
        // empty list means no upgrade.
        return !updates.isEmpty() ? updates.get(0).version() : null;
    }

    @Nullable
    @Override
    public PairingInfo pairingInfo()
    {
        return mMetadata.pairingInfo();
    }

    @Override
    @Nullable
    public SensorInformation versionSensorInformation(@NonNull String version)
    {
        final FirmwareUpdate firmwareUpdate = updateForVersion(version);

        return firmwareUpdate != null ? firmwareUpdate.sensorInformation() : null;
    }

    @Override
    @Nullable
    public GestureInformation versionGestureInformation(@NonNull String version)
    {
        final FirmwareUpdate firmwareUpdate = updateForVersion(version);

        return firmwareUpdate != null ? firmwareUpdate.gestureInformation() : null;
    }

    @Nullable
    private FirmwareUpdate updateForVersion(@NonNull String version)
    {
        for (FirmwareUpdate firmwareUpdate : mMetadata.firmwareUpdates())
        {
            if (version.equals(firmwareUpdate.version()))
                return firmwareUpdate;
        }

        return null;
    }
}
