/*
 * Implements manual focus arbitration over one GATT characteristic in the wearable sensor service,
 * which holds the identifier of the client that owns focus. requestFocus writes this instance's
 * identifier, refresh reads the current one, and notifications turned on by init push changes.
 * Reads and notifications both pass through onFocusIdentifierUpdated, which remembers the last
 * identifier and tells the listener when focus is gained or lost. Write outcomes reach the
 * listener separately as request success or failure, and close turns notifications off again.
 */
package com.tellalin.wearable.impl;

import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.Logger;
import com.tellalin.blecore.SerializedGatt;
import com.tellalin.blecore.Service;
import com.tellalin.wearable.WearableDeviceException;
import com.tellalin.wearable.focus.FocusIdentifier;
import com.tellalin.wearable.focus.FocusMode;
import com.tellalin.wearable.focus.FocusService;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

class BoseWearableFocusServiceManual extends Service implements FocusService {
    static final UUID UUID_FOCUS_IDENTIFIER =
            UUID.fromString("B30910E9-61F2-49B1-96B0-54F6409CD17D");
    @NonNull
    private final BluetoothGattService mService;
    /**
     * Identifier of this running instance: requestFocus writes it, and comparing it with the
     * device's value decides ownership.
     */
    @NonNull
    private final FocusIdentifierImpl mInstanceFocusId;
    /**
     * Last identifier parsed from the device. It stays null until the first valid read or
     * notification, and repeats of it are suppressed.
     */
    @Nullable
    private FocusIdentifier mIdentifier;
    @Nullable
    private FocusService.Listener mListener;

    /**
     * Checks that the sensor service exists and contains the focus characteristic. The constructor
     * checks only for the service and throws when it is absent.
     */
    static boolean isSupported(@NonNull final SerializedGatt gatt) {
        final BluetoothGattService service =
                gatt.getService(BoseWearableSensorService.IDENTIFICATION.identifier());
        return service != null && service.getCharacteristic(UUID_FOCUS_IDENTIFIER) != null;
    }

    BoseWearableFocusServiceManual(@NonNull final SerializedGatt gatt) {
        super(gatt, BoseWearableSensorService.IDENTIFICATION.identifier());
        mService = gatt.getService(BoseWearableSensorService.IDENTIFICATION.identifier());
        if (mService == null) {
            throw new IllegalArgumentException("Service " +
                                                       BoseWearableSensorService.IDENTIFICATION
                                                               .identifier() + " not found");
        }
        mInstanceFocusId = FocusIdentifierImpl.forCurrentInstance();
    }

    /**
     * Notifications must be on before changes made by other clients can reach
     * onCharacteristicChanged; reads from refresh do not need them.
     */
    Task<Void> init(@NonNull final CancellationToken cancellationToken) {
        return enableNotifications(true, cancellationToken);
    }

    Task<Void> close(@NonNull final CancellationToken cancellationToken) {
        return enableNotifications(false, cancellationToken);
    }

    @Override
    public void listener(@Nullable final FocusService.Listener listener) {
        mListener = listener;
    }

    @Override
    public FocusMode mode() {
        return FocusMode.MANUAL;

    }

    @Override
    public boolean hasFocus() {
        return mInstanceFocusId.equals(mIdentifier);
    }

    @Override
    public void refresh() {
        requestData(UUID_FOCUS_IDENTIFIER);
    }

    /**
     * A successful write reports focusRequestSucceeded, but hasFocus becomes true only once the
     * new identifier comes back through a read or notification.
     */
    @Override
    public void requestFocus() {
        Logger.d(Logger.Topic.SERVICE, "Requesting focus");
        writeValue(mService.getUuid(),
                   UUID_FOCUS_IDENTIFIER,
                   mInstanceFocusId.data());
    }

    @Override
    protected void onCharacteristicReadSuccess(
            @NonNull final UUID serviceUuid,
            @NonNull final UUID characteristicUuid,
            @Nullable final byte[] data) {
        if (data != null && UUID_FOCUS_IDENTIFIER.equals(characteristicUuid)) {
            onFocusIdentifierUpdated(focusIdentifier(data));
        }
    }

    @Override
    protected void onCharacteristicChanged(
            @NonNull final UUID serviceUuid,
            @NonNull final UUID characteristicUuid,
            @Nullable final byte[] data) {
        if (data != null && UUID_FOCUS_IDENTIFIER.equals(characteristicUuid)) {
            onFocusIdentifierUpdated(focusIdentifier(data));
        }
    }

    @Override
    protected void onCharacteristicWriteSuccess(
            @NonNull final UUID serviceUuid,
            @NonNull final UUID characteristicUuid,
            @Nullable final byte[] data) {
        if (UUID_FOCUS_IDENTIFIER.equals(characteristicUuid)) {
            Logger.d(Logger.Topic.SERVICE, "Focus request successful");
            final FocusService.Listener listener = mListener;
            if (listener != null) {
                listener.focusRequestSucceeded();
            }
        }
    }

    @Override
    protected void onCharacteristicWriteFailure(
            @NonNull final UUID serviceUuid,
            @NonNull final UUID characteristicUuid,
            final int error) {
        if (UUID_FOCUS_IDENTIFIER.equals(characteristicUuid)) {
            Logger.d(Logger.Topic.SERVICE, "Focus request failed");
            final FocusService.Listener listener = mListener;
            if (listener != null) {
                // The GATT error code is not passed on; in this branch the listener gets an
                // invalid-response exception.
                listener.focusRequestFailed(WearableDeviceException.invalidResponse());
            }
        }
    }

    private void onFocusIdentifierUpdated(@Nullable FocusIdentifier focusIdentifier) {
        // Null from a failed parse and a repeat of the stored identifier are both ignored, so the
        // listener hears only actual changes.
        if (focusIdentifier == null || focusIdentifier.equals(mIdentifier)) {
            return;
        }

        // An unknown previous owner counts as having had focus
        final boolean hadFocus = mIdentifier == null || hasFocus();
        mIdentifier = focusIdentifier;
        Logger.d(Logger.Topic.SERVICE, "Received focus identifier " + mIdentifier);

        final FocusService.Listener listener = mListener;
        if (listener != null) {
            // Example: if the first identifier belongs to another client, the null rule makes
            // hadFocus true and hasFocus is false, so focusLost fires. A later identifier equal to
            // this instance's fires focusGained. A change from one other client to another fires
            // nothing.
            if (hasFocus()) {
                listener.focusGained();
            } else if (hadFocus) {
                listener.focusLost();
            }
        }
    }

    @Nullable
    private FocusIdentifier focusIdentifier(@NonNull final byte[] data) {
        try {
            return new FocusIdentifierImpl(data);
        } catch (IllegalArgumentException e) {
            Logger.e(Logger.Topic.SERVICE, "Could not parse focus identifier: " + e.getMessage());
        }
        return null;
    }

    private Task<Void> enableNotifications(boolean enable, @NonNull CancellationToken token) {
        return listen(UUID_FOCUS_IDENTIFIER, enable, token)
                .continueWith(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(@NonNull Task<Boolean> task) {
                        // getResult rethrows the failure of the listen task, so the returned task
                        // fails with it; the Boolean outcome is discarded.
                        task.getResult();
                        return null;
                    }
                });
    }

    /**
     * Reports support unconditionally; the static isSupported(gatt) is the check against the GATT
     * table.
     */
    @Override
    public boolean isSupported() {
        return true;
    }
}
