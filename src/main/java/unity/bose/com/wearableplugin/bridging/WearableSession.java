package unity.bose.com.wearableplugin.bridging;

import com.tellalin.wearable.wearabledevice.WearableDevice;

import unity.bose.com.wearableplugin.listeners.Completion;

/**
 * A session with one device; open completes with null on success or with the error.
 */
public interface WearableSession {
    DeviceWearable getDevice();

    /**
     * WearablePlugin adds its listener here only after open completes with null.
     */
    WearableDevice getWearableDevice();

    WearableSessionDelegate getDelegate();

    void setDelegate(WearableSessionDelegate delegate);

    /**
     * A connected session still has to be opened before its device is used.
     */
    void open(Completion<Throwable> completion);

    void close();

    String getFirmwareVersion();
}
