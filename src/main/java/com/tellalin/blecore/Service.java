/*
 * Wraps one discovered GATT service on a shared SerializedGatt and turns its queued,
 * callback-based reads, writes and notification changes into plain calls or Play services Tasks.
 * The constructor looks up the service and registers a listener that passes every characteristic
 * and descriptor event to the protected on* hooks, which do nothing here so subclasses can
 * override them. Each Task method registers a short-lived listener before queueing its operation
 * and completes the task from the first matching callback. It detaches that listener when the task
 * completes for any reason, including cancellation through the token.
 */
package com.tellalin.blecore;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class Service {
    @NonNull private final SerializedGatt mGatt;
    @NonNull private final BluetoothGattService mService;

    public Service(@NonNull SerializedGatt gatt, @NonNull UUID serviceId) {
        mGatt = gatt;
        // SerializedGatt.getService returns null while no GATT object exists or the link is not
        // connected. A Service can therefore only be built once connected and after discovery has
        // found this UUID; otherwise the check below throws.
        mService = mGatt.getService(serviceId);

        if (mService == null) {
            throw new IllegalArgumentException("Service " + serviceId + " not found");
        }

        // Events are not filtered by service UUID here, so the hooks also receive events for
        // characteristics of other services on the same connection.
        mGatt.addListener(new BaseGattListener() {
            @Override
            public void onCharacteristicReadSuccess(@NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @Nullable byte[] value) {
                Service.this.onCharacteristicReadSuccess(serviceUuid, characteristicUuid, value);
            }

            @Override
            public void onCharacteristicReadFailure(@NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, int status) {
                Service.this.onCharacteristicReadFailure(serviceUuid, characteristicUuid, status);
            }

            @Override
            public void onCharacteristicWriteSuccess(@NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @Nullable byte[] value) {
                Service.this.onCharacteristicWriteSuccess(serviceUuid, characteristicUuid, value);
            }

            @Override
            public void onCharacteristicWriteFailure(@NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, int status) {
                Service.this.onCharacteristicWriteFailure(serviceUuid, characteristicUuid, status);
            }

            @Override
            public void onCharacteristicChanged(@NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @Nullable byte[] value) {
                Service.this.onCharacteristicChanged(serviceUuid, characteristicUuid, value);
            }

            @Override
            public void onDescriptorWriteSuccess(@NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @NonNull UUID descriptorUuid, @Nullable byte[] characteristicData, @Nullable byte[] descriptorData) {
                Service.this.onDescriptorWriteSuccess(serviceUuid, characteristicUuid, descriptorUuid, characteristicData, descriptorData);
            }

            @Override
            public void onDescriptorWriteFailure(@NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @NonNull UUID descriptorUuid, int status) {
                Service.this.onDescriptorWriteFailure(serviceUuid, characteristicUuid, descriptorUuid, status);
            }
        });
    }

    protected void addListener(@NonNull GattListener gattListener) {
        mGatt.addListener(gattListener);
    }

    protected boolean removeListener(@NonNull GattListener gattListener) {
        return mGatt.removeListener(gattListener);
    }

    /**
     * Request data value from the remote device
     * @param characteristic the characteristic UUID
     */
    public void requestData(@NonNull UUID characteristic) {
        // The read is only queued. Its value or error arrives later through
        // onCharacteristicReadSuccess or onCharacteristicReadFailure, not as a return value.
        BluetoothGattCharacteristic model = mService.getCharacteristic(characteristic);
        if (model != null) {
            mGatt.readCharacteristic(model);
        } else {
            Logger.e(Logger.Topic.SERVICE, "Characteristic "+ characteristic + " not implemented");
        }
    }

    /**
     * Results are matched on characteristic UUID alone, so a read of the same UUID started by
     * another caller can complete this task. trySet keeps only the first outcome and ignores later
     * ones.
     */
    public Task<byte[]> requestDataTask(@NonNull final UUID characteristic, @NonNull CancellationToken cancellationToken) {
        final TaskCompletionSource<byte[]> completionSource = new TaskCompletionSource<>(cancellationToken);
        final GattListener gattListener = new BaseGattListener() {
            @Override
            public void onCharacteristicReadSuccess(@NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @Nullable byte[] value) {
                if (characteristicUuid.equals(characteristic)) {
                    completionSource.trySetResult(value);
                }
            }

            @Override
            public void onCharacteristicReadFailure(@NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, int status) {
                if (characteristicUuid.equals(characteristic)) {
                    completionSource.trySetException(new GattOperationException(serviceUuid, characteristicUuid, status));
                }
            }

            // Overridden as empty, so a disconnect does not fail this task; it stays pending until
            // a read result arrives or the token is cancelled.
            @Override
            public void onConnectionStateChange(int status, int newState) {
            }
        };

        // The listener is attached before the read is queued, so a result delivered as soon as the
        // operation runs is not missed.
        addListener(gattListener);

        // A characteristic this service does not hold fails the task instead of queueing a read.
        BluetoothGattCharacteristic model = mService.getCharacteristic(characteristic);
        if (model != null) {
            mGatt.readCharacteristic(model);
        } else {
            completionSource.trySetException(new GattOperationException(mService.getUuid(), characteristic, BluetoothGatt.GATT_FAILURE));
        }

        // Cancelling the token completes the task and so detaches the listener. The read already
        // queued on SerializedGatt stays queued and still runs.
        return completionSource.getTask().addOnCompleteListener(new OnCompleteListener<byte[]>() {
            @Override
            public void onComplete(@NonNull Task<byte[]> task) {
                removeListener(gattListener);
            }
        });
    }

    public Task<List<Task<byte[]>>> requestDataTask(@NonNull Collection<UUID> characteristics, @NonNull CancellationToken cancellationToken) {
        List<Task<byte[]>> listenTasks = new ArrayList<>(characteristics.size());
        for (UUID toRead : characteristics) {
            listenTasks.add(requestDataTask(toRead, cancellationToken));
        }

        // whenAllComplete does not fail by itself. It finishes once every inner task has
        // succeeded, failed or been cancelled, so callers must inspect each returned task. An
        // empty collection yields an empty list.
        return Tasks.whenAllComplete(listenTasks).continueWith(new Continuation<List<Task<?>>, List<Task<byte[]>>>() {
            @Override
            public List<Task<byte[]>> then(@NonNull Task<List<Task<?>>> task) {
                List<Task<?>> completedTasks = task.getResult();
                List<Task<byte[]>> taskList = new ArrayList<>(completedTasks.size());
                for (Task<?> completedTask : completedTasks) {
                    // The unchecked cast holds because every element came from requestDataTask
                    // above, kept in the same order.
                    taskList.add((Task<byte[]>)completedTask);
                }

                return taskList;
            }
        });
    }

    /**
     * Queues one read per UUID, each waiting its turn in the SerializedGatt queue, with no
     * completion signal; results go only to the on* hooks.
     */
    public void requestData(@NonNull List<UUID> characteristics) {
        for (UUID characteristic : characteristics) {
            requestData(characteristic);
        }
    }

    /**
     * The first UUID is passed on to writeCharacteristic as the service UUID and the second as the
     * characteristic UUID. The outcome arrives only through onCharacteristicWriteSuccess or
     * onCharacteristicWriteFailure.
     */
    protected void writeValue(@NonNull UUID characteristic, @NonNull UUID targetCharacteristic,  @NonNull byte[] value) {
        mGatt.writeCharacteristic(characteristic, targetCharacteristic, value);
    }

    /**
     * Resolves true when a descriptor write for this characteristic succeeds and false when it
     * fails, whatever the descriptor UUID. The listen flag chooses whether notifications are
     * enabled or disabled.
     */
    protected Task<Boolean> listen(@NonNull UUID characteristic, boolean listen, @NonNull CancellationToken cancellationToken) {
        TaskCompletionSource<Boolean> completionSource = new TaskCompletionSource<>(cancellationToken);

        final GattListener gattListener = new BaseGattListener() {
            @Override
            public void onConnectionStateChange(int status, int newState) {
                // Unlike requestDataTask, a disconnect while waiting fails this task with an
                // exception instead of leaving it pending.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    completionSource.trySetException(DeviceException.disconnectedByDevice());
                }
            }

            @Override
            public void onDescriptorWriteSuccess(@NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @NonNull UUID descriptorUuid, @Nullable byte[] characteristicData, @Nullable byte[] descriptorData) {
                if (characteristicUuid.equals(characteristic)) {
                    completionSource.trySetResult(true);
                }
            }

            @Override
            public void onDescriptorWriteFailure(@NonNull UUID serviceUuid, @NonNull UUID characteristicUuid, @NonNull UUID descriptorUuid, int status) {
                if (characteristicUuid.equals(characteristic)) {
                    completionSource.trySetResult(false);
                }
            }
        };

        addListener(gattListener);

        // A characteristic this service does not hold resolves to false, like a failed write.
        BluetoothGattCharacteristic model = mService.getCharacteristic(characteristic);
        if (model != null) {
            mGatt.setCharacteristicNotification(model, listen);
        } else {
            completionSource.trySetResult(false);
        }

        return completionSource.getTask().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                removeListener(gattListener);
            }
        });
    }

    /**
     * Tasks follow the collection's iteration order. Each can hold true or false, have failed on
     * disconnect, or have been cancelled.
     */
    protected Task<List<Task<?>>> listen(@NonNull Collection<UUID> characteristics, boolean listen, @NonNull CancellationToken cancellationToken) {
        List<Task<?>> listenTasks = new ArrayList<>(characteristics.size());
        for (UUID characteristic : characteristics) {
            listenTasks.add(listen(characteristic, listen, cancellationToken));
        }

        return Tasks.whenAllComplete(listenTasks);
    }

    /**
     * These hooks receive every event on the connection, whatever service sent it, and do nothing
     * unless a subclass overrides them.
     */
    protected void onCharacteristicChanged(@NonNull UUID serviceUuid, @NonNull UUID characteristic, @Nullable byte[] value) {
    }

    protected void onCharacteristicReadFailure(@NonNull UUID serviceUuid, @NonNull UUID characteristic, int status) {
    }

    protected void onCharacteristicReadSuccess(@NonNull UUID serviceUuid, @NonNull UUID characteristic, @Nullable byte[] value) {
    }

    protected void onCharacteristicWriteFailure(@NonNull UUID serviceUuid, @NonNull UUID characteristic, int status) {
    }

    protected void onCharacteristicWriteSuccess(@NonNull UUID serviceUuid, @NonNull UUID characteristic, @Nullable byte[] value) {
    }

    protected void onDescriptorWriteFailure(@NonNull UUID serviceUuid, @NonNull UUID characteristic, @NonNull UUID descriptor, int status) {
    }

    protected void onDescriptorWriteSuccess(@NonNull UUID serviceUuid, @NonNull UUID characteristic, @NonNull UUID descriptor, @Nullable byte[] characteristicData, @Nullable byte[] descriptorData) {
    }

}
