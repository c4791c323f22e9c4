/*
 * Wraps the latest scan result for one Bluetooth device and derives a display name once, at
 * construction. The name is taken from the scan record's advertised name, or from the device name
 * when there is no record. A null or blank name falls back to a placeholder. Everything up to the
 * first '-' is stripped when the first manufacturer-specific structure's first data byte is 0x01,
 * 0x02 or 0x03. update swaps in a newer scan result, which changes rssi, equals and hashCode but
 * leaves the device and the local name as they were.
 */
package com.tellalin.blecore;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Container for {@link ScanResult} with specialized logic.
 */
public class DiscoveredDevice {

    private static final String DEFAULT_DEVICE_NAME = "<Bose Product>";

    @NonNull
    private final BluetoothDevice mDevice;

    @NonNull
    private final String mLocalName;

    @NonNull
    private ScanResult mScanResult;

    /**
     * Derives the name again from the other instance's current scan result rather than copying its
     * name.
     */
    public DiscoveredDevice(@NonNull DiscoveredDevice discovered) {
        this(discovered.mScanResult);
    }

    DiscoveredDevice(@NonNull ScanResult scanResult) {
        mScanResult = scanResult;
        mDevice = scanResult.getDevice();
        mLocalName = parseName();
    }

    void update(@NonNull ScanResult scanResult) {
        mScanResult = scanResult;
    }

    @NonNull
    public BluetoothDevice bluetoothDevice() {
        return mDevice;
    }

    /**
     * Read from the BluetoothDevice on each call, so it can differ from localName and can be null.
     */
    @Nullable
    public String name() {
        return mDevice.getName();
    }

    @Nullable
    public String localName() {
        return mLocalName;
    }

    public int rssi() {
        return mScanResult.getRssi();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null || getClass() != other.getClass()) {
            return false;
        }
        DiscoveredDevice that = (DiscoveredDevice) other;
        return Objects.equals(mScanResult, that.mScanResult);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mScanResult);
    }

    private String parseName() {
        ScanRecord record = mScanResult.getScanRecord();
        // A record without a name gives null here, which falls to the placeholder without trying
        // the device name.
        String name = (record != null) ? record.getDeviceName() : mDevice.getName();
        if (name == null || stringIsBlank(name)) {
            name = DEFAULT_DEVICE_NAME;
        }

        if (record != null && nameNeedsCleanup(record)) {
            name = cleanUpName(name);
        }
        return name;
    }

    private static boolean stringIsBlank(@NonNull String str) {
        for (int i = 0, len = str.length(); i < len; ++i) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * For "AB-Name" the offset is 3 and "Name" is returned. With no '-' the offset is 0, and a
     * trailing '-' as in "Name-" makes the offset equal the length; both cases return the name
     * unchanged.
     */
    private static String cleanUpName(@NonNull String originalName) {
        int nameOffset = originalName.indexOf('-') + 1;
        if (nameOffset > 0 && originalName.length() > nameOffset) {
            return originalName.substring(nameOffset);
        } else {
            return originalName;
        }
    }

    /**
     * Walks the raw advertising bytes as length-type-data structures and decides on the first
     * manufacturer-specific one (type 0xFF) alone, by its first data byte.
     */
    private static boolean nameNeedsCleanup(@NonNull ScanRecord scanRecord) {
        byte[] bytes = scanRecord.getBytes();
        // The bound keeps the length, type and one data byte in range. For bytes 02 01 06 05 FF
        // 02, the first structure has type 01, so b moves from 2 to 3. The second has type FF and
        // data byte 02, which returns true.
        for (int b = 0; b < bytes.length - 2; ) {
            // at least two bytes large
            int len = bytes[b++];
            if ((bytes[b++] & 0xff) == 255) {
                // only for manufacturer info
                switch (bytes[b++]) {
                    case 0x01:
                    case 0x02:
                    case 0x03:
                        return true;
                    default:
                        return false;
                }
            } else {
                // The length includes the type byte already read, so len - 1 lands on the next
                // length byte.
                b += len - 1;
            }
        }
        return false;
    }

}
