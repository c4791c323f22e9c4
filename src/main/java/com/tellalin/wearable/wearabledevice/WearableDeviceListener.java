package com.tellalin.wearable.wearabledevice;

import androidx.annotation.NonNull;

import com.tellalin.blecore.deviceinformation.DeviceInformation;
import com.tellalin.wearable.BoseWearableException;
import com.tellalin.wearable.sensordata.GestureData;
import com.tellalin.wearable.sensordata.SensorValue;
import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;
import com.tellalin.wearable.services.wearablesensor.SensorsSuspensionReason;
import com.tellalin.wearable.services.wearablesensor.WearableDeviceInformation;

/**
 * Interface used for receiving callbacks on a {@link WearableDevice} implementation.
 */
public interface WearableDeviceListener {

    /**
     * Called when focus has been gained for the device. The device is ready for the client to
     * send and receive notifications.
     */
    void onFocusGained();

    /**
     * Called when focus has been lost for the device. Sensor notifications will not be sent
     * in this state.
     */
    void onFocusLost();

    /**
     * Called when the device has paused sensor notifications, for the specified reason.
     *
     * @param reason the reason why the sensor has suspended notifications.
     */
    void onSensorsSuspended(@NonNull SensorsSuspensionReason reason);

    /**
     * Called when the device has resumed sensor notifications, after having paused them.
     */
    void onSensorsResumed();

    /**
     * Called when a call to {@link WearableDevice#requestFocus()} has
     * succeeded (i.e., if the caller was able to gain focus over the device).
     */
    void onFocusRequestSucceeded();

    /**
     * Called when a call to {@link WearableDevice#requestFocus()}  has
     * failed (i.e., if the caller was unable to gain focus over the device). The reason should be
     * checked in order to retry focus later (if appropriate).
     *
     * @param reason the set of reasons denoting why the focus request failed.
     */
    void onFocusRequestFailed(@NonNull BoseWearableException reason);

    /**
     * Called when a request to force a read of the {@link DeviceInformation} succeeds.
     * NOTE: Retrieves important initial state for the device when it's connection is established;
     * e.g., the name of the device.
     *
     * @param deviceInformation the {@link DeviceInformation} for the device.
     */
    void onDeviceInfoRead(@NonNull DeviceInformation deviceInformation);

    /**
     * Called when a request to force a read of the {@link WearableDeviceInformation} succeeds.
     *
     * @param wearableDeviceInformation the {@link WearableDeviceInformation} for the device.
     */
    void onWearableDeviceInfoRead(@NonNull WearableDeviceInformation wearableDeviceInformation);

    /**
     * Called when a request to read the {@link SensorInformation} succeeds.
     * NOTE: Retrieves important initial state for the device when it's connection is established;
     * e.g., information about the device's sensors.
     *
     * @param sensorInformation the {@link SensorInformation} for the device.
     */
    void onSensorInfoRead(@NonNull SensorInformation sensorInformation);

    /**
     * Called when a request to read the {@link SensorConfiguration} succeeds.
     * NOTE: Retrieves important initial state for the device when it's connection is established;
     * e.g., the initial sensor notification configuration.
     *
     * @param sensorConfig the {@link SensorConfiguration} for the device.
     */
    void onSensorConfigurationRead(@NonNull SensorConfiguration sensorConfig);

    /**
     * Called when the {@link SensorConfiguration} has successfully been changed for this device.
     *
     * @param sensorConfig the updated {@link SensorConfiguration} for the device.
     */
    void onSensorConfigurationChanged(@NonNull SensorConfiguration sensorConfig);


    /**
     * Called when an attempt to change the {@link SensorConfiguration} for this device has failed.
     *
     * @param exception an exception related to the failure to update the configuration.
     */
    void onSensorConfigurationError(@NonNull BoseWearableException exception);

    /**
     * Called when new sensor data has been read from the device.
     *
     * @param sensorValue the value of the sensor data that has been retrieved from the device.
     */
    void onSensorDataRead(@NonNull SensorValue sensorValue);

    /**
     * Called when a request to read the {@link GestureConfiguration} succeeded.
     * NOTE: Retrieves important initial state for the device when it's connection is established;
     * e.g., the initial gesture notification configuration.
     *
     * @param gestureConfig the {@link GestureConfiguration} for the device.
     */
    void onGestureConfigurationRead(@NonNull GestureConfiguration gestureConfig);

    /**
     * Called when a request to change the {@link GestureConfiguration} succeeded.
     *
     * @param gestureConfig the updated {@link GestureConfiguration} for the device.
     */
    void onGestureConfigurationChanged(@NonNull GestureConfiguration gestureConfig);

    /**
     * Called when a request to change the {@link GestureConfiguration} failed.
     *
     * @param exception an exception related to the failure to update the configuration.
     */
    void onGestureConfigurationError(@NonNull BoseWearableException exception);

    /**
     * Called when new gesture data has been read from the device.
     *
     * @param gestureData the gesture data that has been received by the device.
     */
    void onGestureDataRead(@NonNull GestureData gestureData);

    /**
     * Called when the read of device properties succeeds.
     *
     * @param deviceProperties the device properties that have been read.
     */
    void onDevicePropertiesRead(@NonNull DeviceProperties deviceProperties);
}
