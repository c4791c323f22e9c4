package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;

import java.util.Set;

/**
 * Contains the wearable device information provided in {@link
 * WearableSensorService.Listener#onWearableDeviceInformationUpdated(WearableDeviceInformation)}
 */
public interface WearableDeviceInformation {

    /**
     * Shared placeholder instance. As an interface field it is implicitly public, static and
     * final, so it is one object for every caller and can be compared by reference.
     */
    WearableDeviceInformation EMPTY = new EmptyWearableDeviceInformation();

    /**
     * The major version of the wearable device.
     */
    int majorVersion();

    /**
     * The minor version of the wearable device.
     */
    int minorVersion();

    /**
     * The maximum number of sensors that can be active at one time.
     */
    int maxActiveSensors();

    /**
     * The maximum size of a communication packet supported by the device.
     */
    int maxPayload();

    /**
     * The time period between communication transmissions from the device.
     */
    int transmissionPeriod();

    /**
     * The current operational state of the device.
     */
    @NonNull
    DeviceStatus deviceStatus();

    /**
     * The set of sensors which can be configured on the device.
     */
    @NonNull
    Set<SensorType> availableSensors();

    /**
     * The set of gestures which can be configured on the device.
     */
    @NonNull
    Set<GestureType> availableGestures();

    /**
     * The product information of the device.
     */
    ProductInfo productInfo();
}
