/*
 * Callback set for GATT events that uses UUIDs in place of the platform's characteristic objects.
 * Connection state and discovery carry raw status codes. Reads, writes and descriptor writes come
 * as separate success and failure methods, and the failure methods carry a status instead of data.
 */
package com.tellalin.blecore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * Receives Gatt connection, service discovery, characteristic and descriptor events.
 */
public interface GattListener {

    void onConnectionStateChange(int status, int newState);

    void onServicesDiscovered(int status);

    void onCharacteristicReadSuccess(@NonNull UUID service, @NonNull UUID characteristic, @Nullable byte[] data);

    void onCharacteristicReadFailure(@NonNull UUID service, @NonNull UUID characteristic, int status);

    /**
     * CharacteristicOpWrite ends its queued op on this method or on onCharacteristicWriteFailure
     * when the service and characteristic match its own.
     */
    void onCharacteristicWriteSuccess(@NonNull UUID service, @NonNull UUID characteristic, @Nullable byte[] data);

    void onCharacteristicWriteFailure(@NonNull UUID service, @NonNull UUID characteristic, int status);

    void onCharacteristicChanged(@NonNull UUID service, @NonNull UUID characteristic, @Nullable byte[] data);

    /**
     * Carries both the characteristic's data and the written descriptor data, and either may be
     * null.
     */
    void onDescriptorWriteSuccess(@NonNull UUID service, @NonNull UUID characteristic, @NonNull UUID descriptor,
                                  @Nullable byte[] characteristicData, @Nullable byte[] descriptorData);

    void onDescriptorWriteFailure(@NonNull UUID service, @NonNull UUID characteristic, @NonNull UUID descriptor, int status);

}
