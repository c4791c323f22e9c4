/*
 * Hands out the simulated Bluetooth manager, building a new instance on every call.
 */
package unity.bose.com.wearableplugin.simulation;

import unity.bose.com.wearableplugin.bridging.WearableBluetoothManager;
import unity.bose.com.wearableplugin.bridging.WearableSDK;

public class SimulatedWearableSDK implements WearableSDK {
    @Override
    public WearableBluetoothManager getBluetoothManager() {
        return new SimulatedBluetoothManager();
    }
}
