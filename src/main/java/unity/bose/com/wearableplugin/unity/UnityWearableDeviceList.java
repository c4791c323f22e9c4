/*
 * Holds a filtered snapshot of devices, keeping only those DeviceList.shouldDisplayDevice accepts,
 * with bounds-checked index access.
 */
package unity.bose.com.wearableplugin.unity;

import java.util.ArrayList;

import unity.bose.com.wearableplugin.bridging.DeviceWearable;
import unity.bose.com.wearableplugin.internal.DeviceList;

public class UnityWearableDeviceList {
    private ArrayList<DeviceWearable> list;

    public UnityWearableDeviceList(ArrayList<DeviceWearable> l) {
        // Builds a new list, so later changes to the passed list don't affect it; input order is
        // kept.
        list = new ArrayList<DeviceWearable>();
        for (int i = 0; i < l.size(); i++) {
            DeviceWearable dw = l.get(i);
            if (DeviceList.shouldDisplayDevice(dw)) {
                list.add(dw);
            }
        }
    }

    public int getDeviceCount() {
        return list.size();
    }

    public DeviceWearable getDevice(int index) {
        // Out-of-range indexes, negatives included, return null instead of throwing.
        if (index >= 0 && index < list.size()) {
            return list.get(index);
        }
        else {
            return null;
        }
    }
}
