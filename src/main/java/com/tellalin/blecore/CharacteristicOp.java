/*
 * Queued GATT operation that reads one characteristic, named by its service and characteristic
 * UUIDs, and reports through CompleteCallback when it is done. run() looks up the characteristic,
 * adds a one-shot listener to the shared BluetoothGattCallbackTranslator and then issues the read.
 * The listener completes the op and removes itself on a matching read result, whether success or
 * failure, or on any disconnect. A return of true means a read result is still pending.
 */
package com.tellalin.blecore;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

class CharacteristicOp implements GattQueueOp {

    protected final UUID mService;
    protected final UUID mCharacteristic;
    /**
     * A shared translator: its listeners see the results of every operation, which is why each
     * result is matched against this op's UUIDs.
     */
    protected final BluetoothGattCallbackTranslator mMultiCallback;

    CharacteristicOp(@NonNull UUID service,
                     @NonNull UUID characteristic,
                     @NonNull BluetoothGattCallbackTranslator multiCallback) {
        mService = service;
        mCharacteristic = characteristic;
        mMultiCallback = multiCallback;
    }

    @Override
    public boolean run(@NonNull BluetoothGatt gatt,
                       boolean connectionReady,
                       @NonNull final CompleteCallback completeCallback) {

        // A missing service or characteristic ends the op before any listener is added, with only
        // a log line.
        BluetoothGattCharacteristic characteristic = lookupCharacteristic(gatt);
        if (characteristic == null) {
            return false;
        }

        BaseGattListener callback = new BaseGattListener() {

            @Override
            public void onConnectionStateChange(int status, int newState) {
                // A disconnect completes the op without a result, so the queue is not left waiting
                // for a read that will never answer.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    done();
                }
            }

            @Override
            public void onCharacteristicReadSuccess(@NonNull UUID service,
                                                    @NonNull UUID characteristic,
                                                    @Nullable byte[] value) {
                maybeDone(service, characteristic);
            }

            @Override
            public void onCharacteristicReadFailure(@NonNull UUID service,
                                                    @NonNull UUID characteristic,
                                                    int status) {
                maybeDone(service, characteristic);
            }

            // Reads of other characteristics are ignored; only a matching pair of service and
            // characteristic completes this op.
            private void maybeDone(@NonNull UUID service, @NonNull UUID characteristic) {
                if (CharacteristicOp.this.mService.equals(service)
                        && CharacteristicOp.this.mCharacteristic.equals(characteristic)) {
                    done();
                }
            }

            private void done() {
                // The listener removes itself first, so a later result for the same characteristic
                // cannot complete the op twice.
                CharacteristicOp.this.mMultiCallback.removeListener(this);
                completeCallback.onCompleted();
            }

        };
        mMultiCallback.addListener(callback);

        Logger.d(Logger.Topic.TRAFFIC, "Reading characteristic " + mCharacteristic);

        // With the connection not ready, a synthetic GATT_FAILURE result goes through the callback
        // translator. The listener then completes and removes itself, yet run() still returns
        // false.
        if (connectionReady) {
            // A refused read brings no result, so the listener goes at once.
            if (gatt.readCharacteristic(characteristic)) {
                return true;
            }
            mMultiCallback.removeListener(callback);
            return false;
        }

        mMultiCallback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
        return false;
    }

    @Override
    public String toString() {
        return "CharacteristicOp{service=" + mService + " characteristic=" + mCharacteristic + "}";
    }

    @Nullable
    BluetoothGattCharacteristic lookupCharacteristic(BluetoothGatt gatt) {
        // Returns null when either level is missing, logging which one, and run() then returns
        // false.
        BluetoothGattService service = gatt.getService(mService);
        if (service == null) {
            Logger.e(Logger.Topic.TRAFFIC, "Could not find GATT service " + mService);
            return null;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(mCharacteristic);
        if (characteristic == null) {
            Logger.e(Logger.Topic.TRAFFIC, "Could not find GATT characteristic " + this);
            return null;
        }

        return characteristic;
    }
}
