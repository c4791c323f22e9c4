/*
 * Null-object DeviceProperties behind DeviceProperties.EMPTY; it holds no state, so a single
 * instance can be shared freely.
 */
package com.tellalin.wearable.wearabledevice;

import com.tellalin.wearable.services.bmap.AnrInformation;
import com.tellalin.wearable.services.bmap.CncValue;

public class EmptyDeviceProperties implements DeviceProperties {


    @Override
    public int batteryLevel() {
        // Zero here looks the same as a real battery reading of zero, so only the identity of the
        // instance marks the placeholder.
        return 0;
    }

    @Override
    public String guid() {
        // This and the other object getters return null, so callers reading guid, anr, cnc,
        // productName or protocolVersion must check for null.
        return null;
    }

    @Override
    public boolean authenticationSupported() {
        return false;
    }

    @Override
    public AnrInformation anr() {
        return null;
    }

    @Override
    public CncValue cnc() {
        return null;
    }

    @Override
    public String productName() {
        return null;
    }

    @Override
    public String protocolVersion() {
        return null;
    }
}
