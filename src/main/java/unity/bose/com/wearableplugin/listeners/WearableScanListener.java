package unity.bose.com.wearableplugin.listeners;

import unity.bose.com.wearableplugin.bridging.DeviceWearable;

/**
 * Told of devices found and lost while scanning.
 */
public interface WearableScanListener {
    void onDiscovery(DeviceWearable device);

    /**
     * WearablePlugin removes the first listed entry equal to this device, so equals decides which
     * entry goes.
     */
    void onRemove(DeviceWearable device);
}
