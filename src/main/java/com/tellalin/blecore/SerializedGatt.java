package com.tellalin.blecore;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A serialization layer over a GATT object.  It only allows one operation (such as requesting
 * a characteristic read or write or enabling notifications) to be pending at a time.  If multiple
 * service objects attempt to do operations over GATT at the same time, they will be queued in this
 * class and the failure of one operation will not affect the other (unless it affects the
 * connection itself).
 * This means all operations must wait for any previous operations to complete before they begin, so
 * clients must be cognizant of this and not, for example, place a timeout on a characteristic read
 * that would start counting as soon as {@link #readCharacteristic} is called.  It won't know anything
 * about when that operation actually goes on GATT until previous operations complete.
 */
public class SerializedGatt {
    /**
     * Log tag derived from the class name, so it follows a rename.
     */
    private static final String TAG = SerializedGatt.class.getSimpleName();

    /**
     * Holds operations that have not started yet. An operation leaves the queue when it is polled,
     * whether or not it then runs.
     */
    private final Queue<GattQueueOp>  mQueue             = new LinkedList<>();
    /**
     * True while one operation is on GATT. Only the thread that wins compareAndSet(false, true)
     * may start the next operation.
     */
    private final AtomicBoolean       mBusy              = new AtomicBoolean(false);
    private final GattQueueOp.CompleteCallback mQueueOpCompleted  = new GattQueueOp.CompleteCallback() {
        @Override
        public void onCompleted() {
            //The previous GATT queue operation has completed. Process any new operations.
            mBusy.set(false);
            processQueue();
        }
    };

    private final BluetoothGattCallbackTranslator mCallbackTranslator;
    private final Handler mHandler;

    @Nullable
    private BluetoothGatt mGatt;
    private boolean       mConnected;

    public SerializedGatt() {
        mHandler = new Handler();
        mCallbackTranslator = new BluetoothGattCallbackTranslator(mHandler);
        mCallbackTranslator.addListener(new BaseGattListener() {
            @Override
            public void onConnectionStateChange(int status, int newState) {
                // Every state other than CONNECTED counts as not connected, including CONNECTING
                // and DISCONNECTING.
                mConnected = newState == BluetoothProfile.STATE_CONNECTED;
            }

            @Override
            public void onServicesDiscovered(int status) {
                //Process commands that were waiting for service discovery
                processQueue();
            }
        });
    }

    /**
     * Add a {@link GattListener} to the queue of callbacks
     */
    public void addListener(@NonNull GattListener gattListener) {
        mCallbackTranslator.addListener(gattListener);
    }

    /**
     * Remove a {@link GattListener} from the queue of callbacks
     */
    public boolean removeListener(@NonNull GattListener gattListener) {
        return mCallbackTranslator.removeListener(gattListener);
    }

    /**
     * Open a GATT connection to the device.
     */
    public void connect(@NonNull Context context, @NonNull BluetoothDevice device) {
        // With a GATT object already present this never reconnects. It only logs if connected; use
        // connect() to reopen an existing object.
        if (mGatt == null) {
            mGatt = connectGatt(context, device);
        } else {
            if (mConnected) {
                Log.w(TAG, "Connection already open");
            }
        }
    }

    /**
     * Reconnects the existing GATT object. connect(Context, BluetoothDevice) must have run first.
     */
    public void connect() {
        if (mGatt == null) {
            throw new IllegalStateException("");
        }

        if (!mConnected) {
            mGatt.connect();
        } else {
            Log.e(TAG, "Connection already open");
        }
    }

    public void disconnect() {
        if (mGatt != null) {
            // The flag is cleared here because no state callback is awaited after close. Once
            // mGatt is null, processQueue returns early, so queued operations wait until a new
            // GATT object exists.
            mConnected = false;

            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Returns the {@link BluetoothDevice} that this gatt was created for
     */
    BluetoothDevice getDevice() {
        return mGatt != null ? mGatt.getDevice() : null;
    }

    /**
     * Start service discovery on the remote device
     */
    void discoverServices() {
        if (mGatt != null) {
            mGatt.discoverServices();
        }
    }

    /**
     * @see BluetoothGatt#getServices()
     * @return list of services found on the remote device.
     */
    public List<BluetoothGattService> getServices() {
        // Returns an empty list rather than null when there is no open connection.
        if (mGatt == null || !this.mConnected) {
            Log.w(TAG, "Not connected");
            return Collections.emptyList();
        }

        return mGatt.getServices();
    }

    /**
     * @see BluetoothGatt#getService(UUID)
     */
    @Nullable
    public BluetoothGattService getService(@NonNull UUID serviceUuid) {
        if (mGatt == null || !mConnected) {
            Log.w(TAG, "Not connected");
            return null;
        }

        return mGatt.getService(serviceUuid);
    }

    /**
     * Queue a GATT operation to read a characteristic from the remote device.
     */
    public void readCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        // Only the UUIDs are captured, so the operation resolves the characteristic again when it
        // finally runs.
        queueOp(new CharacteristicOp(characteristic.getService().getUuid(),
                                     characteristic.getUuid(),
                                     mCallbackTranslator));
    }

    /**
     * Queue a GATT operation to write a characteristic to the remote device.
     * @param serviceUuid Service UUID that contains the characteristic
     * @param characteristicUuid Characteristic UUID to write to
     * @param value value to write to the characteristic
     */
    public void writeCharacteristic(@NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @NonNull byte[] value) {
        queueOp(new CharacteristicOpWrite(serviceUuid, characteristicUuid, value, mCallbackTranslator));
    }

    /**
     * Enable notifications from the specified characteristic
     * @param enable enable or disable notifications
     */
    public void setCharacteristicNotification(@NonNull BluetoothGattCharacteristic characteristic, boolean enable) {
        queueOp(new CharacteristicOpNotify(characteristic.getService().getUuid(), characteristic.getUuid(), enable, mCallbackTranslator));
    }

    public void requestConnectionPriority(int connectionPriority) {
        queueOp(new ConnectionPriorityOp(connectionPriority, mHandler));
    }

    public void refreshServices() {
        // Calls the hidden "refresh" method by reflection. Failures are logged, not thrown.
        // Without a GATT object there is nothing to refresh.
        if (mGatt == null) {
            return;
        }
        try {
            //noinspection JavaReflectionMemberAccess
            mGatt.getClass().getMethod("refresh").invoke(mGatt);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, "Refresh services failed");
        }
    }

    private BluetoothGatt connectGatt(@NonNull Context context, @NonNull BluetoothDevice device) {
        // From API 26 the LE 1M PHY is requested explicitly. autoConnect is false in both
        // branches, so this is a direct connection attempt. TRANSPORT_LE keeps dual-mode devices
        // off BR/EDR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return device.connectGatt(context, false, mCallbackTranslator, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, null);
        } else {
            return device.connectGatt(context, false, mCallbackTranslator, BluetoothDevice.TRANSPORT_LE);
        }
    }

    /**
     * Every operation goes through the queue. It starts at once only if nothing else is in flight.
     */
    private void queueOp(@NonNull GattQueueOp op) {
        mQueue.add(op);
        processQueue();
    }

    private void processQueue() {
        // Until services are discovered nothing is polled, so operations queued early wait for
        // the discovery, which processes the queue again.
        if (mGatt == null || mGatt.getServices().isEmpty()) {
            return;
        }

        // A caller that loses this race returns and leaves its operation queued. The running
        // operation's completion callback picks it up later.
        if (mBusy.compareAndSet(false, true)) {
            GattQueueOp nextOp = mQueue.poll();
            //If we got an operation to run AND we are capable of running it right now, busy remains
            // true. Otherwise, we cannot process any ops at this time, so reset busy.
            if (nextOp == null || !nextOp.run(mGatt, mConnected, mQueueOpCompleted)) {
                mBusy.set(false);
            }
        }
    }
}
