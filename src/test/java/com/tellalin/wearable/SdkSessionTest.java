/*
 * Runs the SDK's connection flow under Robolectric against StubWearable devices, using Sessions to
 * record scan and session callbacks. It covers discovery and removal at the scan timeout, a scan
 * with Bluetooth off, and a full session load with its global bus events. It also covers a
 * device-information refresh and close, two devices that cannot finish opening, and a close issued
 * while the open is still pending. Time moves only when Sessions.idle advances the main looper, so
 * each assertion follows an idle that lets queued work run.
 */
package com.tellalin.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.tellalin.blecore.DeviceException;
import com.tellalin.blecore.DiscoveredDevice;
import com.tellalin.blecore.FirmwareUpdateRequiredException;
import com.tellalin.blecore.ScanError;
import com.tellalin.blecore.Session;
import com.tellalin.blecore.eventbus.EventBus;
import com.tellalin.blecore.eventbus.SessionClosedEvent;
import com.tellalin.blecore.eventbus.SessionOpenedEvent;
import com.tellalin.stubs.StubWearable;
import com.tellalin.wearable.focus.FocusMode;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SensorType;
import com.tellalin.blecore.deviceinformation.DeviceInformation;
import com.tellalin.wearable.wearabledevice.BaseWearableDeviceListener;
import com.tellalin.wearable.wearabledevice.WearableDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest {

    @Test
    public void scanFindsTheWearableAndRemovesItAfterTheTimeout() {
        Sessions app = Sessions.configure(FocusMode.IGNORED);
        StubWearable stub = new StubWearable("00:22:33:44:55:66", "Stand-in Wearable");
        BoseWearable.getInstance().bluetoothManager().startScanning(5, TimeUnit.SECONDS, app);
        stub.advertise(-50);
        // No idle runs between the advertisement and this read, so the discovery is already the
        // first recorded event.
        DiscoveredDevice found = (DiscoveredDevice) app.events.remove(0);
        assertEquals("Stand-in Wearable", found.name());
        assertEquals(-50, found.rssi());
        // Advancing the main looper by 5000 ms reaches the 5-second scan timeout, which removes
        // the device; since the discovery was already taken out, the removal is the only entry
        // left.
        Sessions.idle(5000);
        assertEquals(List.of("removed Stand-in Wearable"), app.events);
        BoseWearable.getInstance().bluetoothManager().stopScanning();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BoseWearable.getInstance().bluetoothManager().startScanning(5, TimeUnit.SECONDS, app);
        // Index 1 is checked because the removal message from the first scan still sits at index
        // 0; with the adapter disabled, the new scan ends in an error callback.
        assertEquals(ScanError.BLUETOOTH_DISABLED, app.events.get(1));
    }

    @Test
    public void sessionOpensWithEveryServiceLoadedAndCloses() {
        List<Object> bus = new ArrayList<>();
        // Records every event posted to the global EventBus, so the last entry shows the most
        // recent session event.
        EventBus.getInstance().addListener(bus::add);
        Sessions app = Sessions.configure(FocusMode.IGNORED);
        StubWearable stub = new StubWearable("00:22:33:44:55:67", "Stand-in Wearable");
        Session session = app.open(stub);

        WearableDevice device = (WearableDevice) session.device();
        DeviceInformation info = device.deviceInformation();
        assertEquals("4.5.1", info.firmwareRevision());
        assertEquals(StubWearable.PRODUCT_ID, device.wearableDeviceInformation().productInfo().id());
        assertTrue(device.wearableDeviceInformation().availableGestures().contains(GestureType.DOUBLE_TAP));
        // The list comparison also fixes the order of the four sensors, while the next line shows
        // that none are enabled after loading.
        assertEquals(List.of(SensorType.ACCELEROMETER, SensorType.GYROSCOPE, SensorType.ROTATION_VECTOR,
                SensorType.GAME_ROTATION_VECTOR), device.sensorInformation().availableSensors());
        assertTrue(device.sensorConfiguration().enabledSensors().isEmpty());
        assertEquals(4, device.gestureConfiguration().allGestures().size());
        assertEquals("Stand-in Wearable", device.deviceProperties().productName());
        assertEquals(80, device.deviceProperties().batteryLevel());
        assertTrue(bus.get(bus.size() - 1) instanceof SessionOpenedEvent);

        List<Object> read = new ArrayList<>();
        device.addListener(new BaseWearableDeviceListener() {
            @Override
            public void onDeviceInfoRead(DeviceInformation deviceInformation) {
                read.add(deviceInformation.firmwareRevision());
            }
        });
        stub.firmwareRevision("4.6.0");
        device.refreshDeviceInformation();
        // idle(0) lets the refresh finish; the listener must then have fired exactly once, with
        // the new revision.
        Sessions.idle(0);
        assertEquals(List.of("4.6.0"), read);

        session.close();
        Sessions.idle(0);
        // open() already removed the connected event, so the close reason is the only entry.
        assertEquals(List.of("closed 0"), app.events);
        assertEquals(stub.device().getAddress(), ((SessionClosedEvent) bus.get(bus.size() - 1)).deviceAddress());
    }

    @Test
    public void upgradeableWearableNeedsAFirmwareUpdate() {
        Sessions app = Sessions.configure(FocusMode.IGNORED);
        // The open stays pending until idle(0); the device's generation 2 then arrives as a
        // FirmwareUpdateRequiredException.
        Session session = app.session(new StubWearable("00:22:33:44:55:68", "Old Wearable").upgradeable(2));
        session.open();
        Sessions.idle(0);
        assertEquals(2, ((FirmwareUpdateRequiredException) app.events.remove(0)).generatation());

        // A conditionally upgradeable device built with this argument ends the open with
        // UNSUPPORTED_DEVICE.
        session = app.session(new StubWearable("00:22:33:44:55:69", "Old Wearable").conditionallyUpgradeable("0123456"));
        session.open();
        Sessions.idle(0);
        assertEquals(DeviceException.UNSUPPORTED_DEVICE, ((DeviceException) app.events.remove(0)).code());
    }

    @Test
    public void closingWhileOpeningCancels() {
        Sessions app = Sessions.configure(FocusMode.IGNORED);
        Session session = app.session(new StubWearable("00:22:33:44:55:70", "Stand-in Wearable"));
        session.open();
        // The close comes before any idle, so the open has not progressed; the session reports a
        // single CANCELLED error and neither a connected nor a closed event.
        session.close();
        Sessions.idle(0);
        assertEquals(DeviceException.CANCELLED, ((DeviceException) app.events.remove(0)).code());
        assertTrue(app.events.isEmpty());
    }
}
