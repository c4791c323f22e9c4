/*
 * Wraps the GATT service with 16-bit identifier FDD2 and its seven characteristics. It turns
 * reads, notifications and write results into calls on one registered Listener, and encodes
 * configuration objects for writing. Two pieces of received state are kept: sensor information,
 * which is needed to decode sensor data, and gesture information, which is needed to build gesture
 * configurations. init and close switch notifications on or off for five characteristics.
 * bondingModeReady temporarily replaces the listener to watch device information and clears it
 * when done, so a previously registered listener has to be set again afterwards.
 */
package com.tellalin.wearable.impl;

import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.BondingState;
import com.tellalin.blecore.DeviceException;
import com.tellalin.blecore.Logger;
import com.tellalin.blecore.SerializedGatt;
import com.tellalin.blecore.Service;
import com.tellalin.blecore.ServiceIdentification;
import com.tellalin.wearable.WearableDeviceException;
import com.tellalin.wearable.sensordata.GestureData;
import com.tellalin.wearable.sensordata.SensorValue;
import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.WearableDeviceInformation;
import com.tellalin.wearable.services.wearablesensor.WearableSensorService;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class BoseWearableSensorService extends Service implements WearableSensorService {
    private static final UUID UUID_SERVICE = com.tellalin.blecore.util.Util.btUuid("FDD2");
    static final UUID UUID_DEVICE_INFORMATION =
            UUID.fromString("7B61AD83-041C-4333-A0AB-EFB2AB7BDD43");
    static final UUID UUID_SENSOR_INFORMATION =
            UUID.fromString("855CB3E7-98FF-42A6-80FC-40B32A2221C1");
    static final UUID UUID_SENSOR_CONFIGURATION =
            UUID.fromString("5AF38AF6-000E-404B-9B46-07F77580890B");
    private static final UUID UUID_SENSOR_DATA =
            UUID.fromString("56A72AB8-4988-4CC8-A752-FBD1D54A953D");
    static final UUID UUID_GESTURE_INFORMATION =
            UUID.fromString("A0384F52-F95A-4BCD-B898-7B9CEEC92DAD");
    static final UUID UUID_GESTURE_CONFIGURATION =
            UUID.fromString("21E550AF-F780-477B-9334-1F983296F1D7");
    private static final UUID UUID_GESTURE_DATA =
            UUID.fromString("9014DD4E-79BA-4802-A275-894D3B85AC74");

    /**
     * All seven characteristics are declared required and none optional.
     */
    private static final Set<UUID> ALL = new HashSet<>(Arrays.asList(
            UUID_DEVICE_INFORMATION,
            UUID_SENSOR_INFORMATION,
            UUID_SENSOR_CONFIGURATION,
            UUID_SENSOR_DATA,
            UUID_GESTURE_INFORMATION,
            UUID_GESTURE_CONFIGURATION,
            UUID_GESTURE_DATA));

    static final ServiceIdentification IDENTIFICATION =
            new ServiceIdentification() {
                @NonNull
                @Override
                public UUID identifier() {
                    return UUID_SERVICE;
                }

                @NonNull
                @Override
                public Set<UUID> requiredCharacteristics() {
                    return ALL;
                }

                @NonNull
                @Override
                public Set<UUID> optionalCharacteristics() {
                    return Collections.emptySet();
                }
            };

    @NonNull
    private final BluetoothGattService mService;
    @Nullable
    private Listener mListener;
    /**
     * Starts empty, so gesture configurations can be built and parsed before any gesture
     * information has been read.
     */
    @NonNull
    private BoseWearableGestureInformation mGestureInfo = new BoseWearableGestureInformation(new byte[] {});
    /**
     * Stays null until sensor information has been read, and sensor data is dropped until then.
     */
    @Nullable
    private SensorMetadata mSensorMetadata;

    BoseWearableSensorService(@NonNull SerializedGatt serializedGatt) {
        super(serializedGatt, UUID_SERVICE);

        // Construction fails fast when the GATT has no such service.
        BluetoothGattService service = serializedGatt.getService(UUID_SERVICE);
        if (service == null) {
            throw new IllegalArgumentException("Service " + UUID_SERVICE + " not found");
        }
        mService = service;
    }

    // Bonding

    private Task<Void> waitForBondingMode(@NonNull final CancellationToken token) {
        // Creating the source with the token lets a cancellation complete the returned task.
        final TaskCompletionSource<Void> modeReady = new TaskCompletionSource<>(token);

        // Replaces whatever listener was set, so reads and notifications now go only to this
        // bonding watcher.
        listener(new BaseWearableSensorListener() {
            @Override
            public void onWearableDeviceInformationUpdated(@NonNull WearableDeviceInformation deviceInformation) {
                boolean isReady = deviceInformation.deviceStatus().bondingState().contains(BondingState.ENABLED);
                Logger.d(Logger.Topic.DEVICE, "Wearable device bonding enabled: " + isReady);
                if (isReady) {
                    // trySetResult ignores later updates once the task has already completed.
                    modeReady.trySetResult(null);
                }
            }
        });
        // The listener is installed first, so the device-information read result reaches it
        // through onCharacteristicReadSuccess.
        requestData(UUID_DEVICE_INFORMATION);
        return modeReady.getTask().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Runs on success, failure or cancellation alike, and leaves no listener
                // registered.
                listener(null);
            }
        });
    }

    Task<Void> bondingModeReady(@NonNull final CancellationToken cancellationToken) {
        // Three steps run in order: enable device-information notifications, wait for the
        // bonding-enabled bit, then disable the notifications. A failure in any step fails the
        // whole task.
        return listen(UUID_DEVICE_INFORMATION, true, cancellationToken)
                // Once device information is listened to, wait for the bonding state enabled bit
                .continueWithTask(new Continuation<Boolean, Task<Void>>() {
                    @Override
                    public Task<Void> then(@NonNull Task<Boolean> task) {
                        // getResult rethrows if the listen task failed, so that failure passes
                        // straight into the chain.
                        Boolean listening = task.getResult();
                        if (listening != null && listening) {
                            return waitForBondingMode(cancellationToken);
                        }
                        // A false or null listen result is treated as a bonding failure.
                        return Tasks.forException(DeviceException.bondingFailed());
                    }
                })
                // Stop listening to device information
                .onSuccessTask(new SuccessContinuation<Void, Boolean>() {
                    @NonNull
                    @Override
                    public Task<Boolean> then(@Nullable Void v) {
                        return listen(UUID_DEVICE_INFORMATION, false, cancellationToken);
                    }
                })
                .continueWith(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(@NonNull Task<Boolean> task) {
                        // Make sure the task succeeded
                        task.getResult();
                        return null;
                    }
                });
    }

    // Lifecycle

    Task<Void> init(@NonNull CancellationToken cancellationToken) {
        // Enables notifications and leaves the information characteristics to be read on demand.
        return enableNotifications(true, cancellationToken);
    }

    Task<Void> close(@NonNull CancellationToken cancellationToken) {
        return enableNotifications(false, cancellationToken);
    }

    // WearableSensorService implementation

    @Override
    public void listener(@Nullable Listener listener) {
        mListener = listener;
    }

    @Override
    public void write(@NonNull SensorConfiguration configuration) {
        // Configurations from other implementations are converted first, so that data() yields
        // this service's byte format.
        BoseWearableSensorConfiguration copy = (configuration instanceof BoseWearableSensorConfiguration)
                ? (BoseWearableSensorConfiguration) configuration
                : BoseWearableSensorConfiguration.copy(configuration);
        writeValue(UUID_SERVICE, UUID_SENSOR_CONFIGURATION, copy.data());
    }

    @Override
    public void write(@NonNull GestureConfiguration configuration) {
        BoseWearableGestureConfiguration copy = (configuration instanceof BoseWearableGestureConfiguration)
                ? (BoseWearableGestureConfiguration) configuration
                : BoseWearableGestureConfiguration.copy(configuration, mGestureInfo);
        writeValue(UUID_SERVICE, UUID_GESTURE_CONFIGURATION, copy.data());
    }

    // Service callbacks

    @Override
    protected void onCharacteristicReadSuccess(@NonNull UUID serviceUuid,
                                               @NonNull UUID characteristicUuid,
                                               @Nullable byte[] value) {
        // The field is read once, so the null check and the calls below use the same listener even
        // if listener() is called meanwhile.
        Listener listener = mListener;
        if (listener == null || value == null) {
            return;
        } else if (UUID_DEVICE_INFORMATION.equals(characteristicUuid)) {
            WearableDeviceInformation information = deviceInformation(value);
            if (information != null) {
                listener.onWearableDeviceInformationUpdated(information);
            }
        } else if (UUID_SENSOR_CONFIGURATION.equals(characteristicUuid)) {
            listener.onSensorConfiguration(new BoseWearableSensorConfiguration(value));
        } else if (UUID_SENSOR_INFORMATION.equals(characteristicUuid)) {
            BoseWearableSensorInformation information = new BoseWearableSensorInformation(value);
            // The metadata is stored before the listener is notified, so sensor data arriving
            // afterwards can be decoded.
            mSensorMetadata = information;
            listener.onSensorInformationUpdated(information);
        } else if (UUID_SENSOR_DATA.equals(characteristicUuid)) {
            propagateSensorValues(value, listener);
        } else if (UUID_GESTURE_INFORMATION.equals(characteristicUuid)) {
            // Replaces the gesture information used by later gesture writes and parsing.
            mGestureInfo = new BoseWearableGestureInformation(value);
            listener.onGestureInformation(mGestureInfo);
        } else if (UUID_GESTURE_CONFIGURATION.equals(characteristicUuid)) {
            listener.onGestureConfiguration(new BoseWearableGestureConfiguration(value, mGestureInfo));
        }
    }

    @Override
    protected void onCharacteristicWriteSuccess(@NonNull UUID serviceUuid,
                                                @NonNull UUID characteristicUuid,
                                                @Nullable byte[] value) {
        Listener listener = mListener;
        // On success, the listener receives a configuration parsed from the written bytes.
        if (listener == null || value == null) {
            return;
        } else if (UUID_SENSOR_CONFIGURATION.equals(characteristicUuid)) {
            listener.onSensorConfigurationChanged(new BoseWearableSensorConfiguration(value));
        } else if (UUID_GESTURE_CONFIGURATION.equals(characteristicUuid)) {
            listener.onGestureConfigurationChanged(new BoseWearableGestureConfiguration(value, mGestureInfo));
        }
    }

    @Override
    protected void onCharacteristicWriteFailure(@NonNull UUID serviceUuid,
                                                @NonNull UUID characteristicUuid,
                                                int errorCode) {
        Listener listener = mListener;
        if (listener == null) {
            return;
        } else if (UUID_SENSOR_CONFIGURATION.equals(characteristicUuid)) {
            // The GATT error code is turned into a device exception, and only the two
            // configuration characteristics report errors.
            listener.onSensorConfigurationError(WearableDeviceException.fromCode(errorCode));
        } else if (UUID_GESTURE_CONFIGURATION.equals(characteristicUuid)) {
            listener.onGestureConfigurationError(WearableDeviceException.fromCode(errorCode));
        }
    }

    @Override
    protected void onCharacteristicChanged(@NonNull UUID serviceUuid,
                                           @NonNull UUID characteristicUuid,
                                           @Nullable byte[] value) {
        Listener listener = mListener;
        if (listener == null || value == null) {
            // Sensor and gesture information are not handled here, so they reach the listener only
            // through reads.
            return;
        } else if (UUID_DEVICE_INFORMATION.equals(characteristicUuid)) {
            WearableDeviceInformation information = deviceInformation(value);
            if (information != null) {
                listener.onWearableDeviceInformationUpdated(information);
            }
        } else if (UUID_SENSOR_DATA.equals(characteristicUuid)) {
            propagateSensorValues(value, listener);
        } else if (UUID_SENSOR_CONFIGURATION.equals(characteristicUuid)) {
            listener.onSensorConfiguration(new BoseWearableSensorConfiguration(value));
        } else if (UUID_GESTURE_CONFIGURATION.equals(characteristicUuid)) {
            listener.onGestureConfiguration(new BoseWearableGestureConfiguration(value, mGestureInfo));
        } else if (UUID_GESTURE_DATA.equals(characteristicUuid)) {
            GestureData data = gestureData(value);
            if (data != null) {
                listener.onGestureData(data);
            }
        }
    }

    // Initialization

    private Task<Void> enableNotifications(final boolean enable,
                                           @NonNull CancellationToken cancellationToken) {
        // Only these five characteristics are switched, and the two information characteristics
        // are left out.
        List<UUID> listenTargets = Arrays.asList(
                UUID_DEVICE_INFORMATION,
                UUID_SENSOR_CONFIGURATION,
                UUID_SENSOR_DATA,
                UUID_GESTURE_CONFIGURATION,
                UUID_GESTURE_DATA);

        // listen returns one task per characteristic. An exception thrown inside then fails the
        // returned task, so any failed subtask fails the whole operation.
        return listen(listenTargets, enable, cancellationToken)
                .continueWith(new Continuation<List<Task<?>>, Void>() {
                    @Override
                    public Void then(@NonNull Task<List<Task<?>>> task) {
                        // Make sure all subtasks were successful
                        for (Task result : task.getResult()) {
                            result.getResult();
                        }
                        return null;
                    }
                });
    }

    @Nullable
    private WearableDeviceInformation deviceInformation(@NonNull byte[] value) {
        WearableDeviceInformation ret = null;
        // A parse failure is logged and null is returned, so the listener is not called.
        try {
            ret = new BoseWearableDeviceInformation(value);
        } catch (IllegalArgumentException e) {
            Logger.e(Logger.Topic.SERVICE, "Could not parse wearable device information: " + e.getMessage());
        }
        return ret;
    }

    private void propagateSensorValues(@NonNull byte[] value, @NonNull Listener listener) {
        SensorMetadata metadata = mSensorMetadata;
        // Without sensor metadata the samples cannot be decoded, so the notification is discarded.
        if (metadata == null) {
            return;
        }
        ByteBuffer src = ByteBuffer.wrap(value);
        // Decoding repeats on the same buffer while bytes remain, and a null sample is skipped
        // without notifying.
        while (src.hasRemaining()) {
            SensorValue sensorValue = BoseWearableSensorValue.oneFromData(src, metadata);
            if (sensorValue != null) {
                Logger.d(Logger.Topic.SENSOR, "Received sensor data " + sensorValue.sensorType() + " " + sensorValue.timestamp());
                listener.onSensorData(sensorValue);
            }
        }
    }

    @Nullable
    private GestureData gestureData(@NonNull byte[] value) {
        GestureData ret = null;
        try {
            ret = new BoseWearableGestureData(value);
            // Gestures of unknown type are logged and treated like unparsable data.
            if (GestureType.UNKNOWN.equals(ret.type())) {
                ret = null;
                Logger.e(Logger.Topic.SERVICE, "Ignoring unknown gesture data");
            }
        } catch (IllegalArgumentException e) {
            Logger.e(Logger.Topic.SERVICE, "Could not parse gesture data: " + e.getMessage());
        }
        return ret;
    }
}
