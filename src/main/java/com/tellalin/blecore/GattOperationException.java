/*
 * Records which service and characteristic a GATT read or write failed on, together with the
 * stack's status code.
 */
package com.tellalin.blecore;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * Used for any type of Gatt read/write operation failure.
 */
public class GattOperationException extends Exception {

    private static final long serialVersionUID = 5032555920607716077L;

    private final UUID mService;
    private final UUID mCharacteristic;
    private final int mStatus;

    /**
     * No message is passed to Exception, so getMessage() returns null and callers read the three
     * accessors instead.
     */
    public GattOperationException(@NonNull UUID service, @NonNull UUID characteristic, int status) {
        mService = service;
        mCharacteristic = characteristic;
        mStatus = status;
    }

    public UUID service() {
        return mService;
    }

    public UUID characteristic() {
        return mCharacteristic;
    }

    public int status() {
        return mStatus;
    }
}
