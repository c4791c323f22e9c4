/*
 * Manages one session with a single Bluetooth device. open() creates a SessionStarter, which
 * connects its own SerializedGatt, checks or performs bonding and initialises the Device. Only
 * after that does the starter hand the GATT and Device to the session's fields; on an error it
 * hands the GATT over so it can be released. A close(), a Bluetooth-off broadcast or a device-side
 * disconnect of an open session each stop the device through stopDevice(), then release the GATT
 * through disconnectGatt() and report sessionClosed. Results reach callers through the two
 * delegates and through open/close events on the EventBus. mSessionStarter is set only while
 * opening, and mGatt holds the GATT of an open session.
 */
package com.tellalin.blecore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.eventbus.EventBus;
import com.tellalin.blecore.eventbus.SessionClosedEvent;
import com.tellalin.blecore.eventbus.SessionOpenedEvent;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CancellationException;

class BtSession implements Session {

    /**
     * Both values go unchanged to GattConnectCallback for every open attempt; how they are applied
     * is decided there.
     */
    private static final int CONNECT_RETRIES = 1;
    private static final long CONNECT_RETRY_DELAY = 1000;

    private final Context mContext;
    private final BluetoothManager mBluetoothManager;
    private final BluetoothDevice mBluetoothDevice;

    /**
     * Receives sessionConnected, sessionClosed and sessionError. Every call site checks it for
     * null, so a session works without one.
     */
    @Nullable
    private SessionDelegate mSessionDelegate;

    @Nullable
    private SessionBondingDelegate mBondingDelegate;

    /**
     * Set while an open is in progress. It is cleared on success, on error, on close and when
     * bonding is required without a bonding delegate; open() and close() use it to tell an opening
     * session apart.
     */
    @Nullable
    private SessionStarter mSessionStarter;

    /**
     * Created and registered by the first open() and unregistered and cleared by close(). It
     * closes the session when the adapter reports STATE_OFF.
     */
    @Nullable
    private BroadcastReceiver mBluetoothStateReceiver;

    /**
     * Set by onSessionOpened, and briefly by onError so that disconnectGatt can release the failed
     * starter's GATT. While opening, the starter works on its own GATT instead.
     */
    @Nullable
    private SerializedGatt mGatt;

    /**
     * The device to stop when the session ends. stopDevice() takes it and clears it, so it is
     * stopped at most once.
     */
    @Nullable
    private Device mDevice;

    BtSession(@NonNull Context context,
              @NonNull BluetoothManager bluetoothManager,
              @NonNull BluetoothDevice bluetoothDevice) {
        mContext = context;
        mBluetoothManager = bluetoothManager;
        mBluetoothDevice = bluetoothDevice;
    }

    @Override
    public void callback(@Nullable SessionDelegate delegate) {
        mSessionDelegate = delegate;
    }

    @Nullable
    @Override
    public SessionDelegate callback() {
        return mSessionDelegate;
    }

    @Override
    public void bondingDelegate(@Nullable SessionBondingDelegate bondingDelegate) {
        mBondingDelegate = bondingDelegate;
    }

    @Nullable
    @Override
    public SessionBondingDelegate bondingDelegate() {
        return mBondingDelegate;
    }

    @Override
    public void open() {
        // An already open session reports sessionConnected again instead of reconnecting, so a
        // caller waiting for that callback still gets it.
        if (mGatt != null) {
            Logger.d(Logger.Topic.SESSION, "Session already open to " + mBluetoothDevice.getAddress());
            if (mSessionDelegate != null) {
                mSessionDelegate.sessionConnected(BtSession.this);
            }
            return;
        }

        // The receiver is set up before the duplicate-open check, and only when none exists, so a
        // second open() while opening does not register it twice.
        if (mBluetoothStateReceiver == null) {
            mBluetoothStateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                        // The -1 default means a broadcast without the extra never matches
                        // STATE_OFF and is ignored.
                        int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        if (adapterState == BluetoothAdapter.STATE_OFF) {
                            Logger.d(Logger.Topic.SESSION, "Bluetooth turned off");
                            BtSession.this.close();
                        }
                    }
                }
            };

            mContext.registerReceiver(
                    mBluetoothStateReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        if (mSessionStarter != null) {
            Logger.d(Logger.Topic.SESSION, "Session already opening to " + mBluetoothDevice.getAddress());
            return;
        }

        mSessionStarter = new SessionStarter();
        mSessionStarter.connect();
    }

    @Override
    public void close() {
        if (mBluetoothStateReceiver != null) {
            mContext.unregisterReceiver(mBluetoothStateReceiver);
            mBluetoothStateReceiver = null;
        }

        // The field is cleared before the starter is cancelled, so the session no longer counts as
        // opening while the cancellation runs.
        SessionStarter starter = mSessionStarter;
        mSessionStarter = null;

        // Closing during an open goes through the starter's error path. The delegate then gets
        // sessionError with a cancelled DeviceException, not sessionClosed.
        if (starter != null) {
            Logger.d(Logger.Topic.SESSION, "Cancelling session open with " + mBluetoothDevice.getAddress());
            starter.cancel();
            return;
        }

        // Nothing was opened, or an earlier close already released everything, so a repeated
        // close() reports nothing.
        if (mGatt == null && mDevice == null) {
            return;
        }

        Logger.d(Logger.Topic.SESSION, "Closing session with " + mBluetoothDevice.getAddress());

        // With Bluetooth off the device cannot be reached, so stopping it is skipped and only the
        // GATT is released.
        Task<?> stopTask = mBluetoothManager.bluetoothEnabled() ? stopDevice() : Tasks.forResult(null);

        stopTask.addOnCompleteListener(new OnCompleteListener() {

            @Override
            public void onComplete(@NonNull Task task) {
                // The order matters: the device is stopped over the GATT before the GATT is
                // disconnected, and sessionClosed with GATT_SUCCESS comes last.
                disconnectGatt();
                onSessionClosed(BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    @Override
    public void requestConnectionPriority(int connectionPriority) {
        // Ignored unless the session is open, because a GATT being opened is held by the starter,
        // not by mGatt.
        if (mGatt != null) {
            mGatt.requestConnectionPriority(connectionPriority);
        }
    }

    @Override
    public void refreshServices() {
        if (mGatt != null) {
            mGatt.refreshServices();
        }
    }

    @Nullable
    @Override
    public Device device() {
        return mDevice;
    }

    /**
     * Added only in onSessionOpened and removed by disconnectGatt, so it handles only the
     * disconnect of an open session. A disconnect during opening is watched by monitorDisconnect
     * instead.
     */
    private final GattListener mGattListener = new BaseGattListener() {

        @Override
        public void onConnectionStateChange(int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.d(Logger.Topic.DEVICE, "Device " + mBluetoothDevice.getAddress() + " disconnected");

                stopDevice().addOnCompleteListener(new OnCompleteListener() {

                    @Override
                    public void onComplete(@NonNull Task task) {
                        disconnectGatt();
                        // The raw status of the disconnect is passed on, whereas close() always
                        // reports GATT_SUCCESS.
                        onSessionClosed(status);
                    }
                });
            }
        }
    };

    /**
     * One open attempt. mCancellationSource ends the whole attempt, and the constructor ties
     * mMonitorDisconnectCancellationSource to it, so cancelling the attempt also stops the
     * disconnect watch. The watch can also be stopped alone once init succeeds.
     */
    private class SessionStarter {

        private final SerializedGatt mGatt = new SerializedGatt();

        private final CancellationTokenSource mCancellationSource = new CancellationTokenSource();

        private final CancellationTokenSource mMonitorDisconnectCancellationSource = new CancellationTokenSource();

        /**
         * Set by the first onError. It also keeps the cancel listener in connect() from
         * disconnecting the GATT, because onError disconnects only after the device has stopped.
         */
        private boolean mFailed;

        SessionStarter() {
            mCancellationSource.getToken().onCanceledRequested(new OnTokenCanceledListener() {

                @Override
                public void onCanceled() {
                    mMonitorDisconnectCancellationSource.cancel();
                }
            });
        }

        void connect() {
            // A starter that was cancelled before connect() runs never starts connecting.
            if (mCancellationSource.getToken().isCancellationRequested()) {
                return;
            }

            Logger.d(Logger.Topic.SESSION, "Opening session with " + mBluetoothDevice.getAddress());

            new GattConnectCallback(
                    mContext,
                    mBluetoothManager,
                    mBluetoothDevice,
                    mGatt,
                    mCancellationSource.getToken(),
                    CONNECT_RETRIES,
                    CONNECT_RETRY_DELAY).task().addOnCompleteListener(new OnCompleteListener<Device>() {

                @Override
                public void onComplete(@NonNull Task<Device> task) {
                    // A cancelled connect task is not reported here, because whoever requested the
                    // cancellation reports it.
                    if (task.isSuccessful()) {
                        onDeviceConnected(task.getResult());
                    } else if (!task.isCanceled()) {
                        // Cancelling before onError sets mFailed lets the cancel listener below
                        // disconnect this GATT at once. The session's mDevice is passed because
                        // the failed connect produced no device.
                        mCancellationSource.cancel();
                        DeviceException exception = (DeviceException) task.getException();
                        onError(exception, mDevice);
                    }
                }
            });

            // Once cancellation is requested, the GATT is disconnected at every stage of opening,
            // not only during connect. An error being handled leaves it to onError, which
            // disconnects once the device has stopped over it.
            mCancellationSource.getToken().onCanceledRequested(new OnTokenCanceledListener() {

                @Override
                public void onCanceled() {
                    if (!mFailed) {
                        mGatt.disconnect();
                    }
                }
            });

            // The connection is started last, after the completion and cancel listeners are in
            // place.
            mGatt.connect(mContext, mBluetoothDevice);
        }

        void cancel() {
            // The cancel listener disconnects the GATT, since mFailed is still false. onError then
            // stops the recorded device and reports a cancelled DeviceException.
            mCancellationSource.cancel();
            onError(DeviceException.cancelled(), mDevice);
        }

        void bondWhenReady(@NonNull final Device device) {
            // Runs after the bonding delegate was told that bonding is required. A failure or
            // cancellation while waiting for bonding mode goes to onError with this device.
            device.bondingModeReady(mCancellationSource.getToken())
                  .addOnSuccessListener(new OnSuccessListener<Void>() {
                      @Override
                      public void onSuccess(Void aVoid) {
                          bondingModeReady(device);
                      }
                  })
                  .addOnFailureListener(new OnFailureListener() {
                      @Override
                      public void onFailure(@NonNull Exception e) {
                          onError((DeviceException) e, device);
                      }
                  });
        }

        private void bondingModeReady(@NonNull final Device device) {
            // Bonding always comes before init: only a successful bond continues to initDevice,
            // and a cancelled bond is reported as the cancelled DeviceException.
            BtSession.this.onBondingInProgress();

            bondDevice(mContext, mGatt.getDevice(), mCancellationSource.getToken())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {

                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                initDevice(device);
                            } else if (task.isCanceled()) {
                                onError(DeviceException.cancelled(), device);
                            } else {
                                onError((DeviceException) task.getException(), device);
                            }
                        }
                    });
        }

        private void onDeviceConnected(@NonNull final Device device) {
            // From here until init succeeds, a disconnect with a non-success status fails the
            // open. The watch ends either when init succeeds or in onError.
            monitorDisconnect(mGatt, mMonitorDisconnectCancellationSource.getToken())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {

                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // A cancelled watch is the normal end after init or after an error, so
                            // only a real disconnect failure is reported.
                            if (!task.isSuccessful() && !task.isCanceled()) {
                                onError((DeviceException) task.getException(), device);
                            }
                        }
                    });

            (mGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED
                    ? Tasks.forResult(EnumSet.of(BondingState.PAIRED))
                    : device.bondingState(mCancellationSource.getToken()))
                    .addOnSuccessListener(new OnSuccessListener<Set<BondingState>>() {

                        @Override
                        public void onSuccess(Set<BondingState> bondingState) {
                            // REQUIRED together with ENABLED bonds at once, and REQUIRED alone
                            // asks the bonding delegate first. Any other set goes straight to
                            // init, including {PAIRED}, which is used when Android already reports
                            // BOND_BONDED. For example, {REQUIRED} leads to onBondingRequired, and
                            // {REQUIRED, ENABLED} leads to bondingModeReady.
                            if (bondingState.contains(BondingState.REQUIRED)) {
                                if (bondingState.contains(BondingState.ENABLED)) {
                                    bondingModeReady(device);
                                } else {
                                    onBondingRequired(device);
                                }
                            } else {
                                initDevice(device);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            onError((DeviceException) e, device);
                        }
                    });
        }

        private void initDevice(@NonNull final Device device) {
            device.init(mCancellationSource.getToken())
                    .addOnCompleteListener(new OnCompleteListener<Device>() {

                        @Override
                        public void onComplete(@NonNull Task<Device> task) {
                            if (task.isSuccessful()) {
                                // The disconnect watch is stopped before publishing, so from now
                                // on only mGattListener handles disconnects of this GATT.
                                mMonitorDisconnectCancellationSource.cancel();
                                onSessionOpened(mGatt, task.getResult());
                            } else if (task.isCanceled()) {
                                onError(DeviceException.cancelled(), device);
                            } else {
                                Exception exception = task.getException();
                                // A failure with CancellationException is turned into the
                                // cancelled DeviceException, so the cast below holds for it.
                                if (exception instanceof CancellationException) {
                                    exception = DeviceException.cancelled();
                                }
                                onError((DeviceException) exception, device);
                            }
                        }
                    });
        }

        /**
         * Clears the starter so a later open() can start again. It records the device so
         * stopDevice() stops it. The delegate hears about the error only after the stop completes.
         * Only the first error of a starter is handled: a task that fails or is cancelled after it
         * reports nothing more and leaves a newer starter in place.
         */
        private void onError(@NonNull final DeviceException exception, @Nullable Device device) {
            if (mFailed) {
                return;
            }
            mFailed = true;
            Logger.e(Logger.Topic.DEVICE, "Could not connect to device: " + exception.getMessage());

            // Stopping the watch first removes its listener, so the disconnect that follows does
            // not report again.
            mMonitorDisconnectCancellationSource.cancel();
            mSessionStarter = null;
            mDevice = device;
            stopDevice().addOnCompleteListener(new OnCompleteListener() {

                @Override
                public void onComplete(@NonNull Task task) {
                    // Init or bonding still running on this starter stops with its GATT.
                    mCancellationSource.cancel();
                    // Handing this starter's GATT to the session field lets disconnectGatt release
                    // it in the same way as an open session's GATT.
                    BtSession.this.mGatt = mGatt;
                    disconnectGatt();

                    if (mSessionDelegate != null) {
                        mSessionDelegate.sessionError(exception);
                    }
                }
            });
        }
    }

    private Task<?> stopDevice() {
        // The device is cleared before it is stopped, so a second call in the meantime gets an
        // already completed task. The stop gets a token from a source that nothing keeps, so no
        // session cancellation reaches it.
        Device device = mDevice;
        if (device != null) {
            mDevice = null;
            Logger.d(Logger.Topic.DEVICE, "Stopping device " + mBluetoothDevice.getAddress());
            return device.stop(new CancellationTokenSource().getToken());
        }

        return Tasks.forResult(null);
    }

    private void disconnectGatt() {
        // mGatt is cleared and mGattListener removed before the disconnect, so the disconnect this
        // causes is not handled again as a device-side disconnect.
        SerializedGatt gatt = mGatt;
        mGatt = null;

        if (gatt != null) {
            gatt.removeListener(mGattListener);
            gatt.disconnect();
        }
    }

    /**
     * Recording the device here lets a later close() or error stop it. Without a delegate the
     * session is closed at once with GATT_INSUFFICIENT_ENCRYPTION.
     */
    private void onBondingRequired(@NonNull Device device) {
        Logger.d(Logger.Topic.DEVICE, "Bonding required");
        mDevice = device;

        if (mBondingDelegate == null) {
            Logger.e(Logger.Topic.DEVICE, "Bonding required but bonding delegate is not set");
            // The starter still owns the GATT: cancelling it disconnects that GATT, and clearing
            // it and the device lets a later open() start again.
            mSessionStarter.mCancellationSource.cancel();
            mSessionStarter = null;
            mDevice = null;
            onSessionClosed(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION);
            return;
        }

        // The delegate is called synchronously, so it may close the session from inside this call.
        mBondingDelegate.bondingRequired(BtSession.this);

        // If the delegate's callback leaves no starter (for example by closing the session), the
        // close has already reported the cancelled open.
        if (mSessionStarter == null) {
            return;
        }

        mSessionStarter.bondWhenReady(device);
    }

    private void onBondingInProgress() {
        if (mBondingDelegate != null) {
            mBondingDelegate.bondingInProgress(BtSession.this);
        }
    }

    private void onSessionOpened(@NonNull SerializedGatt gatt, @NonNull Device device) {
        Logger.d(Logger.Topic.DEVICE, "Session opened");
        mGatt = gatt;
        mDevice = device;
        mSessionStarter = null;
        // The listener is added only now, so disconnects during opening never reach mGattListener.
        mGatt.addListener(mGattListener);

        if (mSessionDelegate != null) {
            mSessionDelegate.sessionConnected(BtSession.this);
        }

        EventBus.getInstance().emit(new SessionOpenedEvent(mBluetoothDevice.getAddress()));
    }

    /**
     * Used for the end of an open session and for bonding required without a delegate. Errors
     * during opening go to sessionError instead.
     */
    private void onSessionClosed(int errorStatus) {
        if (mSessionDelegate != null) {
            mSessionDelegate.sessionClosed(errorStatus);
        }

        EventBus.getInstance().emit(new SessionClosedEvent(mBluetoothDevice.getAddress()));
    }

    private static Task<Void> monitorDisconnect(@NonNull final SerializedGatt gatt,
                                                @NonNull CancellationToken token) {
        // The task fails with disconnectedByDevice when the GATT drops with a non-success status;
        // a GATT_SUCCESS disconnect is ignored. The token cancels the task, and the listener is
        // removed however the task ends.
        final TaskCompletionSource<Void> completionSource = new TaskCompletionSource<>(token);

        BaseGattListener monitorConnectionListener = new BaseGattListener() {

            @Override
            public void onConnectionStateChange(int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && status != BluetoothGatt.GATT_SUCCESS) {
                    completionSource.trySetException(DeviceException.disconnectedByDevice());
                }
            }
        };

        gatt.addListener(monitorConnectionListener);

        return completionSource.getTask().addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {
                gatt.removeListener(monitorConnectionListener);
            }
        });
    }

    private static Task<Void> bondDevice(@NonNull final Context context,
                                         @NonNull final BluetoothDevice bluetoothDevice,
                                         @NonNull CancellationToken token) {
        // The task succeeds when the bond exists, found either by an ACTION_BOND_STATE_CHANGED
        // broadcast for this device or by polling getBondState(). It fails on any other broadcast
        // state than BONDING, or when polling runs out.
        final TaskCompletionSource<Void> completionSource = new TaskCompletionSource<>(token);

        final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts about other devices are not this bond's state.
                if (!bluetoothDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                    return;
                }
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                Logger.d(Logger.Topic.SESSION, "Session bonding state changed: " + bondState);

                // BOND_BONDING is waited out. For example, BONDING followed by NONE fails the task
                // with bondingFailed.
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    completionSource.trySetResult(null);
                } else if (bondState != BluetoothDevice.BOND_BONDING) {
                    completionSource.trySetException(DeviceException.bondingFailed());
                }
            }
        };

        // Polls the bond state once a second, giving up after the remaining attempts are used
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {

            // The first check runs after one second. Ten reposts follow while the counter runs
            // from 10 down to 1, and the check that finds it at 0 fails the task, so the last
            // check runs at about eleven seconds.
            private int remaining = 10;

            @Override
            public void run() {
                if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Logger.d(Logger.Topic.SESSION, "Bonding successful " + bluetoothDevice.getAddress());
                    completionSource.trySetResult(null);
                } else {
                    if (remaining-- > 0) {
                        handler.postDelayed(this, 1000);
                    } else {
                        completionSource.trySetException(DeviceException.bondingFailed());
                    }
                }
            }
        };

        // This is also run when the task completes, so polling stops however the task ends.
        final OnTokenCanceledListener cancelHandler = new OnTokenCanceledListener() {

            @Override
            public void onCanceled() {
                handler.removeCallbacks(runnable);
            }
        };
        token.onCanceledRequested(cancelHandler);
        handler.postDelayed(runnable, 1000);

        // Registered before createBond() so that broadcasts from the bond it starts can arrive.
        context.registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        Logger.d(Logger.Topic.SESSION, "Session starting bonding to " + bluetoothDevice.getAddress());
        bluetoothDevice.createBond();

        return completionSource.getTask().addOnCompleteListener(new OnCompleteListener<Void>() {

            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Runs on success, failure and token cancellation alike, so the receiver never
                // outlives the task.
                context.unregisterReceiver(bondStateReceiver);
                cancelHandler.onCanceled();
            }
        });
    }
}
