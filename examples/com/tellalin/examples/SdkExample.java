/*
 * Walks the SDK end to end under Robolectric, with StubWearable playing the device. It configures
 * the SDK root, lets Analytics post to a local StubCollector and prints the event names of the
 * first batch. It then scans, opens a session, prints what the device reported, turns on two
 * sensors and double tap, triggers a gesture, checks firmware against a StubDownloadServer and
 * closes. Bluetooth work runs on the main looper, so nothing happens until waitFor idles it; only
 * the firmware check runs on its own thread. The order is fixed: configure comes before
 * getInstance, and each URL property is set before the code that uses it.
 */
package com.tellalin.examples;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.tellalin.blecore.DeviceException;
import com.tellalin.blecore.DiscoveredDevice;
import com.tellalin.blecore.ScanError;
import com.tellalin.blecore.ScanListener;
import com.tellalin.blecore.Session;
import com.tellalin.blecore.SessionDelegate;
import com.tellalin.stubs.StubCollector;
import com.tellalin.stubs.StubDownloadServer;
import com.tellalin.stubs.StubWearable;
import com.tellalin.wearable.BoseWearable;
import com.tellalin.wearable.analytics.Analytics;
import com.tellalin.wearable.firmwareupgrade.FirmwareUpgrade;
import com.tellalin.wearable.firmwareupgrade.FirmwareUpgradeResult;
import com.tellalin.wearable.focus.FocusMode;
import com.tellalin.wearable.sensordata.GestureData;
import com.tellalin.wearable.sensordata.SensorValue;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SamplePeriod;
import com.tellalin.wearable.services.wearablesensor.SensorType;
import com.tellalin.wearable.wearabledevice.BaseWearableDeviceListener;
import com.tellalin.wearable.wearabledevice.DeviceProperties;
import com.tellalin.wearable.wearabledevice.WearableDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The SDK as an app uses it, on Robolectric as the Android host and the stand-in wearable:
 * configure, count usage with analytics, scan, open a session, print what the wearable told,
 * stream some samples and a gesture, check for a firmware update, close.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * Moves the main looper's clock by millis and runs every task due by then; with 0 the clock
     * stays put and only tasks already due run.
     */
    private static void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StubWearable stub = new StubWearable("00:11:22:AA:BB:CC", "Stand-in Wearable");

        // Per configure, devices heard below -90 dBm are not reported; the stub advertises at -55
        // dBm, which is above that cutoff.
        BoseWearable.configure(RuntimeEnvironment.getApplication(), -90, FocusMode.IGNORED);
        StubCollector collector = new StubCollector();
        // Set before Analytics is constructed, so the collector URL is already in place when
        // Analytics starts.
        System.setProperty("com.tellalin.wearable.analytics.apiUrl", collector.url());
        new Analytics(RuntimeEnvironment.getApplication(), "example-key");
        // Waits up to ten seconds for one request body, then reads it as a JSON object whose
        // "batch" array holds objects with an "event" field.
        JSONArray batch = new JSONObject(collector.nextBatch(10, TimeUnit.SECONDS)).getJSONArray("batch");
        for (int i = 0; i < batch.length(); i++) {
            System.out.println("Analytics event: " + batch.getJSONObject(i).getString("event"));
        }
        collector.close();
        // A one-element array lets the anonymous listener hand the device out, because a captured
        // local variable must be effectively final.
        DiscoveredDevice[] found = new DiscoveredDevice[1];
        BoseWearable.getInstance().bluetoothManager().startScanning(5, TimeUnit.SECONDS, new ScanListener() {
            @Override
            public void onDeviceFound(DiscoveredDevice device) {
                System.out.println("Found " + device.name() + " at " + device.rssi() + " dBm");
                found[0] = device;
            }

            @Override
            public void onDeviceRemoved(DiscoveredDevice device) {
            }

            @Override
            public void onError(ScanError error) {
                System.out.println("Scan error " + error);
            }
        });
        // The scan can only report the stub once it advertises; onDeviceFound prints the device
        // and stores it in found[0] for the session step.
        stub.advertise(-55);
        BoseWearable.getInstance().bluetoothManager().stopScanning();

        Session session = BoseWearable.getInstance().bluetoothManager().session(found[0]);
        session.callback(new SessionDelegate() {
            @Override
            public void sessionConnected(Session session) {
                System.out.println("Session open");
            }

            @Override
            public void sessionError(DeviceException error) {
                System.out.println("Session error " + error.getMessage());
            }

            @Override
            public void sessionClosed(int reason) {
                System.out.println("Session closed (" + reason + ")");
            }
        });
        session.open();
        // Runs the queued connection work so that sessionConnected prints and the device data
        // below has been read.
        waitFor(0);

        // Cast because configure registered the wearable device factory with this manager.
        WearableDevice device = (WearableDevice) session.device();
        System.out.println("Device information: model " + device.deviceInformation().modelNumber()
                + ", serial " + device.deviceInformation().serialNumber()
                + ", firmware " + device.deviceInformation().firmwareRevision()
                + ", maker " + device.deviceInformation().manufacturerName());
        System.out.println("Wearable device: " + device.wearableDeviceInformation().productInfo()
                + ", sensors " + device.wearableDeviceInformation().availableSensors()
                + ", gestures " + device.wearableDeviceInformation().availableGestures());
        System.out.println("Sensor information: " + device.sensorInformation().availableSensors()
                + " at " + device.sensorInformation().availableSamplePeriods());
        System.out.println("Gesture configuration: " + device.gestureConfiguration().allGestures()
                + ", enabled " + device.gestureConfiguration().enabledGestures());

        DeviceProperties properties = device.deviceProperties();
        System.out.println("Device properties: BMAP " + properties.protocolVersion() + ", GUID " + properties.guid()
                + ", name " + properties.productName() + ", CNC " + properties.cnc() + ", ANR " + properties.anr().current()
                + ", battery " + properties.batteryLevel() + "%");

        device.addListener(new BaseWearableDeviceListener() {
            @Override
            public void onSensorDataRead(SensorValue value) {
                System.out.println("Sample " + value.sensorType() + " at " + value.timestamp() + ": "
                        + (value.vector() != null ? value.vector() : value.quaternion()));
            }

            @Override
            public void onGestureDataRead(GestureData gesture) {
                System.out.println("Gesture " + gesture.type() + " at " + gesture.timestamp());
            }
        });
        // Each enableSensor returns a configuration, so the two calls chain; both sensors ask for
        // 20 ms.
        device.changeSensorConfiguration(device.sensorConfiguration()
                .enableSensor(SensorType.ACCELEROMETER, SamplePeriod._20_MS)
                .enableSensor(SensorType.GAME_ROTATION_VECTOR, SamplePeriod._20_MS));
        device.changeGestureConfiguration(device.gestureConfiguration().gestureEnabled(GestureType.DOUBLE_TAP, true));
        // At a 20 ms period, 60 ms of looper time covers three sample periods, giving a few
        // samples to print.
        waitFor(60);
        // Sends a double tap from the stub; the following waitFor(0) runs its delivery to
        // onGestureDataRead.
        stub.gesture(GestureType.DOUBLE_TAP.value());
        waitFor(0);

        // The firmware-update check goes over the network, so it runs off the main thread.
        try (StubDownloadServer server = new StubDownloadServer()) {
            // Set before FirmwareUpgrade.check runs, so the lookup goes to the local server.
            System.setProperty(FirmwareUpgrade.LOOKUP_URL_PROPERTY, server.lookupUrl());
            Thread worker = new Thread(() -> {
                try {
                    FirmwareUpgradeResult result = FirmwareUpgrade.check(device);
                    System.out.println("Firmware " + result.currentVersion() + ", newest " + result.upgradeVersion()
                            + (result.upgradeAvailable() ? ": update available" : ": up to date"));
                } catch (IOException e) {
                    System.out.println("Firmware check failed: " + e);
                }
            });
            worker.start();
            // join blocks until the check has printed, and the try-with-resources closes the
            // server only after that, so the server stays up for the whole check.
            worker.join();
        }

        session.close();
        // Lets the close run so that sessionClosed prints its reason.
        waitFor(0);
    }
}
