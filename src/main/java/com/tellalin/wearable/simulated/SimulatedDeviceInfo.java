/*
 * Answers device-information queries for a simulated wearable with the host phone's own build
 * properties, so a simulated session can report an identity without hardware. The byte-array
 * fields return empty arrays rather than null.
 */
package com.tellalin.wearable.simulated;

import android.os.Build;

import androidx.annotation.Nullable;

import com.tellalin.blecore.deviceinformation.DeviceInformation;

class SimulatedDeviceInfo implements DeviceInformation {

    @Nullable
    @Override
    public byte[] systemId() {
        return new byte[0];
    }

    @Nullable
    @Override
    public String modelNumber() {
        return Build.MODEL;
    }

    @Nullable
    @Override
    public String serialNumber() {
        // The serial number is filled from the product name.
        return Build.PRODUCT;
    }

    @Nullable
    @Override
    public String firmwareRevision() {
        // Reports the API level as a decimal string, so level 30 gives "30".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Nullable
    @Override
    public String hardwareRevision() {
        return Build.HARDWARE;
    }

    @Nullable
    @Override
    public String softwareRevision() {
        return Build.VERSION.CODENAME;
    }

    @Nullable
    @Override
    public String manufacturerName() {
        return Build.MANUFACTURER;
    }

    @Nullable
    @Override
    public byte[] regulatoryCertifications() {
        return new byte[0];
    }

    @Nullable
    @Override
    public byte[] pnpId() {
        return new byte[0];
    }
}
