package com.tellalin.wearable.impl;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.BondingState;
import com.tellalin.blecore.Device;
import com.tellalin.blecore.DeviceException;
import com.tellalin.blecore.DeviceIdentification;
import com.tellalin.blecore.deviceinformation.DeviceInformation;
import com.tellalin.blecore.deviceinformation.DeviceInformationService;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * A Bose device that add support for upgradable products when BMAP over GAIA is prioritized.
 */
class ConditionallyUpgradeableBoseDevice implements Device
{
    /**
     * Generation of device returned in the {@link DeviceException#firmwareUpdateRequired(int)}.
     */
    private static final int GENERATION = 1;

    /**
     * {@link UpgradeableBoseDevice}'s BMAP over GAIA UUID.
     */
    // Note: This device may also advertise the required WEARABLE_SENSOR_SERVICE_UUID. However,
    //       we fail the discovery if we ever see it.
    private static final Set<UUID> REQUIRED_UUIDS =
            Collections.singleton(com.tellalin.blecore.util.Util.btUuid("FEBE"));
    /**
     * A device that also advertises the wearable sensor service is excluded here. It then matches
     * BoseWearableDevice, which comes first in the factory list.
     */
    private static final Set<UUID> FORBIDDEN_UUIDS =
            Collections.singleton(BoseWearableSensorService.IDENTIFICATION.identifier());
    /**
     * Official Bose bluetooth manufacturer code, in little-endian format. This is
     * in the manufacturer-specific-data in the bluetooth advertisement packet. It should be
     * used in conjunction with the {@link #REQUIRED_UUIDS}.
     */
    private static final int MANUFACTURER_CODE = ByteBuffer.allocate(2)
            .put((byte)0x01)
            .put((byte)0x09)
            .order(ByteOrder.LITTLE_ENDIAN)
            .getShort(0);

    /**
     * Unique identification information for this device.
     */
    static final DeviceIdentification IDENTIFICATION = new DeviceIdentification()
    {
        @NonNull
        @Override
        public Set<UUID> requiredAdvertisedServiceUuids()
        {
            return REQUIRED_UUIDS;
        }

        @NonNull
        @Override
        public Set<UUID> forbiddenAdvertisedServiceUuids()
        {
            return FORBIDDEN_UUIDS;
        }

        @NonNull
        @Override
        public Set<UUID> requiredServiceUuids()
        {
            // Go through device information since that's all we can reliably assume.
            return Collections.singleton(DeviceInformationService.IDENTIFICATION.identifier());
        }

        @Override
        public boolean advertisementFilter(@Nullable SparseArray<byte[]> manufacturerSpecificData)
        {
            // Null or empty manufacturer data never matches. The key is MANUFACTURER_CODE: bytes
            // 0x01 0x09 read little-endian give 0x0901.
            return manufacturerSpecificData != null &&
                   manufacturerSpecificData.size() > 0 &&
                   // There is a manufacturer code for Bose, so we check it's included.
                   manufacturerSpecificData.get(MANUFACTURER_CODE) != null;
        }
    };

    /**
     * The service that gives us the serial number.
     */
    @NonNull
    private final DeviceInformationService mDeviceInformationService;

    /**
     * Create a new ConditionallyUpgradeableBoseDevice from a service.
     *
     * @param deviceInformationService The service that gives us the serial number.
     */
    ConditionallyUpgradeableBoseDevice(@NonNull DeviceInformationService deviceInformationService)
    {
        mDeviceInformationService = deviceInformationService;
    }

    // region Device impl

    @Override
    public Task<Device> init(@NonNull final CancellationToken cancellationToken)
    {
        // This never yields a Device. It always fails, with firmwareUpdateRequired or
        // unsupportedDevice. If requestData failed, getResult throws and the returned task fails
        // with that error.
        return mDeviceInformationService.requestData(cancellationToken)
                .continueWithTask(new Continuation<DeviceInformation, Task<Device>>()
                {
                    @Override
                    public Task<Device> then(@NonNull Task<DeviceInformation> task)
                    {
                        String maybeSerialNumber = task.getResult().serialNumber();
                        // A null serial number counts as not upgradeable, so it gives
                        // unsupportedDevice.
                        if (isUpgradeable(maybeSerialNumber))
                        {
                            return Tasks.forException(DeviceException.firmwareUpdateRequired(GENERATION));
                        }
                        else
                        {
                            return Tasks.forException(DeviceException.unsupportedDevice());
                        }
                    }
                });
    }

    /**
     * There is nothing to stop or bond, so these complete immediately with empty results.
     */
    @Override
    public Task<Device> stop(@NonNull CancellationToken cancellationToken)
    {
        return Tasks.forResult(null);
    }

    @Override
    public Task<Set<BondingState>> bondingState(@NonNull CancellationToken cancellationToken)
    {
        return Tasks.forResult(Collections.emptySet());
    }

    @Override
    public Task<Void> bondingModeReady(@NonNull CancellationToken cancellationToken)
    {
        // Bonding will not happen before updating.
        return Tasks.forException(DeviceException.bondingFailed());
    }
    // endregion

    // region Private methods

    private boolean isUpgradeable(@Nullable String maybeSerialNumber)
    {
        // TODO - make this not hard-coded.
        return maybeSerialNumber != null && maybeSerialNumber.endsWith("AZ");
    }
    // endregion
}
