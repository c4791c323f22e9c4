/*
 * Bridges engine calls to a Bluetooth manager taken from the simulated SDK, and holds the state
 * the engine polls: the devices the scan has reported, the connection status and the open session.
 * Scanning fills mDevices through the scan listener. openSession moves the status to Connecting,
 * and the session callbacks then move it to Connected, Failed or Disconnected. The sensor, gesture
 * and configuration calls reach through mSession and mDevice, so they need a session that has
 * connected first.
 */
package unity.bose.com.wearableplugin;

import com.tellalin.wearable.sensordata.GestureIntent;
import com.tellalin.wearable.sensordata.SensorIntent;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SensorType;
import com.tellalin.wearable.wearabledevice.WearableDevice;

import java.util.ArrayList;

import unity.bose.com.wearableplugin.bridging.DeviceWearable;
import unity.bose.com.wearableplugin.bridging.WearableBluetoothManager;
import unity.bose.com.wearableplugin.bridging.WearableSession;
import unity.bose.com.wearableplugin.listeners.Completion;
import unity.bose.com.wearableplugin.listeners.SensorAndGestureListener;
import unity.bose.com.wearableplugin.listeners.SessionCompletionListener;
import unity.bose.com.wearableplugin.listeners.WearableScanListener;
import unity.bose.com.wearableplugin.simulation.SimulatedWearableSDK;
import unity.bose.com.wearableplugin.unity.ConnectionStatus;
import unity.bose.com.wearableplugin.unity.UnityWearableDeviceConfiguration;
import unity.bose.com.wearableplugin.unity.UnityWearableDeviceList;

/**
 * The plug-in's entry point, called by the engine on a thread with a looper: scans, keeps the
 * discovered devices and the connection status, opens a session with the device the engine picks
 * and passes its sensor and gesture choices on. It runs on the simulated SDK.
 */
public class WearablePlugin {

    private final WearableBluetoothManager mBluetoothManager = new SimulatedWearableSDK().getBluetoothManager();
    /**
     * Grows and shrinks with the scan callbacks; duplicates are kept, and a removal drops only the
     * first equal entry.
     */
    private final ArrayList<DeviceWearable> mDevices = new ArrayList<>();
    /**
     * Read by the engine as an int through getConnectionStatus; every write to it is in this
     * class, either in a public method or in a session callback.
     */
    private ConnectionStatus mStatus = ConnectionStatus.Disconnected;
    private DeviceWearable mDevice;
    private WearableSession mSession;
    private SensorAndGestureListener mListener;

    public void startScanning(long timeout) {
        mStatus = ConnectionStatus.Searching;
        mBluetoothManager.startScanning(timeout, SensorIntent.EMPTY, GestureIntent.EMPTY, new WearableScanListener() {
            @Override
            public void onDiscovery(DeviceWearable device) {
                mDevices.add(device);
            }

            @Override
            public void onRemove(DeviceWearable device) {
                mDevices.remove(device);
            }
        });
    }

    public void stopScanning() {
        mBluetoothManager.stopScanning();
    }

    public UnityWearableDeviceList getDiscoveredDevices() {
        return new UnityWearableDeviceList(mDevices);
    }

    public int getConnectionStatus() {
        return mStatus.getValue();
    }

    /**
     * Receives the samples and gestures of the device once its session is open.
     */
    public void setListener(SensorAndGestureListener listener) {
        mListener = listener;
    }

    public void openSession(DeviceWearable device) {
        mDevice = device;
        mStatus = ConnectionStatus.Connecting;
        mBluetoothManager.session(device, new SessionCompletionListener() {
            @Override
            public void onConnected(final WearableSession session) {
                // A cancelSession before the connection arrives leaves the status at Cancelled, so
                // the late session is dropped and is never stored or opened.
                if (mStatus != ConnectionStatus.Connecting) {
                    return;
                }
                mSession = session;
                session.open(new Completion<Throwable>() {
                    @Override
                    public void completion(Throwable error) {
                        // Open reports null on success, so any non-null error ends in Failed.
                        mStatus = error == null ? ConnectionStatus.Connected : ConnectionStatus.Failed;
                        // The listener is attached only at this moment, so setListener must come
                        // before the open completes; this class does not attach a listener that is
                        // set later.
                        if (error == null && mListener != null) {
                            session.getWearableDevice().addListener(mListener);
                        }
                    }
                });
            }

            @Override
            public void onClosed(Throwable error) {
                // Clearing the session makes a later closeSession a no-op.
                mSession = null;
                mStatus = error == null ? ConnectionStatus.Disconnected : ConnectionStatus.Failed;
            }
        });
    }

    public void cancelSession() {
        mBluetoothManager.cancelSession(mDevice);
        // The status becomes Cancelled whatever the manager does, and that is what makes
        // onConnected ignore a session that still arrives.
        mStatus = ConnectionStatus.Cancelled;
    }

    /**
     * Turns the sensor with this type value on, or off when it is on.
     */
    public void selectSensor(int sensorType) {
        // The int is narrowed to a byte, so only its low eight bits reach SensorType.fromData; for
        // example, 258 becomes 2.
        mDevice.setNextSensorInput(SensorType.fromData((byte) sensorType));
        WearableDevice device = mSession.getWearableDevice();
        // The current configuration is passed back unchanged; the only new input is the one just
        // recorded on mDevice.
        device.changeSensorConfiguration(device.sensorConfiguration());
    }

    public void selectGesture(int gestureType) {
        // Works like selectSensor: it records the byte-narrowed gesture on the device, then
        // resubmits the current gesture configuration.
        mDevice.setNextGestureInput(GestureType.fromData((byte) gestureType));
        WearableDevice device = mSession.getWearableDevice();
        device.changeGestureConfiguration(device.gestureConfiguration());
    }

    public UnityWearableDeviceConfiguration getDeviceConfiguration() {
        // Gathers what is available and what is enabled, for both sensors and gestures, from the
        // open session's device.
        WearableDevice device = mSession.getWearableDevice();
        return new UnityWearableDeviceConfiguration(device.sensorInformation().availableSensors(),
                device.sensorConfiguration(), device.wearableDeviceInformation().availableGestures(),
                device.gestureConfiguration());
    }

    public void closeSession() {
        if (mSession != null) {
            mSession.close();
        }
    }
}
