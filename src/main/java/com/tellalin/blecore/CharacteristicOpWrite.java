/*
 * Writes a byte array to one GATT characteristic as a queued operation and tells the queue when it
 * is finished. run looks up the characteristic, registers a one-shot listener on the shared
 * mMultiCallback, stages the value and starts the write. The listener unregisters itself and calls
 * the queue's completeCallback once it sees a disconnect or a write result for this service and
 * characteristic. A false return means the queue should not wait for completion.
 */
package com.tellalin.blecore;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.util.Util;

import java.util.UUID;

class CharacteristicOpWrite extends CharacteristicOp {
    private final byte[] mData;

    CharacteristicOpWrite(@NonNull UUID service, @NonNull UUID characteristic, @NonNull byte[] data,
                          @NonNull BluetoothGattCallbackTranslator gattTranslator) {
        super(service, characteristic, gattTranslator);
        mData = data;
    }

    @Override
    public boolean run(@NonNull BluetoothGatt gatt, boolean connectionReady, @NonNull GattQueueOp.CompleteCallback completeCallback) {
        BluetoothGattCharacteristic gattC = lookupCharacteristic(gatt);
        // With no characteristic found, nothing is registered and the queue is not made to wait.
        if (gattC == null) {
            return false;
        }

        // A disconnect also ends the op, so the queue is not left waiting for a write result that
        // cannot arrive.
        GattListener listener = new BaseGattListener() {
            @Override
            public void onConnectionStateChange(int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    done();
                }
            }

            @Override
            public void onCharacteristicWriteSuccess(@NonNull UUID service, @NonNull UUID characteristic, @Nullable byte[] data) {
                maybeDone(service, characteristic);
            }

            @Override
            public void onCharacteristicWriteFailure(@NonNull UUID service, @NonNull UUID characteristic, int status) {
                maybeDone(service, characteristic);
            }

            private void maybeDone(@NonNull UUID service, @NonNull UUID characteristic) {
                // Results for other characteristics are ignored, and success and failure end the
                // op alike.
                if (mService.equals(service) && mCharacteristic.equals(characteristic)) {
                    done();
                }
            }

            private void done() {
                // Removing itself first keeps a later result for the same characteristic from
                // completing the queue a second time.
                mMultiCallback.removeListener(this);
                completeCallback.onCompleted();
            }
        };
        // Registered before the write starts, so a result that comes back quickly is still seen.
        mMultiCallback.addListener(listener);

        boolean success;
        Logger.d(Logger.Topic.TRAFFIC, "Writing " + Util.bytesToHexString(mData) + " to characteristic " + mCharacteristic);
        // writeCharacteristic(characteristic) sends the value held on the characteristic object,
        // so that value has to be set first.
        gattC.setValue(mData);
        if (connectionReady) {
            success = gatt.writeCharacteristic(gattC);
            // A refused write brings no result, so the listener goes at once.
            if (!success) {
                mMultiCallback.removeListener(listener);
            }
        } else {
            success = false;
            Logger.d(Logger.Topic.TRAFFIC, "Can not write characteristic");
            // Without a ready connection the stack is not called; instead a GATT_FAILURE write
            // result is fed into the shared callback, and run still returns false.
            mMultiCallback.onCharacteristicWrite(gatt, gattC, BluetoothGatt.GATT_FAILURE);
        }
        return success;
    }

    @Override
    public String toString() {
        return "CharacteristicOpWrite{" +
                "service=" + mService +
                " characteristic=" + mCharacteristic +
                " mData=" + Util.bytesToHexString(mData) + '}';
    }
}
