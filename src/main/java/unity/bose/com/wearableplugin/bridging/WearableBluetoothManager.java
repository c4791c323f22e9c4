/*
 * Scans for devices with sensor and gesture intents and reports finds and losses to a scan
 * listener. It also opens or cancels a session with one device and reports the connection and the
 * close to a session completion listener.
 */
package unity.bose.com.wearableplugin.bridging;

import android.support.annotation.NonNull;

import com.tellalin.wearable.sensordata.GestureIntent;
import com.tellalin.wearable.sensordata.SensorIntent;

import unity.bose.com.wearableplugin.listeners.SessionCompletionListener;
import unity.bose.com.wearableplugin.listeners.WearableScanListener;

/**
 * Finds devices and opens sessions with them.
 */
public interface WearableBluetoothManager {
    void startScanning(long timeout, SensorIntent sensorIntent, GestureIntent gestureIntent, WearableScanListener listener);

    void stopScanning();

    void session(@NonNull DeviceWearable device, @NonNull SessionCompletionListener listener);

    void cancelSession(DeviceWearable device);
}
