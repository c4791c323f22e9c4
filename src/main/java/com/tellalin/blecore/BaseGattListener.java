/*
 * Gives empty bodies for the GattListener callbacks, so a subclass overrides only the events it
 * needs and inherits do-nothing versions of the rest.
 */
package com.tellalin.blecore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * Simple base {@link GattListener} implementation that does nothing
 */
public class BaseGattListener implements GattListener {

    /**
     * Receives the raw platform status and new state; when the state is disconnected, any GATT
     * events still queued have already been dropped before this runs.
     */
    @Override
    public void onConnectionStateChange(int status, int newState) {

    }

    @Override
    public void onServicesDiscovered(int status) {

    }

    @Override
    public void onCharacteristicReadFailure(
            @NonNull UUID serviceUuid,
            @NonNull UUID characteristicUuid,
            int status) {

    }

    /**
     * The data may be null because it is the characteristic value read at the time of the platform
     * callback.
     */
    @Override
    public void onCharacteristicReadSuccess(
            @NonNull UUID serviceUuid,
            @NonNull UUID characteristicUuid,
            @Nullable byte[] data) {

    }

    @Override
    public void onCharacteristicWriteFailure(
            @NonNull UUID serviceUuid,
            @NonNull UUID characteristicUuid,
            int status) {

    }

    @Override
    public void onCharacteristicWriteSuccess(
            @NonNull UUID serviceUuid,
            @NonNull UUID characteristicUuid,
            @Nullable byte[] data) {

    }

    @Override
    public void onCharacteristicChanged(
            @NonNull UUID serviceUuid,
            @NonNull UUID characteristicUuid,
            @Nullable byte[] data) {

    }

    @Override
    public void onDescriptorWriteFailure(
            @NonNull UUID serviceUuid,
            @NonNull UUID characteristicUuid,
            @NonNull UUID descriptorUuid,
            int status) {

    }

    /**
     * Carries both values captured at write time: the parent characteristic's and the
     * descriptor's.
     */
    @Override
    public void onDescriptorWriteSuccess(
            @NonNull UUID serviceUuid,
            @NonNull UUID characteristicUuid,
            @NonNull UUID descriptorUuid,
            @Nullable byte[] characteristicData,
            @Nullable byte[] descriptorData) {

    }
}
