/*
 * Gives the WearableSensorService.Listener callbacks empty bodies, so a subclass can override only
 * the events it needs and ignore the rest. Each method receives a non-null sample, information,
 * configuration or error object from the sensor service and discards it. Nothing is stored, so an
 * instance keeps no state and can be registered more than once.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;

import com.tellalin.wearable.BoseWearableException;
import com.tellalin.wearable.sensordata.GestureData;
import com.tellalin.wearable.sensordata.SensorValue;
import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.GestureInformation;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;
import com.tellalin.wearable.services.wearablesensor.WearableDeviceInformation;
import com.tellalin.wearable.services.wearablesensor.WearableSensorService;

/**
 * The class is package-private but not abstract, so it can also be registered directly as a
 * listener that drops the events listed here.
 */
class BaseWearableSensorListener implements WearableSensorService.Listener {
    @Override
    public void onSensorData(@NonNull final SensorValue data) { }

    @Override
    public void onGestureData(@NonNull final GestureData gestureData) { }

    @Override
    public void onGestureInformation(@NonNull final GestureInformation info) { }

    @Override
    public void onGestureConfiguration(@NonNull final GestureConfiguration configuration) { }

    @Override
    public void onGestureConfigurationError(@NonNull final BoseWearableException error) { }

    @Override
    public void onGestureConfigurationChanged(@NonNull final GestureConfiguration configuration) { }

    @Override
    public void onSensorInformationUpdated(@NonNull final SensorInformation information) { }

    @Override
    public void onSensorConfiguration(@NonNull final SensorConfiguration configuration) { }

    @Override
    public void onSensorConfigurationError(@NonNull final BoseWearableException error) { }

    @Override
    public void onSensorConfigurationChanged(@NonNull final SensorConfiguration configuration) { }

    @Override
    public void onWearableDeviceInformationUpdated(@NonNull final WearableDeviceInformation info) { }
}
