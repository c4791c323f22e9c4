/*
 * Queued GATT operation that turns notifications for one characteristic on or off. It first sets
 * Android's local notification flag, then writes ENABLE_NOTIFICATION_VALUE or
 * DISABLE_NOTIFICATION_VALUE to the characteristic's 0x2902 descriptor. It reuses the parent's
 * lookup and fields and, like the parent, completes through a one-shot listener on the shared
 * translator, here matched to a descriptor write result or to any disconnect. True from run()
 * means the descriptor write is still pending.
 */
package com.tellalin.blecore;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.util.Util;

import java.util.UUID;

class CharacteristicOpNotify extends CharacteristicOp {

    /**
     * The descriptor this op writes and waits for; write results for any other descriptor are
     * ignored.
     */
    private static final UUID UUID_NOTIFICATION_DESCRIPTOR = Util.btUuid("2902");

    /**
     * True writes ENABLE_NOTIFICATION_VALUE and false writes DISABLE_NOTIFICATION_VALUE.
     */
    private final boolean mEnable;

    CharacteristicOpNotify(@NonNull UUID service,
                           @NonNull UUID characteristic,
                           boolean enable,
                           @NonNull BluetoothGattCallbackTranslator multiCallback) {
        super(service, characteristic, multiCallback);
        mEnable = enable;
    }

    @Override
    public boolean run(@NonNull BluetoothGatt gatt,
                       boolean connectionReady,
                       @NonNull final GattQueueOp.CompleteCallback completeCallback) {

        BluetoothGattCharacteristic characteristic = lookupCharacteristic(gatt);
        if (characteristic == null) {
            return false;
        }

        // A characteristic without the 0x2902 descriptor is refused before anything changes.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR);
        if (descriptor == null) {
            return false;
        }

        // The local flag is set before the descriptor write. If Android refuses it, run() returns
        // false before any listener is added.
        if (!gatt.setCharacteristicNotification(characteristic, mEnable)) {
            return false;
        }

        BaseGattListener callback = new BaseGattListener() {

            @Override
            public void onConnectionStateChange(int status, int newState) {
                // A disconnect completes the op without a write result, so the queue does not wait
                // for one.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    done();
                }
            }

            @Override
            public void onDescriptorWriteSuccess(@NonNull UUID service,
                                                 @NonNull UUID characteristic,
                                                 @NonNull UUID descriptor,
                                                 @Nullable byte[] characteristicData,
                                                 @Nullable byte[] descriptorData) {
                maybeDone(service, characteristic, descriptor);
            }

            @Override
            public void onDescriptorWriteFailure(@NonNull UUID service,
                                                 @NonNull UUID characteristic,
                                                 @NonNull UUID descriptor,
                                                 int status) {
                maybeDone(service, characteristic, descriptor);
            }

            private void maybeDone(@NonNull UUID service,
                                   @NonNull UUID characteristic,
                                   @NonNull UUID descriptor) {
                // All three UUIDs must match, because the translator reports the descriptor writes
                // of every operation.
                if (CharacteristicOpNotify.this.mService.equals(service)
                        && CharacteristicOpNotify.this.mCharacteristic.equals(characteristic)
                        && UUID_NOTIFICATION_DESCRIPTOR.equals(descriptor)) {
                    done();
                }
            }

            private void done() {
                // Removing itself first keeps a later matching result from completing the op a
                // second time.
                CharacteristicOpNotify.this.mMultiCallback.removeListener(this);
                completeCallback.onCompleted();
            }

        };
        mMultiCallback.addListener(callback);

        Logger.d(Logger.Topic.TRAFFIC, "Setting notification for characteristic " + mCharacteristic + " to "
                + (mEnable ? "enabled" : "disabled"));

        // setValue only stores the bytes on the descriptor object; writeDescriptor below sends
        // them.
        descriptor.setValue(mEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        // When the connection is not ready, the local notification flag set above stays changed.
        if (connectionReady) {
            // A refused write brings no result, so the listener goes at once.
            if (gatt.writeDescriptor(descriptor)) {
                return true;
            }
            mMultiCallback.removeListener(callback);
            return false;
        }

        Logger.d(Logger.Topic.TRAFFIC, "Can not write the descriptor");
        // The synthetic failure goes through the translator, so the listener above completes the
        // op and removes itself, even though run() returns false.
        mMultiCallback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
        return false;
    }

    @Override
    public String toString() {
        return "CharacteristicOpNotify{service=" + mService + " characteristic=" + mCharacteristic + " enable=" + mEnable + "}";
    }

}
