package com.tellalin.blecore;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;
import java.util.UUID;

/**
 * Provides precise device identification criteria.
 */
public interface DeviceIdentification {

    /**
     * Service uuids expected to be advertised.
     * Extra service uuids not listed here are allowed.
     *
     * @return Set, possibly empty
     */
    @NonNull
    Set<UUID> requiredAdvertisedServiceUuids();

    /**
     * Service uuids that will prevent a device from being a match.
     * Use with care.
     *
     * @return Set, possibly empty
     */
    @NonNull
    Set<UUID> forbiddenAdvertisedServiceUuids();

    /**
     * Any service that this device must have to be considered a match.
     * Extra services are allowed.
     *
     * @return Set of service uuids, possibly empty
     */
    @NonNull
    Set<UUID> requiredServiceUuids();

    /**
     * Whether this device can (probably?) be discovered by advertisement data.
     *
     * @param manufacturerSpecificData Manufacturer-specific data
     * @return True if device can be discovered by bose advertisement data
     */
    boolean advertisementFilter(@Nullable SparseArray<byte[]> manufacturerSpecificData);

}
