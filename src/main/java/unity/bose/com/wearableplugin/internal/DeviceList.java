package unity.bose.com.wearableplugin.internal;

import unity.bose.com.wearableplugin.bridging.DeviceWearable;

/**
 * Which discovered devices the engine lists.
 */
public final class DeviceList {

    private DeviceList() {
    }

    /**
     * A device is listed when it has a name and an address to connect to. Signal strength plays
     * no part, as it changes from one reading to the next.
     */
    public static boolean shouldDisplayDevice(DeviceWearable device) {
        // The checks short-circuit, so isEmpty is never called on a null. An empty name or address
        // is rejected just like a null one.
        return device != null
                && device.getName() != null && !device.getName().isEmpty()
                && device.getAddress() != null && !device.getAddress().isEmpty();
    }
}
