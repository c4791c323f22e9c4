package com.tellalin.blecore;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Allows creation of device instances based on scan record.
 */
public interface DeviceFactory {

    /**
     * Whether this factory supports any known device types.
     *
     * @param scanRecord Scan record
     * @return True if scan record represents supported device type
     */
    boolean supportsDevice(@NonNull ScanRecord scanRecord);

    /**
     * Create device instance, possibly null.
     *
     * @param gatt Serialized Gatt instance
     * @param bluetoothDevice Bluetooth device instance
     * @param scanRecord Scan record
     * @return Device instance, or null if not supported
     */
    @Nullable
    Device createDevice(@NonNull SerializedGatt gatt, @NonNull BluetoothDevice bluetoothDevice,
                        @NonNull ScanRecord scanRecord) throws DeviceException;

}
