package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.BoseWearableException;
import com.tellalin.wearable.sensordata.GestureData;
import com.tellalin.wearable.sensordata.SensorValue;

/**
 * The main communication channel to the head-worn device.
 */
public interface WearableSensorService {

    /**
     * Gets notified of status and sensor updates from a head-worn wearable device
     */
    interface Listener {
        /**
         * Lets you know that the provided {@link GestureData} is available
         */
        void onGestureData(@NonNull GestureData data);

        /**
         * Lets you know that the hardware has been successfully set to the provided {@link
         * GestureConfiguration}
         */
        void onGestureConfigurationChanged(@NonNull GestureConfiguration configuration);

        /**
         * Lets you know that the provided {@link GestureConfiguration} is available
         */
        void onGestureConfiguration(@NonNull GestureConfiguration configuration);

        /**
         * Lets you know that the provided {@link GestureInformation} is available
         */
        void onGestureInformation(@NonNull GestureInformation information);

        /**
         * Lets you know that the provided {@link SensorConfiguration} is available
         */
        void onSensorConfiguration(@NonNull SensorConfiguration configuration);

        /**
         * Lets you know that sensors have been successfully reconfigured.
         */
        void onSensorConfigurationChanged(@NonNull SensorConfiguration configuration);

        /**
         * Lets you know that the provided {@link SensorInformation} is available
         */
        void onSensorInformationUpdated(@NonNull SensorInformation information);

        /**
         * Lets you know that the provided {@link SensorValue} is available
         */
        void onSensorData(@NonNull SensorValue data);

        /**
         * Error counterpart of onGestureConfigurationChanged, used when a gesture configuration
         * change fails. The exception is never null.
         */
        void onGestureConfigurationError(@NonNull BoseWearableException exception);

        /**
         * Error counterpart of onSensorConfigurationChanged, used when a sensor configuration
         * change fails. The exception is never null.
         */
        void onSensorConfigurationError(@NonNull BoseWearableException exception);

        /**
         * The whole device information arrives as one non-null value. Receivers replace their
         * stored copy rather than merging fields.
         */
        void onWearableDeviceInformationUpdated(@NonNull WearableDeviceInformation updates);
    }

    /**
     * Use to assign a notification listener
     */
    void listener(@Nullable Listener listener);

    /**
     * Use to provide the hardware with a different {@link SensorConfiguration}.
     */
    void write(@NonNull SensorConfiguration configuration);

    /**
     * Use to provide the hardware with a different {@link GestureConfiguration}.
     */
    void write(@NonNull GestureConfiguration configuration);
}
