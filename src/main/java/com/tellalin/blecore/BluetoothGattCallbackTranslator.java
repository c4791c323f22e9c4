/*
 * Turns BluetoothGattCallback events into calls on the registered GattListeners, delivered on the
 * thread of the given Handler. Each callback copies the service, characteristic and descriptor
 * UUIDs, the status and the byte values out of the platform objects straight away. It then posts a
 * Runnable that loops over the listeners. Ordinary events are posted with mToken attached, so
 * clearQueue can remove every pending one in a single call. Connection state changes skip ahead of
 * the queue, and a disconnect clears the pending tagged events before listeners are told.
 */
package com.tellalin.blecore;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.tellalin.blecore.Logger.Topic;
import com.tellalin.blecore.util.Util;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link BluetoothGattCallback} translator that queues callbacks on a {@link Handler} and
 * forwards them to the registered {@link GattListener}s.
 */
class BluetoothGattCallbackTranslator extends BluetoothGattCallback {

    /**
     * All listener calls run on this Handler's thread, in the order the Runnables reach its queue.
     */
    private final Handler mHandler;
    /**
     * Copy-on-write lets a listener add or remove listeners, even itself, while a dispatch loop is
     * iterating, without a ConcurrentModificationException.
     */
    private final List<GattListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * An identity-only object that tags posted events so they can be found and removed together.
     */
    private final Object mToken = new Object();

    /**
     * Basic constructor
     *
     * @param handler the {@link Handler} where gatt callbacks will be queued
     */
    BluetoothGattCallbackTranslator(@NonNull Handler handler) {
        mHandler = handler;
    }

    void addListener(@NonNull GattListener listener) {
        mListeners.add(listener);
    }

    boolean removeListener(@NonNull GattListener listener) {
        return mListeners.remove(listener);
    }

    /**
     * Removes only Runnables tagged with mToken; connection-state Runnables are posted untagged
     * and are never removed here.
     */
    void clearQueue() {
        mHandler.removeCallbacksAndMessages(mToken);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
        Logger.d(Topic.DEVICE, "onConnectionStateChange " + status + " " + newState);

        // Posting at the front delivers the state change ahead of any queued data events. Example:
        // a read success and a change notification are pending when a disconnect arrives. This
        // Runnable runs first, clears both, and listeners hear only of the disconnect.
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                // Clearing happens inside the Runnable, on the Handler thread, so it catches every
                // event queued before the disconnect is handled.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    clearQueue();
                }

                for (GattListener listener : mListeners) {
                    listener.onConnectionStateChange(status, newState);
                }
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                for (GattListener listener : mListeners) {
                    listener.onServicesDiscovered(status);
                }
            }
        });
    }

    @Override
    public void onCharacteristicRead(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            final int status) {

        // UUIDs and value are read now rather than in the Runnable, so listeners see this
        // callback's state, not whatever the shared characteristic holds later.
        final UUID serviceUuid = characteristic.getService().getUuid();
        final UUID characteristicUuid = characteristic.getUuid();

        // Only GATT_SUCCESS counts as success; any other status, including non-zero vendor codes,
        // is passed to the failure callback unchanged.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            final byte[] data = characteristic.getValue();
            Logger.d(Topic.TRAFFIC,
                    "onCharacteristicReadSuccess " +
                            characteristicUuid + " " +
                            Util.bytesToHexString(data));

            // Goes to the back of the queue, so results reach listeners in the order the platform
            // reported them.
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    for (GattListener listener : mListeners) {
                        listener.onCharacteristicReadSuccess(serviceUuid, characteristicUuid, data);
                    }
                }
            });
        } else {
            Logger.d(Topic.TRAFFIC,
                    "onCharacteristicReadFailure " +
                            characteristicUuid + " " +
                            status);

            postRunnable(new Runnable() {
                @Override
                public void run() {
                    for (GattListener listener : mListeners) {
                        listener.onCharacteristicReadFailure(serviceUuid,
                                characteristicUuid,
                                status);
                    }
                }
            });
        }
    }

    @Override
    public void onCharacteristicWrite(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            final int status) {

        // Captured before posting for the same reason as in the read path.
        final UUID serviceUuid = characteristic.getService().getUuid();
        final UUID characteristicUuid = characteristic.getUuid();

        // On success the characteristic's current value is sent as the written data; on failure no
        // bytes are passed.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            final byte[] data = characteristic.getValue();
            Logger.d(Topic.TRAFFIC,
                    "onCharacteristicWriteSuccess " +
                            characteristic + " " +
                            Util.bytesToHexString(data));

            postRunnable(new Runnable() {
                @Override
                public void run() {
                    for (GattListener listener : mListeners) {
                        listener.onCharacteristicWriteSuccess(serviceUuid,
                                characteristicUuid,
                                data);
                    }
                }
            });
        } else {
            Logger.d(Topic.TRAFFIC,
                    "onCharacteristicWriteFailure " +
                            characteristic + " " +
                            status);

            postRunnable(new Runnable() {
                @Override
                public void run() {
                    for (GattListener listener : mListeners) {
                        listener.onCharacteristicWriteFailure(serviceUuid,
                                characteristicUuid,
                                status);
                    }
                }
            });
        }
    }

    @Override
    public void onCharacteristicChanged(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {

        // Notifications carry no status, so the value is always forwarded and never treated as a
        // failure.
        final UUID serviceUuid = characteristic.getService().getUuid();
        final UUID characteristicUuid = characteristic.getUuid();
        final byte[] data = characteristic.getValue();

        Logger.d(Topic.TRAFFIC,
                "onCharacteristicChanged " +
                        characteristicUuid + " " +
                        Util.bytesToHexString(data));

        postRunnable(new Runnable() {
            @Override
            public void run() {
                for (GattListener listener : mListeners) {
                    listener.onCharacteristicChanged(serviceUuid, characteristicUuid, data);
                }
            }
        });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor,
                                  final int status) {

        // The service and characteristic UUIDs are reached through the descriptor's parent
        // characteristic.
        final UUID descriptorUuid = descriptor.getUuid();
        final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        final UUID serviceUuid = characteristic.getService().getUuid();
        final UUID characteristicUuid = characteristic.getUuid();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Both values are snapshotted now, so a later notification changing the characteristic
            // value cannot alter what these listeners receive.
            final byte[] characteristicData = characteristic.getValue();
            final byte[] descriptorData = descriptor.getValue();

            Logger.d(Topic.TRAFFIC,
                    "onDescriptorWriteSuccess " +
                            descriptorUuid + " " +
                            Util.bytesToHexString(descriptorData));

            postRunnable(new Runnable() {
                @Override
                public void run() {
                    for (GattListener listener : mListeners) {
                        listener.onDescriptorWriteSuccess(serviceUuid,
                                characteristicUuid,
                                descriptorUuid,
                                characteristicData,
                                descriptorData);
                    }
                }
            });
        } else {
            Logger.d(Topic.TRAFFIC,
                    "onDescriptorWriteFailure " +
                            descriptorUuid + " " +
                            status);

            postRunnable(new Runnable() {
                @Override
                public void run() {
                    for (GattListener listener : mListeners) {
                        listener.onDescriptorWriteFailure(serviceUuid,
                                characteristicUuid,
                                descriptorUuid,
                                status);
                    }
                }
            });
        }
    }

    /**
     * Posts with zero delay, appending to the queue in arrival order, and ties the Runnable to
     * mToken. API 28 and later pass the token directly; older versions wrap the Runnable in a
     * Message whose obj is mToken, which removeCallbacksAndMessages also matches. Returns the
     * Handler's result, which is false if the queue is exiting.
     */
    private boolean postRunnable(@NonNull Runnable runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return mHandler.postDelayed(runnable, mToken, 0);
        } else {
            Message message = Message.obtain(mHandler, runnable);
            message.obj = mToken;
            return mHandler.sendMessageDelayed(message, 0);
        }
    }
}
