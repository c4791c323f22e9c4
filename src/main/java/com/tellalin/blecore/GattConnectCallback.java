/*
 * Follows one connection attempt through SerializedGatt and completes a Task with the created
 * Device or a DeviceException. Once connected it starts service discovery, and the discovered
 * services go to BluetoothManager.instantiateDevice, whose result or error settles the task.
 * Disconnects with status 133 or 0x16 are retried up to the given count after a delay. A
 * REFRESH_REQUIRED error gets one service refresh and rediscovery before it ends the task. Retries
 * and rediscovery are posted on mHandler, which the completion listener clears.
 */
package com.tellalin.blecore;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

class GattConnectCallback extends BaseGattListener {

    /**
     * Drops the current link and connects again through the same SerializedGatt, so this
     * still-registered listener sees the new attempt's events.
     */
    private final Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            mGatt.disconnect();
            mGatt.connect(mContext, mBluetoothDevice);
        }
    };

    private final Context mContext;
    private final BluetoothManager mBluetoothManager;
    private final BluetoothDevice mBluetoothDevice;
    private final SerializedGatt mGatt;
    private final TaskCompletionSource<Device> mCompletion;
    private final Handler mHandler;
    private final long mRetryDelay;

    /**
     * Set on the first REFRESH_REQUIRED, so a second one during rediscovery ends the task instead
     * of refreshing again.
     */
    private boolean mServicesRefreshed;
    /**
     * Counts down in retry and reaches -1 once the retries are used up.
     */
    private int mRetriesLeft;

    GattConnectCallback(@NonNull Context context, @NonNull BluetoothManager bluetoothManager,
                        @NonNull BluetoothDevice bluetoothDevice, @NonNull SerializedGatt gatt,
                        @NonNull CancellationToken cancellationToken, int retries, long retryDelay) {
        mContext = context;
        mBluetoothManager = bluetoothManager;
        mBluetoothDevice = bluetoothDevice;
        mGatt = gatt;
        mGatt.addListener(this);
        mRetriesLeft = retries;
        mRetryDelay = retryDelay;
        // The no-argument Handler binds to the constructing thread's Looper, so this must be built
        // on a thread that has one; retries and rediscovery then run on that thread.
        mHandler = new Handler();
        // Tied to the caller's token, so cancelling the token completes the task as cancelled.
        mCompletion = new TaskCompletionSource<>(cancellationToken);
        // Completion of any kind, including cancellation through the token, unregisters this
        // listener and drops a retry or rediscovery still waiting on the handler.
        mCompletion.getTask().addOnCompleteListener(new OnCompleteListener<Device>() {
            @Override
            public void onComplete(@NonNull Task<Device> task) {
                mGatt.removeListener(GattConnectCallback.this);
                mHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    Task<Device> task() {
        return mCompletion.getTask();
    }

    @Override
    public void onConnectionStateChange(int status, int newState) {
        Logger.d(Logger.Topic.DEVICE, "onConnectionStateChange " + status + " " + newState);
        // Other states, such as connecting, are only logged.
        switch (newState) {
            case BluetoothGatt.STATE_CONNECTED:
                Logger.d(Logger.Topic.DEVICE, "Connected to " + mBluetoothDevice.getAddress() + ", starting service discovery");
                mGatt.discoverServices();
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                if (status == 133 || status == 0x16) {
                    // odd / error state during probing, so don't treat it as a failure
                    retry();
                } else {
                    // connection attempt failed with some other code, give up now
                    mCompletion.trySetException(DeviceException.disconnectedByDevice());
                }
                break;
        }
    }

    @Override
    public void onServicesDiscovered(int status) {
        StringBuilder services = new StringBuilder();
        services.append("Services: ");
        for (BluetoothGattService service : mGatt.getServices()) {
            services.append(service.getUuid());
        }
        Logger.d(Logger.Topic.DEVICE, "Discovered services for " + mBluetoothDevice.getName() + " " + mBluetoothDevice.getAddress() + ": " + services.toString());

        Device device;
        try {
            // The status passed in is not checked, so instantiation runs on every discovery
            // result.
            device = mBluetoothManager.instantiateDevice(mGatt, mGatt.getDevice());
        } catch (DeviceException e) {
            Logger.e(Logger.Topic.DEVICE, "Could not instantiate device: " + e.getMessage());
            if (e.code() == DeviceException.REFRESH_REQUIRED && !mServicesRefreshed) {
                mServicesRefreshed = true;
                refreshServices();
            } else {
                // trySet calls leave an already completed task unchanged, so only the first
                // outcome counts.
                mCompletion.trySetException(e);
            }
            return;
        }

        if (device != null) {
            mCompletion.trySetResult(device);
        } else {
            DeviceException exception = DeviceException.noMatchingDeviceTypesFound();
            Logger.e(Logger.Topic.DEVICE, "Could not instantiate device: " + exception.getMessage());
            mCompletion.trySetException(exception);
        }
    }

    private void refreshServices() {
        Logger.d(Logger.Topic.DEVICE, "Refreshing services");
        mGatt.refreshServices();
        // Rediscovery waits 5000 ms after the refresh, and its result comes back through
        // onServicesDiscovered.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGatt.discoverServices();
            }
        }, 5000);
    }

    private void retry() {
        // Post-decrement: with retries = 2, the first two qualifying disconnects each schedule a
        // reconnect (the count goes 2 to 1, then 1 to 0), and the third fails the task. With
        // retries = 0 the first one fails it.
        if (mRetriesLeft-- > 0) {
            Logger.d(Logger.Topic.DEVICE, "Retrying connect in " + mRetryDelay + " milliseconds");
            mHandler.postDelayed(mRetryRunnable, mRetryDelay);
        } else {
            mCompletion.trySetException(DeviceException.disconnectedByDevice());
        }
    }

}
