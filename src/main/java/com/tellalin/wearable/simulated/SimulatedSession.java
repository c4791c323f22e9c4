/*
 * Stands in for a Bluetooth session with a simulated wearable built from the phone's
 * SensorManager. open and close do no I/O. Each posts the connected or closed callback to a
 * Handler, so the delegate hears about it later on the handler's thread rather than inside the
 * call.
 */
package com.tellalin.wearable.simulated;

import android.hardware.SensorManager;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.Device;
import com.tellalin.blecore.Session;
import com.tellalin.blecore.SessionBondingDelegate;
import com.tellalin.blecore.SessionDelegate;

@SuppressWarnings("deprecation")
public class SimulatedSession implements Session {

    @NonNull private final Device mDevice;
    @Nullable private SessionDelegate mCallback;
    @Nullable private SessionBondingDelegate mBondingDelegate;
    @NonNull  private final Handler mHandler;

    public SimulatedSession(@NonNull SensorManager sensorManager) {
        mDevice = new SimulatedWearableDevice(sensorManager);
        // The no-argument Handler binds to the calling thread's Looper, so the session must be
        // built on a thread that has one. This is the deprecated constructor covered by the
        // class-level suppression.
        mHandler = new Handler();
    }

    @Override
    public void callback(@Nullable SessionDelegate callback) {
        mCallback = callback;
    }

    @Nullable
    @Override
    public SessionDelegate callback() {
        return mCallback;
    }

    @Override
    public void bondingDelegate(@Nullable SessionBondingDelegate delegate) {
        mBondingDelegate = delegate;
    }

    @Nullable
    @Override
    public SessionBondingDelegate bondingDelegate() {
        return mBondingDelegate;
    }

    @Override
    public void open() {
        mHandler.post(new Runnable() {
            public void run() {
                // The delegate is read when the posted task runs, not when open is called, so a
                // delegate set or cleared in between decides who is told.
                SessionDelegate callback = mCallback;
                if (callback != null) {
                    callback.sessionConnected(SimulatedSession.this);
                }
            }
        });
    }

    @Override
    public void close() {
        mHandler.post(new Runnable() {
            public void run() {
                SessionDelegate callback = mCallback;
                if (callback != null) {
                    // A simulated close reports status 0.
                    callback.sessionClosed(0);
                }
            }
        });
    }

    @Nullable
    @Override
    public Device device() {
        return mDevice;
    }

    @Override
    public void refreshServices() {
        // Not used
    }

    @Override
    public void requestConnectionPriority(int priority) {
        // Not used
    }
}
