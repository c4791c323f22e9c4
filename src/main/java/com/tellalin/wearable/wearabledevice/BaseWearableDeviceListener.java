/*
 * Gives an empty body to every WearableDeviceListener callback, so a subclass overrides only the
 * events it needs and ignores the rest. Being abstract, it is never used directly. A concrete
 * subclass is registered through WearableDevice.addListener, and the device then calls these
 * methods as events arrive. Any callback that is not overridden receives its event and discards it
 * without error.
 */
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
 * A convenience class that wraps {@link WearableDeviceListener} callback methods such that
 * unused methods may be overriden or ignored.
 */
public abstract class BaseWearableDeviceListener implements WearableDeviceListener {

    /**
     * A subclass that tracks focus needs to override both this and onFocusLost; if only one is
     * overridden, the other event is dropped and the tracked state goes stale.
     */
    @Override
    public void onFocusGained() {
        // Unimplemented
    }

    @Override
    public void onFocusLost() {
        // Unimplemented
    }

    @Override
    public void onSensorsSuspended(@NonNull SensorsSuspensionReason reason) {
        // Unimplemented
    }

    @Override
    public void onSensorsResumed() {
        // Unimplemented
    }

    @Override
    public void onFocusRequestSucceeded() {
        // Unimplemented
    }


    /**
     * requestFocus is asynchronous, so a subclass waiting on its outcome must override both this
     * and onFocusRequestSucceeded, or a failure goes unnoticed.
     */
    @Override
    public void onFocusRequestFailed(@NonNull BoseWearableException reason) {
        // Unimplemented
    }


    @Override
    public void onDeviceInfoRead(@NonNull DeviceInformation deviceInfo) {
        // Unimplemented
    }


    @Override
    public void onWearableDeviceInfoRead(@NonNull WearableDeviceInformation wearableDeviceInformation) {
        // Unimplemented
    }


    @Override
    public void onSensorInfoRead(@NonNull SensorInformation sensorInformation) {
        // Unimplemented
    }


    @Override
    public void onSensorConfigurationRead(@NonNull SensorConfiguration sensorConfig) {
        // Unimplemented
    }


    @Override
    public void onSensorConfigurationChanged(@NonNull SensorConfiguration sensorConfig) {
        // Unimplemented
    }


    /**
     * Unless this is overridden, a failed changeSensorConfiguration gives the subclass no signal
     * at all.
     */
    @Override
    public void onSensorConfigurationError(@NonNull BoseWearableException exception) {
        // Unimplemented
    }


    /**
     * Sensor samples reach the subclass only if this is overridden; enabling sensors through the
     * configuration alone produces nothing the subclass can see.
     */
    @Override
    public void onSensorDataRead(@NonNull SensorValue sensorValue) {
        // Unimplemented
    }


    @Override
    public void onGestureConfigurationRead(@NonNull GestureConfiguration gestureConfig) {
        // Unimplemented
    }


    @Override
    public void onGestureConfigurationChanged(@NonNull GestureConfiguration gestureConfig) {
        // Unimplemented
    }


    @Override
    public void onGestureConfigurationError(@NonNull BoseWearableException exception) {
        // Unimplemented
    }


    @Override
    public void onGestureDataRead(@NonNull GestureData gestureData) {
        // Unimplemented
    }

    @Override
    public void onDevicePropertiesRead(@NonNull DeviceProperties deviceProperties) {
        // Unimplemented
    }
}
