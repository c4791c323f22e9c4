package com.tellalin.blecore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.Logger.Topic;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Manager that contains scanning responsibility and keeps track of bluetooth sessions.
 */
public class BluetoothManager {

    private static final String TAG = BluetoothManager.class.getSimpleName();
    private final android.bluetooth.BluetoothManager mBtManager;
    private final List<DeviceFactory> mDeviceFactories = new LinkedList<>();
    private final Map<String, DiscoveredDevice> mDeviceMap = new ArrayMap<>();
    private final Map<String, Session> mSessionMap = new ArrayMap<>();
    private final Map<String, ScanRecord> mScanRecords = new HashMap<>();
    private final Map<String, Runnable> mResetTimers = new ArrayMap<>();
    /**
     * Created on the constructing thread's looper, so remove timers run on that thread.
     */
    private final Handler mHandler = new Handler();
    private final Context mContext;
    private final int mRssiCutoff;
    private long mRemoveTimeout;
    @Nullable private BroadcastReceiver mBluetoothStateReceiver;
    private ScanListener mScanListener;
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null) {
                return;
            }

            // Weak results are dropped before lookup, so a known device below the cutoff gets no
            // refresh and its remove timer eventually fires.
            if (result.getRssi() < mRssiCutoff) {
                return;
            }

            final ScanListener listener = mScanListener;

            String address = result.getDevice().getAddress();
            final DiscoveredDevice device = mDeviceMap.get(address);

            if (device == null) {
                // Only unknown devices are checked against the factories; a device already in
                // mDeviceMap is never re-checked.
                if (!discoveredDeviceMatches(scanRecord)) {
                    return;
                }

                // instantiateDevice needs this record; without a stored record it returns null.
                // Records are only ever overwritten, never removed.
                mScanRecords.put(address, scanRecord);

                Logger.d(Topic.DISCOVERY, "Added address: " + address +
                        " name: " + scanRecord.getDeviceName() +
                        " rssi: " + result.getRssi());

                DiscoveredDevice newDevice = new DiscoveredDevice(result);
                mDeviceMap.put(address, newDevice);

                if (listener != null) {
                    listener.onDeviceFound(newDevice);
                }
                resetTimer(newDevice);
            } else {
                Logger.d(Topic.DISCOVERY, "Updated address: " + address +
                        " name: " + scanRecord.getDeviceName() +
                        " rssi: " + result.getRssi());

                // Devices stay in mDeviceMap after onDeviceRemoved, so a later sighting takes this
                // update branch.
                device.update(result);
                mScanRecords.put(address, scanRecord);

                if (listener != null) {
                    // onDeviceFound fires on every accepted sighting, not just the first.
                    listener.onDeviceFound(device);
                }
                resetTimer(device);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (results == null) {
                return;
            }
            for (int i = 0; i < results.size(); i++) {
                // Batched results are replayed one by one through the single-result path, with the
                // same filtering.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, results.get(i));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.e(Topic.DISCOVERY, "OnScanFailed " + errorCode);

            ScanListener listener = mScanListener;
            if (listener != null) {
                listener.onError(ScanError.fromErrorCode(errorCode));
            }
            // Clearing the listener allows a new startScanning call after a failure.
            mScanListener = null;
        }
    };

    /**
     * Basic constructor
     *
     * @param context the application context
     * @param rssiCutoff threshold of minimum allowable rssi
     */
    public BluetoothManager(@NonNull Context context, int rssiCutoff) {
        mContext = context;
        mRssiCutoff = rssiCutoff;
        mBtManager = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Register a device factory to use for creating devices
     *
     * @param factory the {@link DeviceFactory} to use
     */
    public void registerDeviceFactory(@NonNull DeviceFactory factory) {
        mDeviceFactories.add(factory);
    }

    /**
     * Given a gatt database and a bluetooth device, this will tap the collection of
     * {@link DeviceFactory} instances registered with {@link #registerDeviceFactory(DeviceFactory)}
     * and attempt to create a device.
     *
     * @param serializedGatt {@link SerializedGatt} representing the gatt database of the device
     * @param bluetoothDevice {@link BluetoothDevice} to create device with
     * @return instance of a {@link Device} or null if a device could not be created
     */
    @Nullable
    Device instantiateDevice(
            @NonNull SerializedGatt serializedGatt,
            @NonNull BluetoothDevice bluetoothDevice) throws DeviceException {

        String address = bluetoothDevice.getAddress();
        ScanRecord scanRecord = mScanRecords.get(address);
        if (scanRecord == null) {
            Log.e(TAG, "Could not find scan record for " + address);
            return null;
        }

        // Factories are tried in registration order, and the first non-null device wins.
        Device device = null;
        for (DeviceFactory factory : mDeviceFactories) {
            device = factory.createDevice(serializedGatt, bluetoothDevice, scanRecord);
            if (device != null) {
                break;
            }
        }

        if (device == null) {
            Log.e(TAG, "Could not instantiate device" + address);
        }

        return device;
    }

    /**
     * Start bluetooth scan using the provided parameters.  A listener will be triggered should
     * particular bluetooth events occur.
     *
     * @param scanDuration the time after which a device that is no longer seen is reported removed
     * @param timeUnit the time unit of scan duration
     * @param listener the listener of relevant scan events
     */
    public void startScanning(
            long scanDuration,
            @NonNull TimeUnit timeUnit,
            @NonNull final ScanListener listener) {

        BluetoothAdapter adapter = mBtManager.getAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

        if (adapter.isEnabled() && scanner != null) {
            // A non-null mScanListener marks a scan in progress; only one scan at a time is
            // allowed.
            if (mScanListener != null) {
                Logger.e(Topic.DISCOVERY, "Scan already in progress");
                listener.onError(ScanError.ALREADY_STARTED);
                return;
            }

            // The receiver tells the listener of the scan running when Bluetooth turns off, which
            // may be a later call's listener than the one that created it.
            if (mBluetoothStateReceiver == null) {
                mBluetoothStateReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                            if (state == BluetoothAdapter.STATE_OFF) {
                                Logger.d(Topic.DISCOVERY, "Bluetooth turned off");
                                // stopScanning clears mScanListener before onError runs, so the
                                // listener can start a new scan from onError.
                                ScanListener current = mScanListener;
                                stopScanning();
                                if (current != null) {
                                    current.onError(ScanError.BLUETOOTH_DISABLED);
                                }
                            }
                        }
                    }
                };

                mContext.registerReceiver(
                        mBluetoothStateReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }

            // For example, 5 SECONDS gives 5000 ms: a device not seen for 5000 ms is reported
            // removed.
            mRemoveTimeout = timeUnit.toMillis(scanDuration);
            mScanListener = listener;

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            Logger.d(Topic.DISCOVERY, "Scan for peripherals");
            // No filters are passed, so every advertiser is reported and filtering happens in
            // mScanCallback.
            scanner.startScan(null, settings, mScanCallback);
        } else {
            Logger.e(Topic.DISCOVERY, "Bluetooth is disabled");
            listener.onError(ScanError.BLUETOOTH_DISABLED);
        }
    }

    /**
     * Stop the bluetooth scan.  A listener will no longer be triggered for any bluetooth events.
     */
    public void stopScanning() {
        Logger.d(Topic.DISCOVERY, "Stopping scan");

        if (mBluetoothStateReceiver != null) {
            mContext.unregisterReceiver(mBluetoothStateReceiver);
            mBluetoothStateReceiver = null;
        }

        // Pending remove timers are cancelled, so no onDeviceRemoved arrives after a stop.
        // Discovered devices stay in mDeviceMap.
        for (Runnable runnable : mResetTimers.values()) {
            mHandler.removeCallbacks(runnable);
        }
        mResetTimers.clear();

        mScanListener = null;
        BluetoothAdapter adapter = mBtManager.getAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        } else {
            Logger.d(Topic.DISCOVERY, "Bluetooth scanner is null");
        }
    }

    /**
     * Indicates whether or not bluetooth is enabled
     *
     * @return <code>true</code>
     * if bluetooth is enabled.  Otherwise <code>false</code> is returned.
     */
    public boolean bluetoothEnabled() {
        return mBtManager.getAdapter().isEnabled();
    }

    /**
     * Obtain a discovered device by its address.
     *
     * @param address the address of the discovered device
     * @return an instance of {@link DiscoveredDevice} if it exists, or null otherwise
     */
    @Nullable
    public DiscoveredDevice deviceByAddress(@NonNull String address) {
        return mDeviceMap.get(address);
    }

    /**
     * Obtain the {@link Session} for a particular {@link DiscoveredDevice}. If a session doesn't
     * exist, one will be created.
     *
     * @param device the {@link DiscoveredDevice} for which to create a session
     * @return the device's {@link Session}
     */
    @NonNull
    public Session session(@NonNull DiscoveredDevice device) {
        String address = device.bluetoothDevice().getAddress();
        Session session = mSessionMap.get(address);
        if (session == null) {
            session = new BtSession(mContext, this, device.bluetoothDevice());
            mSessionMap.put(address, session);
        }
        return session;
    }

    /**
     * Remove a session from keeping track of current sessions
     *
     * @param session the session to remove
     */
    public void removeSession(@NonNull Session session) {
        // The map is keyed by address, so removal goes by value; only the first matching entry is
        // removed.
        mSessionMap.values().remove(session);
    }

    /**
     * One runnable per address is reused and rescheduled on each sighting, so removal fires
     * mRemoveTimeout after the last sighting. With 5000 ms, sightings at 0 and 3000 ms lead to
     * removal at 8000 ms.
     */
    private void resetTimer(@NonNull final DiscoveredDevice device) {
        final String address = device.bluetoothDevice().getAddress();

        Runnable runnable = mResetTimers.get(address);
        if (runnable != null) {
            mHandler.removeCallbacks(runnable);
        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    ScanListener listener = mScanListener;
                    if (listener != null) {
                        listener.onDeviceRemoved(device);
                    }
                    mResetTimers.remove(address);
                }
            };

            mResetTimers.put(address, runnable);
        }
        mHandler.postDelayed(runnable, mRemoveTimeout);
    }

    private boolean discoveredDeviceMatches(@NonNull ScanRecord scanRecord) {
        for (DeviceFactory factory : mDeviceFactories) {
            if (factory.supportsDevice(scanRecord)) {
                return true;
            }
        }
        return false;
    }
}
