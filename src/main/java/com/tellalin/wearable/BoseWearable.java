package com.tellalin.wearable;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tellalin.blecore.BluetoothManager;
import com.tellalin.wearable.focus.FocusMode;
import com.tellalin.wearable.impl.DeviceFactoryImpl;

/**
 * The SDK's root: an app configures it once, then finds and opens wearables through its
 * {@link BluetoothManager}.
 */
public final class BoseWearable {

    /**
     * Each configure call replaces this instance, and callers holding the old manager keep it.
     */
    private static BoseWearable sInstance;

    @NonNull
    private final BluetoothManager mBluetoothManager;

    private BoseWearable(@NonNull BluetoothManager bluetoothManager) {
        mBluetoothManager = bluetoothManager;
    }

    /**
     * Creates the SDK's Bluetooth manager and registers the wearable device factory with it.
     *
     * @param context the application context
     * @param rssiCutoff devices heard below this signal strength are not reported
     * @param focusMode how the devices' focus is handled
     */
    public static void configure(@NonNull Context context, int rssiCutoff, @NonNull FocusMode focusMode) {
        BluetoothManager bluetoothManager = new BluetoothManager(context, rssiCutoff);
        // The factory is registered before the instance is published, so getInstance never hands
        // out a manager without it.
        bluetoothManager.registerDeviceFactory(new DeviceFactoryImpl(focusMode));
        sInstance = new BoseWearable(bluetoothManager);
    }

    /**
     * @throws IllegalStateException before {@link #configure(Context, int, FocusMode)}
     */
    @NonNull
    public static BoseWearable getInstance() {
        // No lazy default, because configure needs a context, a cutoff and a focus mode.
        if (sInstance == null) {
            throw new IllegalStateException("BoseWearable.configure has not been called");
        }
        return sInstance;
    }

    @NonNull
    public BluetoothManager bluetoothManager() {
        return mBluetoothManager;
    }
}
