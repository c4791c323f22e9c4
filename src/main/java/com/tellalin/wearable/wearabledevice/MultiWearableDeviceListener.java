/*
 * Forwards each WearableDeviceListener callback to every child listener in the inherited mChildren
 * collection, so one registered listener can feed many receivers. Each method walks the children
 * in the iteration order of mChildren and passes the same argument object to each, with no
 * copying, filtering or error handling. An exception thrown by one child ends the loop, and the
 * children after it miss that event. Apart from the inherited children it keeps no state, and the
 * methods need no particular call order.
 */
package com.tellalin.wearable.wearabledevice;

import androidx.annotation.NonNull;

import com.tellalin.blecore.deviceinformation.DeviceInformation;
import com.tellalin.wearable.BoseWearableException;
import com.tellalin.wearable.impl.MultiListener;
import com.tellalin.wearable.sensordata.GestureData;
import com.tellalin.wearable.sensordata.SensorValue;
import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;
import com.tellalin.wearable.services.wearablesensor.SensorsSuspensionReason;
import com.tellalin.wearable.services.wearablesensor.WearableDeviceInformation;

/**
 * All 18 callbacks of WearableDeviceListener are forwarded here in the same loop-and-call pattern,
 * so a new interface method needs a matching loop added.
 */
public class MultiWearableDeviceListener extends MultiListener<WearableDeviceListener> implements WearableDeviceListener {

    @Override
    public void onFocusLost() {
        // When mChildren is empty, each callback here does nothing, so events that arrive before
        // any child is added are lost rather than queued.
        for (WearableDeviceListener listener : mChildren)
            listener.onFocusLost();
    }

    @Override
    public void onSensorsSuspended(@NonNull SensorsSuspensionReason reason) {
        for (WearableDeviceListener listener : mChildren)
            listener.onSensorsSuspended(reason);
    }

    @Override
    public void onFocusGained() {
        // Children receive focus events in the iteration order of mChildren, so a child that
        // depends on another having reacted first depends on that order.
        for (WearableDeviceListener listener : mChildren)
            listener.onFocusGained();
    }

    @Override
    public void onSensorsResumed() {
        for (WearableDeviceListener listener : mChildren)
            listener.onSensorsResumed();
    }

    @Override
    public void onFocusRequestSucceeded() {
        for (WearableDeviceListener listener : mChildren)
            listener.onFocusRequestSucceeded();
    }

    @Override
    public void onFocusRequestFailed(@NonNull BoseWearableException reason) {
        // All children share one exception object, which is passed along as a value and never
        // thrown here; only a child that throws stops delivery to the children after it.
        for (WearableDeviceListener listener : mChildren)
            listener.onFocusRequestFailed(reason);
    }


    @Override
    public void onDeviceInfoRead(@NonNull DeviceInformation deviceInfo) {
        // Every child gets the same DeviceInformation instance, not a copy.
        for (WearableDeviceListener listener : mChildren)
            listener.onDeviceInfoRead(deviceInfo);
    }


    @Override
    public void onWearableDeviceInfoRead(@NonNull WearableDeviceInformation wearableDeviceInformation) {
        for (WearableDeviceListener listener : mChildren)
            listener.onWearableDeviceInfoRead(wearableDeviceInformation);
    }



    @Override
    public void onSensorInfoRead(@NonNull SensorInformation sensorInformation) {
        for (WearableDeviceListener listener : mChildren)
            listener.onSensorInfoRead(sensorInformation);
    }


    @Override
    public void onSensorConfigurationRead(@NonNull SensorConfiguration sensorConfig) {
        for (WearableDeviceListener listener : mChildren)
            listener.onSensorConfigurationRead(sensorConfig);
    }


    @Override
    public void onSensorConfigurationChanged(@NonNull SensorConfiguration sensorConfig) {
        // The changed configuration is the same object for every child, so what one child does
        // with it is visible to the children after it.
        for (WearableDeviceListener listener : mChildren)
            listener.onSensorConfigurationChanged(sensorConfig);
    }


    @Override
    public void onSensorConfigurationError(@NonNull BoseWearableException exception) {
        for (WearableDeviceListener listener : mChildren)
            listener.onSensorConfigurationError(exception);
    }


    @Override
    public void onSensorDataRead(@NonNull SensorValue sensorValue) {
        // Each child runs synchronously on the calling thread before the next, so a slow child
        // delays every later child for each sample.
        for (WearableDeviceListener listener : mChildren)
            listener.onSensorDataRead(sensorValue);
    }


    @Override
    public void onGestureConfigurationRead(@NonNull GestureConfiguration gestureConfig) {
        for (WearableDeviceListener listener : mChildren)
            listener.onGestureConfigurationRead(gestureConfig);
    }


    @Override
    public void onGestureConfigurationChanged(@NonNull GestureConfiguration gestureConfig) {
        for (WearableDeviceListener listener : mChildren)
            listener.onGestureConfigurationChanged(gestureConfig);
    }


    @Override
    public void onGestureConfigurationError(@NonNull BoseWearableException exception) {
        for (WearableDeviceListener listener : mChildren)
            listener.onGestureConfigurationError(exception);
    }

    @Override
    public void onGestureDataRead(@NonNull GestureData gestureData) {
        // Gesture data is forwarded in the same synchronous, ordered loop as sensor data.
        for (WearableDeviceListener listener : mChildren)
            listener.onGestureDataRead(gestureData);
    }

    @Override
    public void onDevicePropertiesRead(@NonNull DeviceProperties deviceProperties) {
        // Children receive the same DeviceProperties instance in turn, as with every other
        // callback here.
        for (WearableDeviceListener listener : mChildren)
            listener.onDevicePropertiesRead(deviceProperties);
    }
}
