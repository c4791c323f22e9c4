/*
 * Read-only view of device state, with EMPTY as one shared placeholder whose getters return zero,
 * false or null.
 */
package com.tellalin.wearable.wearabledevice;

import com.tellalin.wearable.services.bmap.AnrInformation;
import com.tellalin.wearable.services.bmap.CncValue;

public interface DeviceProperties {

    int batteryLevel();

    String guid();

    boolean authenticationSupported();

    AnrInformation anr();

    CncValue cnc();

    String productName();
    String protocolVersion();

    DeviceProperties EMPTY = new EmptyDeviceProperties();
}
