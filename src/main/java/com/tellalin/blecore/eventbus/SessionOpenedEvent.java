package com.tellalin.blecore.eventbus;

import androidx.annotation.NonNull;

/**
 * A session with the device at this address was opened.
 */
public class SessionOpenedEvent implements Event {

    private final String mDeviceAddress;

    public SessionOpenedEvent(@NonNull String deviceAddress) {
        // Stored as given; the NonNull annotation is not checked at runtime.
        mDeviceAddress = deviceAddress;
    }

    @NonNull
    public String deviceAddress() {
        return mDeviceAddress;
    }
}
