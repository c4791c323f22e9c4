package unity.bose.com.wearableplugin.simulation;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.tellalin.wearable.sensordata.GestureIntent;
import com.tellalin.wearable.sensordata.SensorIntent;

import java.util.Random;

import unity.bose.com.wearableplugin.bridging.DeviceWearable;
import unity.bose.com.wearableplugin.bridging.WearableBluetoothManager;
import unity.bose.com.wearableplugin.listeners.SessionCompletionListener;
import unity.bose.com.wearableplugin.listeners.WearableScanListener;

//Provides a simulation of actual Bluetooth/BLE discovery, will generate Devices that can be "connected to" to fake getting sensor data, etc.
public class SimulatedBluetoothManager implements WearableBluetoothManager {

    private WearableScanListener listener;

    /**
     * Static, so stopScanning on any instance halts the scan loop of every instance, and
     * startScanning clears the flag for all of them.
     */
    private static boolean cancel = false;

    private Random random = new Random();

    private DeviceWearable lastDevice;

    /**
     * The first update runs at once, then one runs every second while the count stays below
     * timeout. A 3500 ms timeout gives updates at 0, 1, 2 and 3 s. A timeout of zero or less still
     * gives one update.
     */
    @Override
    public void startScanning(final long timeout, SensorIntent sensorIntent, GestureIntent gestureIntent, WearableScanListener listener) {
        this.listener = listener;

        cancel = false;
        // A scan loop still pending from an earlier start is dropped, so only one runs. Scan
        // updates carry this manager as their token, so pending session connects stay.
        handler.removeCallbacksAndMessages(this);

        //Delay sending updates slightly to simulate BLE
        handler.postDelayed(new Runnable() {
            long totalMillis = 0;
            @Override
            public void run() {
                if(cancel)
                    return;

                update();
                totalMillis += 1000;
                if(!cancel && totalMillis < timeout) {
                    handler.postDelayed(this, SimulatedBluetoothManager.this, 1000);
                }
            }
        }, this, 0);
    }

    @Override
    public void stopScanning() {
        cancel = true;
    }

    /**
     * Bound to the Looper of the thread that constructs the manager, so all scan and connect
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void session(@NonNull final DeviceWearable device, @NonNull final SessionCompletionListener listener) {
        Runnable postConnectDelay = new Runnable() {
            @Override
            public void run() {
                listener.onConnected(new SimulatedSession(device, listener));
            }
        };
        // Connection completes after one second. cancelSession cannot stop it.
        handler.postDelayed(postConnectDelay, 1000);
    }

    //Sometimes generate devices, sometimes get rid of them
    private void update() {
        // 0 or 1 (half the time) discovers a new device, 2 removes the latest device if there is
        // one, and 3 does nothing. Only the most recent device can ever be removed.
        int variance = random.nextInt(4);

        if(variance < 2) {
            lastDevice = new SimulatedDeviceWearable();
            listener.onDiscovery(lastDevice);
        } else if(lastDevice != null) {
            if (2 == variance) {
                //Remove last device
                listener.onRemove(lastDevice);
                lastDevice = null;
            }
        }
    }

    @Override
    public void cancelSession(DeviceWearable device) {
        //no-op for simulation
    }
}
