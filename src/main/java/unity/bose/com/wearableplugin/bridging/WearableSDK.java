package unity.bose.com.wearableplugin.bridging;

/**
 * An SDK the plug-in can run on; it hands out the Bluetooth manager.
 */
public interface WearableSDK {
    /**
     * WearablePlugin asks for the manager once and keeps it for its whole life.
     */
    WearableBluetoothManager getBluetoothManager();
}
