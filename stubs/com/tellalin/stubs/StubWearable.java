/*
 * Stand-in for a sensor-equipped wearable (a device is not rebuilt here). It runs on Robolectric's
 * Bluetooth shadows: it advertises through the LE scanner, accepts the GATT connection and offers
 * the device information (180A), sensor (FDD2, with the focus characteristic) and BMAP (FEBE)
 * services. Reads are answered from its state; configuration, focus and BMAP writes change that
 * state and are notified back; enabled sensors stream samples at their period.
 */
package com.tellalin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.tellalin.blecore.deviceinformation.DeviceInformationService;
import com.tellalin.blecore.util.Util;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

public class StubWearable {

    private static final UUID SENSOR_SERVICE = Util.btUuid("FDD2");
    private static final UUID BMAP_SERVICE = Util.btUuid("FEBE");
    static final UUID WEARABLE_DEVICE_INFORMATION = UUID.fromString("7B61AD83-041C-4333-A0AB-EFB2AB7BDD43");
    static final UUID SENSOR_INFORMATION = UUID.fromString("855CB3E7-98FF-42A6-80FC-40B32A2221C1");
    static final UUID SENSOR_CONFIGURATION = UUID.fromString("5AF38AF6-000E-404B-9B46-07F77580890B");
    static final UUID SENSOR_DATA = UUID.fromString("56A72AB8-4988-4CC8-A752-FBD1D54A953D");
    static final UUID GESTURE_INFORMATION = UUID.fromString("A0384F52-F95A-4BCD-B898-7B9CEEC92DAD");
    static final UUID GESTURE_CONFIGURATION = UUID.fromString("21E550AF-F780-477B-9334-1F983296F1D7");
    static final UUID GESTURE_DATA = UUID.fromString("9014DD4E-79BA-4802-A275-894D3B85AC74");
    static final UUID FOCUS = UUID.fromString("B30910E9-61F2-49B1-96B0-54F6409CD17D");
    static final UUID BMAP = UUID.fromString("D417C028-9818-4354-99D1-2AC09D074591");
    private static final UUID CCCD = Util.btUuid("2902");

    public static final int PRODUCT_ID = 0x402c;
    /** Sensors offered: type, scaled range, raw range, sample length. */
    private static final int[][] SENSORS = {
            {0, 16, 32000, 7},      // accelerometer, +-16 g
            {1, 2000, 32000, 7},    // gyroscope, +-2000 deg/s
            {2, 1, 16384, 10},      // rotation vector, with its accuracy
            {3, 1, 16384, 8},       // game rotation vector
    };
    /** Single tap, double tap, head nod, head shake. */
    private static final byte[] GESTURES = {(byte) 0x80, (byte) 0x81, (byte) 0x82, (byte) 0x83};
    private static final byte STATUS = 3;
    private static final byte ERROR = 4;

    private final BluetoothDevice mDevice;
    private final String mName;
    private final BluetoothGattService mDeviceInformation;
    private final BluetoothGattService mSensorService;
    private final BluetoothGattService mBmapService;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStreamer = this::stream;
    private final byte[] mGuid = new byte[16];
    private final byte[] mEcdheKey = new byte[66];

    private UUID mAdvertisedService = SENSOR_SERVICE;
    private byte[] mManufacturerData = new byte[0];
    private short mDeviceStatus;
    private int mRefusal;
    private int mBmapError;
    private byte[] mSensorConfiguration;
    private byte[] mGestureConfiguration;
    private byte[] mFocus = new byte[4];
    private int mTimestamp;
    private String mProductName;
    private int mCncSteps = 11;
    private int mCncStep = 5;
    private boolean mCncEnabled = true;
    private byte mAnr = 1;
    private int mBattery = 80;

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;

    public StubWearable(String address, String name) {
        mName = name;
        mProductName = name;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        new java.util.Random(address.hashCode()).nextBytes(mGuid);
        new java.util.Random(name.hashCode()).nextBytes(mEcdheKey);

        mDeviceInformation = service(DeviceInformationService.UUID_SERVICE);
        characteristic(mDeviceInformation, DeviceInformationService.UUID_SYSTEM_ID, false, new byte[8]);
        characteristic(mDeviceInformation, DeviceInformationService.UUID_MODEL_NUMBER, false, text("SW-1"));
        characteristic(mDeviceInformation, DeviceInformationService.UUID_SERIAL_NUMBER, false, text("0765432101234567"));
        characteristic(mDeviceInformation, DeviceInformationService.UUID_FIRMWARE_REVISION, false, text("4.5.1"));
        characteristic(mDeviceInformation, DeviceInformationService.UUID_HARDWARE_REVISION, false, text("2.0"));
        characteristic(mDeviceInformation, DeviceInformationService.UUID_SOFTWARE_REVISION, false, text("4.5.1"));
        characteristic(mDeviceInformation, DeviceInformationService.UUID_MANUFACTURER_NAME, false, text("Stand-in Devices"));
        characteristic(mDeviceInformation, DeviceInformationService.UUID_PNP_ID, false, new byte[] {2, 0x10, 0x00, 0x2c, 0x40, 0, 1});

        ByteBuffer sensorInformation = ByteBuffer.allocate(SENSORS.length * 12);
        ByteBuffer sensorConfiguration = ByteBuffer.allocate(SENSORS.length * 3);
        for (int[] s : SENSORS) {
            sensorInformation.put((byte) s[0]).putShort((short) -s[1]).putShort((short) s[1])
                    .putShort((short) -s[2]).putShort((short) s[2]).putShort((short) 0x1F).put((byte) s[3]);
            sensorConfiguration.put((byte) s[0]).putShort((short) 0);
        }
        mSensorConfiguration = sensorConfiguration.array();
        mGestureConfiguration = new byte[GESTURES.length * 2];
        for (int i = 0; i < GESTURES.length; i++) {
            mGestureConfiguration[i * 2] = GESTURES[i];
        }
        mSensorService = service(SENSOR_SERVICE);
        characteristic(mSensorService, WEARABLE_DEVICE_INFORMATION, true, wearableDeviceInformation());
        characteristic(mSensorService, SENSOR_INFORMATION, false, sensorInformation.array());
        characteristic(mSensorService, SENSOR_CONFIGURATION, true, mSensorConfiguration);
        characteristic(mSensorService, SENSOR_DATA, true, new byte[0]);
        characteristic(mSensorService, GESTURE_INFORMATION, false, GESTURES);
        characteristic(mSensorService, GESTURE_CONFIGURATION, true, mGestureConfiguration);
        characteristic(mSensorService, GESTURE_DATA, true, new byte[0]);
        characteristic(mSensorService, FOCUS, true, mFocus);

        mBmapService = service(BMAP_SERVICE);
        characteristic(mBmapService, BMAP, true, new byte[0]);

        shadowOf(mDevice).setGattConnectionInterceptor(this::connected);
    }

    /** Advertises as a device that needs a firmware update: generation 1 or 2. */
    public StubWearable upgradeable(int generation) {
        mAdvertisedService = BMAP_SERVICE;
        mManufacturerData = generation == 1 ? new byte[] {1, 22, 0} : new byte[] {3, 15, 0};
        return this;
    }

    /** Advertises as a device whose serial number decides whether it needs an update. */
    public StubWearable conditionallyUpgradeable(String serialNumber) {
        mAdvertisedService = BMAP_SERVICE;
        mManufacturerData = new byte[] {1, 9, 0};
        value(mDeviceInformation, DeviceInformationService.UUID_SERIAL_NUMBER, text(serialNumber));
        return this;
    }

    /** Reports in its device status that the phone has to bond with it. */
    public StubWearable pairingRequired() {
        mDeviceStatus |= 0b10;
        value(mSensorService, WEARABLE_DEVICE_INFORMATION, wearableDeviceInformation());
        return this;
    }

    public BluetoothDevice device() {
        return mDevice;
    }

    /** One sighting, sent to every running LE scan. */
    public void advertise(int rssi) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 1, 6, 3, 3, (byte) uuid16(mAdvertisedService), (byte) (uuid16(mAdvertisedService) >> 8)}, 0, 7);
        byte[] name = text(mName);
        out.write(name.length + 1);
        out.write(9);
        out.write(name, 0, name.length);
        if (mManufacturerData.length > 0) {
            out.write(mManufacturerData.length + 1);
            out.write(0xFF);
            out.write(mManufacturerData, 0, mManufacturerData.length);
        }
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(out.toByteArray()), rssi, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The user puts the device into pairing mode: it reports so and accepts the bond. */
    public void enterPairingMode() {
        mDeviceStatus |= 0b1;
        shadowOf(mDevice).setCreatedBond(true);
        sendNotification(mSensorService.getCharacteristic(WEARABLE_DEVICE_INFORMATION), wearableDeviceInformation());
    }

    /** Later writes to the configuration and focus characteristics fail with this GATT status; 0 accepts. */
    public void refuseWrites(int status) {
        mRefusal = status;
    }

    /** The next BMAP request gets an ERROR reply with this code. */
    public void failNextBmapRequest(int code) {
        mBmapError = code;
    }

    public void firmwareRevision(String revision) {
        value(mDeviceInformation, DeviceInformationService.UUID_FIRMWARE_REVISION, text(revision));
    }

    public void batteryLevel(int level) {
        mBattery = level;
    }

    /** Another client writes its own focus identifier. */
    public void otherClientTakesFocus() {
        mFocus = new byte[] {9, 9, 9, 9};
        sendNotification(mSensorService.getCharacteristic(FOCUS), mFocus);
    }

    /** A gesture of this type, timestamped now. */
    public void gesture(byte type) {
        sendNotification(mSensorService.getCharacteristic(GESTURE_DATA),
                ByteBuffer.allocate(3).put(type).putShort((short) mTimestamp).array());
    }

    public String productName() {
        return mProductName;
    }

    private void connected(BluetoothGatt gatt) {
        mGatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        mApp = shadow.getGattCallback();
        for (BluetoothGattService service : new BluetoothGattService[] {mDeviceInformation, mSensorService, mBmapService}) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        shadow.setGattCallback(new Proxy());
        shadow.notifyConnection(mDevice.getAddress());
    }

    /**
     * Sits between the Robolectric GATT and the app's callback and acts on what the app writes. As
     * on a phone, every callback arrives later on the main thread, and none once the app has
     * closed the GATT.
     */
    private class Proxy extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                mHandler.removeCallbacks(mStreamer);
            }
            deliver(null, () -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            deliver(null, () -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            deliver(c, () -> mApp.onCharacteristicRead(gatt, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            deliver(null, () -> mApp.onDescriptorWrite(gatt, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            UUID id = c.getUuid();
            if (BMAP.equals(id)) {
                byte[] request = c.getValue();
                deliver(c, () -> mApp.onCharacteristicWrite(gatt, c, status));
                sendNotification(c, bmapReply(Arrays.copyOfRange(request, 1, request.length)));
                return;
            }
            if (mRefusal != 0) {
                c.setValue(SENSOR_CONFIGURATION.equals(id) ? mSensorConfiguration
                        : GESTURE_CONFIGURATION.equals(id) ? mGestureConfiguration : mFocus);
                int refusal = mRefusal;
                deliver(c, () -> mApp.onCharacteristicWrite(gatt, c, refusal));
                return;
            }
            deliver(c, () -> mApp.onCharacteristicWrite(gatt, c, status));
            if (SENSOR_CONFIGURATION.equals(id)) {
                mSensorConfiguration = c.getValue();
                mHandler.removeCallbacks(mStreamer);
                if (period() > 0) {
                    mHandler.postDelayed(mStreamer, period());
                }
            } else if (GESTURE_CONFIGURATION.equals(id)) {
                mGestureConfiguration = c.getValue();
            } else {
                mFocus = c.getValue();
            }
            sendNotification(c, c.getValue());
        }
    }

    private void deliver(BluetoothGattCharacteristic c, Runnable callback) {
        BluetoothGatt gatt = mGatt;
        byte[] value = c == null ? null : c.getValue();
        mHandler.post(() -> {
            if (!shadowOf(gatt).isClosed()) {
                if (c != null) {
                    c.setValue(value);
                }
                callback.run();
            }
        });
    }

    /** The shortest period among the enabled sensors, 0 when none is. */
    private int period() {
        ByteBuffer config = ByteBuffer.wrap(mSensorConfiguration);
        int period = 0;
        for (int pos = 0; pos + 3 <= mSensorConfiguration.length; pos += 3) {
            int p = config.getShort(pos + 1);
            period = p > 0 && (period == 0 || p < period) ? p : period;
        }
        return period;
    }

    /** One frame with a sample of every enabled sensor: the device lies still, face up. */
    private void stream() {
        mTimestamp = (mTimestamp + period()) & 0xFFFF;
        ByteBuffer frame = ByteBuffer.allocate(64);
        ByteBuffer config = ByteBuffer.wrap(mSensorConfiguration);
        for (int pos = 0; pos + 3 <= mSensorConfiguration.length; pos += 3) {
            byte type = config.get(pos);
            if (config.getShort(pos + 1) == 0) {
                continue;
            }
            frame.put(type).putShort((short) mTimestamp);
            if (type == 0) {
                frame.putShort((short) 0).putShort((short) 0).putShort((short) 2000).put((byte) 3);
            } else if (type == 1) {
                frame.putShort((short) 0).putShort((short) 0).putShort((short) 0).put((byte) 3);
            } else {
                frame.putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 16384);
                if (type == 2) {
                    frame.putShort((short) 0);
                }
            }
        }
        sendNotification(mSensorService.getCharacteristic(SENSOR_DATA), Arrays.copyOf(frame.array(), frame.position()));
        mHandler.postDelayed(mStreamer, period());
    }

    /** Answers one BMAP request [block][function][operator][length][payload]. */
    private byte[] bmapReply(byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request);
        byte block = in.get();
        byte function = in.get();
        byte operator = in.get();
        byte[] payload = new byte[in.get() & 0xFF];
        in.get(payload);
        if (mBmapError != 0) {
            byte code = (byte) mBmapError;
            mBmapError = 0;
            return reply(block, function, ERROR, new byte[] {code});
        }
        boolean set = operator == 0 || operator == 2;
        switch (block << 8 | function) {
            case 0x0001:
                return reply(block, function, STATUS, text("1.2.3"));
            case 0x0002:
                // product info, settings, status, notification and authentication blocks
                return reply(block, function, STATUS, new byte[] {0x04, 0x02, 0x07});
            case 0x000C:
                return reply(block, function, STATUS, mGuid);
            case 0x0102:
                if (set) {
                    mProductName = new String(payload, StandardCharsets.UTF_8);
                }
                byte[] name = text(mProductName);
                return reply(block, function, STATUS, ByteBuffer.allocate(name.length + 1).put((byte) 0).put(name).array());
            case 0x0105:
                if (set) {
                    mCncStep = payload[0] & 0xFF;
                    mCncEnabled = payload[1] != 0;
                }
                return reply(block, function, STATUS, new byte[] {(byte) mCncStep, (byte) mCncSteps, (byte) (mCncEnabled ? 1 : 0)});
            case 0x0106:
                if (set) {
                    mAnr = payload[0];
                }
                // off, high, wind and low supported
                return reply(block, function, STATUS, new byte[] {mAnr, 0, 0x0F});
            case 0x0202:
                return reply(block, function, STATUS, new byte[] {(byte) mBattery});
            case 0x0903:
                return reply(block, function, STATUS, payload);
            case 0x1202:
            case 0x1204:
                return reply(block, function, STATUS, new byte[0]);
            case 0x1203:
                return reply(block, function, (byte) 6, challengeResult(payload));
            default:
                return reply(block, function, ERROR, new byte[] {4});
        }
    }

    /** guid, the challenge's timestamp, this device's ECDHE key and its signature of the challenge. */
    private byte[] challengeResult(byte[] challenge) {
        byte[] key = text(Base64.encodeToString(mEcdheKey, Base64.NO_WRAP));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(challenge);
            digest.update(mEcdheKey);
            byte[] signature = digest.digest();
            return ByteBuffer.allocate(16 + 16 + key.length + signature.length).put(mGuid)
                    .put(challenge, 0, 16).put(key).put(signature).array();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] reply(byte block, byte function, byte operator, byte[] payload) {
        return ByteBuffer.allocate(5 + payload.length).put((byte) 0).put(block).put(function).put(operator)
                .put((byte) payload.length).put(payload).array();
    }

    private byte[] wearableDeviceInformation() {
        return ByteBuffer.allocate(19).put((byte) 1).put((byte) 0).putShort((short) PRODUCT_ID).put((byte) 1)
                .putInt(0b1111).putInt(0b1111).put((byte) 20).putShort((short) 128).put((byte) 4)
                .putShort(mDeviceStatus).array();
    }

    /** Sends a notification when the app has turned notifications on for the characteristic. */
    private void sendNotification(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
        if (mApp == null || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            c.setValue(value);
            return;
        }
        c.setValue(value);
        BluetoothGatt gatt = mGatt;
        deliver(c, () -> mApp.onCharacteristicChanged(gatt, c));
    }

    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void characteristic(BluetoothGattService service, UUID uuid, boolean notifies, byte[] value) {
        int properties = BluetoothGattCharacteristic.PROPERTY_READ | (notifies
                ? BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        if (notifies) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
    }

    private static void value(BluetoothGattService service, UUID uuid, byte[] value) {
        service.getCharacteristic(uuid).setValue(value);
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static int uuid16(UUID uuid) {
        return (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
    }
}
