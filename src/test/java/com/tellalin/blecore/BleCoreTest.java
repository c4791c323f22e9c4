/*
 * Runs the BLE core against Robolectric's Bluetooth shadows and drives time by idling the main
 * looper. The scan tests feed hand-built advertisements straight into the registered scan
 * callbacks and check, in order, the events a listener records. The GATT tests intercept
 * connections through HeldGatt, which connects, offers one service, and lets a test park reads and
 * release them one at a time. They cover the scan filter and timeout, error reporting, no retry
 * after a cancelled connection attempt, one SerializedGatt operation at a time held until
 * discovery, and the device information read.
 */
package com.tellalin.blecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.tellalin.blecore.deviceinformation.DeviceInformation;
import com.tellalin.blecore.deviceinformation.DeviceInformationService;
import com.tellalin.blecore.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleCoreTest {

    private static final UUID SERVICE = Util.btUuid("FDD2");

    private final Context context = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    /**
     * Filled by scanListener as text lines, so each test can compare the whole ordered sequence of
     * callbacks.
     */
    private final List<String> events = new ArrayList<>();

    private final ScanListener scanListener = new ScanListener() {
        @Override
        public void onDeviceFound(DiscoveredDevice device) {
            events.add("found " + device.localName() + " " + device.rssi());
        }

        @Override
        public void onDeviceRemoved(DiscoveredDevice device) {
            events.add("removed " + device.localName());
        }

        @Override
        public void onError(ScanError error) {
            events.add("error " + error);
        }
    };

    @Before
    public void setUp() {
        adapter = context.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
        // Each test starts with Bluetooth on; the disabled case turns it off itself.
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Builds a raw advertisement of length-prefixed fields: the fixed head carries the low 16 bits
     * of the UUID's top word, low byte first, and ends with the name's length plus one, and the
     * name bytes follow. The head is 9 bytes, so for "Frames" (6 bytes) the record is 15 bytes and
     * that length byte is 7.
     */
    private static ScanResult advert(String address, String name, String serviceId, int rssi) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        UUID uuid = Util.btUuid(serviceId);
        int shortId = (int) (uuid.getMostSignificantBits() >>> 32);
        byte[] bytes = new byte[9 + nameBytes.length];
        byte[] head = {2, 1, 6, 3, 3, (byte) shortId, (byte) (shortId >> 8), (byte) (nameBytes.length + 1), 9};
        System.arraycopy(head, 0, bytes, 0, head.length);
        System.arraycopy(nameBytes, 0, bytes, head.length, nameBytes.length);
        return new ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), rssi, 0);
    }

    private void sighting(ScanResult result) {
        // Delivers the sighting to every callback the manager registered with the shadow scanner,
        // as the platform would for each scan result.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication()
                .getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
    }

    private static final DeviceFactory SENSOR_SERVICE_FACTORY = new DeviceFactory() {
        @Override
        public boolean supportsDevice(ScanRecord scanRecord) {
            // A device is supported when its advertised service list, as text, contains SERVICE;
            // the Speaker advertisement names another service and is filtered out.
            return scanRecord.getServiceUuids() != null
                    && scanRecord.getServiceUuids().toString().contains(SERVICE.toString());
        }

        @Override
        public Device createDevice(SerializedGatt gatt, BluetoothDevice bluetoothDevice, ScanRecord scanRecord) {
            // No device object is built; the scan tests need only the support check.
            return null;
        }
    };

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs what comes due; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void scanFindsMatchingDevicesAndRemovesThemAfterTimeout() {
        // With -90 passed here, the Weak sighting at -95 is never reported, though its service
        // matches.
        BluetoothManager manager = new BluetoothManager(context, -90);
        manager.registerDeviceFactory(SENSOR_SERVICE_FACTORY);
        manager.startScanning(5, TimeUnit.SECONDS, scanListener);

        sighting(advert("00:11:22:33:44:55", "Frames", "FDD2", -50));
        sighting(advert("00:11:22:33:44:66", "Speaker", "180F", -40));
        sighting(advert("00:11:22:33:44:77", "Weak", "FDD2", -95));
        idle(3000);
        // A repeat sighting of a known device is reported again with its new signal strength and
        // restarts its timeout.
        sighting(advert("00:11:22:33:44:55", "Frames", "FDD2", -60));
        // The last sighting was at 3000 ms, so 4999 ms later the device is still held. One more
        // millisecond makes 5 seconds since that sighting and removes it, at 8000 ms in all, not
        // 5000 ms after the first sighting.
        idle(4999);
        assertEquals(List.of("found Frames -50", "found Frames -60"), events);
        idle(1);
        assertEquals("removed Frames", events.get(2));

        // A second start while the first scan runs is refused, and the listener gets the error.
        manager.startScanning(5, TimeUnit.SECONDS, scanListener);
        assertEquals("error ALREADY_STARTED", events.get(3));
        manager.stopScanning();

        shadowOf(adapter).setEnabled(false);
        manager.startScanning(5, TimeUnit.SECONDS, scanListener);
        assertEquals("error BLUETOOTH_DISABLED", events.get(4));
    }

    @Test
    public void bluetoothTurnedOffReachesTheListenerOfTheRunningScan() {
        BluetoothManager manager = new BluetoothManager(context, -90);
        manager.startScanning(5, TimeUnit.SECONDS, new ScanListener() {
            @Override
            public void onDeviceFound(DiscoveredDevice device) {
            }

            @Override
            public void onDeviceRemoved(DiscoveredDevice device) {
            }

            @Override
            public void onError(ScanError error) {
                events.add("first listener " + error);
            }
        });
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Fails the first scan; startScanning is then called again, this time with
            // scanListener.
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        manager.startScanning(5, TimeUnit.SECONDS, scanListener);
        // Drops any events left from the failure, so that only the broadcast's effect is checked.
        events.clear();

        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The broadcast is delivered on the main looper, so it needs a looper turn.
        idle(0);
        // Only the listener of the scan started last hears the Bluetooth-off broadcast; the first
        // listener records nothing.
        assertEquals(List.of("error BLUETOOTH_DISABLED"), events);
    }

    @Test
    public void attemptGivenUpIsNotRetried() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:AA");
        List<BluetoothGatt> connections = new ArrayList<>();
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        // Each connect attempt is recorded instead of reaching a real GATT, so the list size
        // counts the attempts.
        shadowDevice.setGattConnectionInterceptor(connections::add);
        SerializedGatt gatt = new SerializedGatt();
        CancellationTokenSource attempt = new CancellationTokenSource();
        // The callback is built around the cancellation token of this attempt, and the test
        // cancels that token after the first failure.
        new GattConnectCallback(context, new BluetoothManager(context, -90), device, gatt,
                attempt.getToken(), 1, 1000);
        gatt.connect(context, device);

        BluetoothGatt first = connections.get(0);
        // Reports the first attempt as disconnected with a non-zero status.
        shadowOf(first).getGattCallback().onConnectionStateChange(first, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle(0);
        attempt.cancel();
        // Two seconds of looper time pass after the cancel, yet no second connection is
        // intercepted.
        idle(2000);
        assertEquals(1, connections.size());
    }

    /**
     * A connected Robolectric GATT offering one service; reads can be held and released one by one.
     */
    private static class HeldGatt {
        /**
         * Characteristics whose reads reached the GATT and are parked until release; filled only
         * when a test swaps in a parking callback.
         */
        final List<BluetoothGattCharacteristic> pending = new ArrayList<>();
        BluetoothGatt gatt;
        /**
         * The callback the code under test gave the GATT at connect, kept so that release can
         * still reach it after the shadow's callback is replaced.
         */
        BluetoothGattCallback callback;

        HeldGatt(BluetoothDevice device, BluetoothGattService service) {
            ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
            // Runs on each connect to this device: it keeps the new GATT and its callback, adds
            // the service for discovery and reports the connection.
            shadowDevice.setGattConnectionInterceptor(newGatt -> {
                gatt = newGatt;
                ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
                callback = shadowGatt.getGattCallback();
                shadowGatt.addDiscoverableService(service);
                shadowGatt.notifyConnection(device.getAddress());
            });
        }

        void release() {
            // Completes the oldest parked read successfully; with nothing parked, remove(0) throws
            // IndexOutOfBoundsException.
            callback.onCharacteristicRead(gatt, pending.remove(0), BluetoothGatt.GATT_SUCCESS);
        }
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID id : characteristics) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            // Each value is characters 4 to 7 of the UUID's lowercase string, which is how the
            // reads asserted below come out as "2a24", "2a25" and "2a26".
            c.setValue(id.toString().substring(4, 8).getBytes(StandardCharsets.UTF_8));
            service.addCharacteristic(c);
        }
        return service;
    }

    @Test
    public void serializedGattRunsOneOperationAtATime() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:88");
        UUID first = Util.btUuid("2A24");
        UUID second = Util.btUuid("2A25");
        BluetoothGattService gattService = service(SERVICE, first, second);
        HeldGatt held = new HeldGatt(device, gattService);
        SerializedGatt gatt = new SerializedGatt();
        gatt.connect(context, device);
        gatt.discoverServices();
        idle(0);
        ShadowBluetoothGatt shadowGatt = Shadow.extract(held.gatt);
        List<byte[]> reads = new ArrayList<>();
        gatt.addListener(new BaseGattListener() {
            @Override
            public void onCharacteristicReadSuccess(UUID service, UUID characteristic, byte[] value) {
                reads.add(value);
            }
        });
        // From here on, reads that reach the GATT are parked instead of answered, so pending
        // counts how many reads have been issued.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                held.pending.add(c);
            }
        });

        gatt.readCharacteristic(gattService.getCharacteristic(first));
        gatt.readCharacteristic(gattService.getCharacteristic(second));
        idle(0);
        assertEquals("only the first read is on the GATT", 1, held.pending.size());

        // Releasing the first read is what lets the queue issue the second.
        held.release();
        idle(0);
        assertEquals("the second starts when the first completes", 1, held.pending.size());
        held.release();
        idle(0);
        assertEquals(2, reads.size());
        assertArrayEquals("2a24".getBytes(StandardCharsets.UTF_8), reads.get(0));
        assertArrayEquals("2a25".getBytes(StandardCharsets.UTF_8), reads.get(1));

        // Refused operations keep it so: a characteristic without the 0x2902 descriptor, a write
        // the platform refuses, a characteristic the service does not hold.
        BluetoothGattCharacteristic written = gattService.getCharacteristic(first);
        shadowGatt.allowCharacteristicNotification(written);
        gatt.setCharacteristicNotification(written, true);
        shadowGatt.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        gatt.writeCharacteristic(SERVICE, first, new byte[] {1});
        Task<byte[]> unknown = new Service(gatt, SERVICE).requestDataTask(Util.btUuid("2A29"),
                new CancellationTokenSource().getToken());
        gatt.readCharacteristic(written);
        gatt.readCharacteristic(gattService.getCharacteristic(second));
        idle(0);
        // A request for a characteristic the service does not hold fails its task with
        // GattOperationException.
        assertTrue(unknown.getException() instanceof GattOperationException);
        // Of the two reads queued after the refused operations, the first is in flight, so the
        // refusals did not stall the queue.
        assertEquals(1, held.pending.size());
        // A success for the refused write arrives late; had it been taken as the completion of the
        // read in flight, the second read would be issued and pending would reach 2.
        held.callback.onCharacteristicWrite(held.gatt, written, BluetoothGatt.GATT_SUCCESS);
        idle(0);
        assertEquals("a late result for the refused write completes nothing", 1, held.pending.size());
    }

    @Test
    public void operationsQueuedBeforeDiscoveryRunAfterIt() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:BB");
        UUID first = Util.btUuid("2A24");
        BluetoothGattService gattService = service(SERVICE, first);
        new HeldGatt(device, gattService);
        SerializedGatt gatt = new SerializedGatt();
        List<byte[]> reads = new ArrayList<>();
        gatt.addListener(new BaseGattListener() {
            @Override
            public void onCharacteristicReadSuccess(UUID service, UUID characteristic, byte[] value) {
                reads.add(value);
            }
        });
        // Nothing to refresh before a connection.
        gatt.refreshServices();

        gatt.connect(context, device);
        // Queued after connect but before discovery, the read is held back.
        gatt.readCharacteristic(gattService.getCharacteristic(first));
        idle(0);
        assertTrue(reads.isEmpty());
        // Discovery releases the held read, which this GATT answers at once because no parking
        // callback is set.
        gatt.discoverServices();
        idle(0);
        assertEquals(1, reads.size());
    }

    @Test
    public void deviceInformationServiceReadsEveryPresentCharacteristic() {
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:99");
        // Offers only three of the information characteristics and leaves out the manufacturer
        // name.
        new HeldGatt(device, service(DeviceInformationService.UUID_SERVICE,
                DeviceInformationService.UUID_MODEL_NUMBER,
                DeviceInformationService.UUID_SERIAL_NUMBER,
                DeviceInformationService.UUID_FIRMWARE_REVISION));
        SerializedGatt gatt = new SerializedGatt();
        gatt.connect(context, device);
        gatt.discoverServices();
        idle(0);

        Task<DeviceInformation> task = new DeviceInformationService(gatt)
                .requestData(new CancellationTokenSource().getToken());
        idle(0);

        // The task succeeds even though one characteristic is absent; that field is null.
        assertTrue(task.isSuccessful());
        DeviceInformation info = task.getResult();
        assertEquals("2a24", info.modelNumber());
        assertEquals("2a25", info.serialNumber());
        assertEquals("2a26", info.firmwareRevision());
        assertNull(info.manufacturerName());
    }
}
