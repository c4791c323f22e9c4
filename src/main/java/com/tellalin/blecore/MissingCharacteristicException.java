package com.tellalin.blecore;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.UUID;

/**
 * Indicates a gatt characteristic is missing.
 */
public class MissingCharacteristicException extends DeviceException {

    private final UUID mService;
    private final UUID mCharacteristic;

    public MissingCharacteristicException(@NonNull UUID service, @NonNull UUID characteristic) {
        // Code 0 matches none of DeviceException's constants. The message is built here because
        // the one-argument constructor would throw for 0.
        super(String.format(Locale.US, "Missing characteristic %s from service %s", characteristic.toString(), service.toString()), 0 /* "missing characteristic error" doesn't have its own error code for now */);

        mService = service;
        mCharacteristic = characteristic;
    }

    public UUID service() {
        return mService;
    }

    public UUID characteristic() {
        return mCharacteristic;
    }
}
