package com.tellalin.blecore;

import android.bluetooth.BluetoothGatt;

import androidx.annotation.NonNull;

/**
 * Active GATT-queue operation, sent to the queue to add to the interaction chain.
 * <p>
 * Implementation lifecycle: the {@link #run(BluetoothGatt, boolean, CompleteCallback)} method will be called,
 * at which point a meaningful async call should be started, and a listener attached. This listener
 * should be removed when the code determines that the meaningful operation has ended (eg - a response
 * has been received). Once the operation is complete, the CompleteCallback's
 * {@link CompleteCallback#onCompleted()} method should be called, which will cycle to the next thing in the queue.
 */
interface GattQueueOp {

    /**
     * Starts async call, adding any required state listeners.
     *
     * @param gatt Gatt handle
     * @param connectionReady Whether connection is ready for ops
     * @param completeCallback Code to run once async call is complete
     * @return True if async call initiated successfully and {@code completeCallback} is expected to be called, false otherwise
     */
    boolean run(@NonNull BluetoothGatt gatt, boolean connectionReady, @NonNull CompleteCallback completeCallback);

    /**
     * Callback that ops should call when they are complete (and move to the next op in the queue).
     */
    interface CompleteCallback {
        /**
         * Moves the queue to the next op. An op whose run returned false is not expected to call
         * this.
         */
        void onCompleted();
    }

}
