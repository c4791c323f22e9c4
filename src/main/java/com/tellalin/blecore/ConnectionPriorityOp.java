/*
 * Asks the stack to change the connection priority as a queued operation. The code listens for no
 * result event from the request. If the stack accepts it, the op reports completion after
 * COMPLETION_TIME on mHandler. A refusal, or a connection that is not ready, returns false and
 * posts nothing.
 */
package com.tellalin.blecore;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import androidx.annotation.NonNull;

class ConnectionPriorityOp implements GattQueueOp {
    /**
     * Fixed wait in milliseconds before the queue moves on after an accepted request.
     */
    private static final long COMPLETION_TIME = 1000L;

    private final int mPriority;
    private final Handler mHandler;

    ConnectionPriorityOp(int priority, @NonNull Handler handler) {
        mPriority = priority;
        mHandler = handler;
    }

    @Override
    public boolean run(@NonNull BluetoothGatt gatt, boolean connectionReady, @NonNull CompleteCallback completeCallback) {
        if (connectionReady) {
            String priorityStr = priorityString(mPriority);
            Logger.d(Logger.Topic.TRAFFIC, "Requesting connection priority change " + priorityStr);
            boolean requested = gatt.requestConnectionPriority(mPriority);
            if (requested) {
                // Nothing cancels this post, so completion fires after the delay whatever happens
                // to the link in the meantime.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(Logger.Topic.TRAFFIC, "Connection priority change to " + priorityStr + " completed");
                        completeCallback.onCompleted();
                    }
                }, COMPLETION_TIME);
            } else {
                Logger.e(Logger.Topic.TRAFFIC, "Connection priority change not started");
            }
            return requested;
        } else {
            return false;
        }
    }

    /**
     * Used only for logging; an unlisted value such as 7 gives "Unknown (7)".
     */
    private static String priorityString(int priority) {
        switch (priority) {
            case BluetoothGatt.CONNECTION_PRIORITY_HIGH:
                return "High (" + BluetoothGatt.CONNECTION_PRIORITY_HIGH + ")";
            case BluetoothGatt.CONNECTION_PRIORITY_BALANCED:
                return "Balanced (" + BluetoothGatt.CONNECTION_PRIORITY_BALANCED + ")";
            case BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER:
                return "Low power (" + BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER + ")";
            default:
                return "Unknown (" + priority + ")";
        }
    }
}
