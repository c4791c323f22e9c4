package com.tellalin.blecore.deviceinformation;

import androidx.annotation.Nullable;

/**
 * Read-only view of the Bluetooth Device Information Service values of one device; every accessor
 * may return null when the value was not read or the characteristic is absent.
 */
public interface DeviceInformation {

    /**
     * Shared placeholder for when nothing has been read yet; its byte accessors return empty
     * arrays rather than null.
     */
    DeviceInformation EMPTY = new EmptyDeviceInformation();

    /**
     * @return The System ID value as an eight-octet structure, or null if not available.
     */
    @Nullable
    byte[] systemId();

    /**
     * @return The Model Number String value as type utf8s, or null if not available.
     */
    @Nullable
    String modelNumber();

    /**
     * @return The Serial Number String value as type utf8s, or null if not available.
     */
    @Nullable
    String serialNumber();

    /***
     * @return The Firmware Revision String value as type utf8s, or null if not available.
     */
    @Nullable
    String firmwareRevision();

    /**
     * @return The Hardware Revision String value as type utf8s, or null if not available.
     */
    @Nullable
    String hardwareRevision();

    /**
     * @return The Software Revision String value as type utf8s, or null if not available.
     */
    @Nullable
    String softwareRevision();

    /**
     * @return The Manufacturer Name String value as type utf8s, or null if not available.
     */
    @Nullable
    String manufacturerName();

    /**
     * @return The IEEE 11073-20601 Regulatory Certification Data List as a byte array, or null
     * if not available.
     */
    @Nullable
    byte[] regulatoryCertifications();

    /**
     * @return The PnP ID as byte array, or null if not available.
     */
    @Nullable
    byte[] pnpId();
}
