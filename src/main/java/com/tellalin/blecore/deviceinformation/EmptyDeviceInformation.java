/*
 * Backs the interface's EMPTY constant. Every String accessor returns null, while the three
 * byte-array accessors return a zero-length array rather than null. Each byte-array call allocates
 * a new array, so no caller can change what another caller receives.
 */
package com.tellalin.blecore.deviceinformation;

import androidx.annotation.Nullable;

class EmptyDeviceInformation implements DeviceInformation {

    @Override
    @Nullable
    public byte[] systemId() {
        return new byte[0];
    }

    @Override
    @Nullable
    public byte[] regulatoryCertifications() {
        return new byte[0];
    }

    @Override
    @Nullable
    public byte[] pnpId() {
        return new byte[0];
    }

    @Override
    @Nullable
    public String firmwareRevision() {
        return null;
    }

    @Override
    @Nullable
    public String hardwareRevision() {
        return null;
    }

    @Override
    @Nullable
    public String manufacturerName() {
        return null;
    }

    @Override
    @Nullable
    public String modelNumber() {
        return null;
    }

    @Override
    @Nullable
    public String serialNumber() {
        return null;
    }

    @Override
    @Nullable
    public String softwareRevision() {
        return null;
    }
}
