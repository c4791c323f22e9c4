/*
 * Receives devices found or removed during a scan, and scan failures as a ScanError.
 */
package com.tellalin.blecore;

import androidx.annotation.NonNull;

/**
 * Scan listener
 */
public interface ScanListener {

    void onDeviceFound(@NonNull DiscoveredDevice device);

    void onDeviceRemoved(@NonNull DiscoveredDevice device);

    void onError(@NonNull ScanError error);

}
