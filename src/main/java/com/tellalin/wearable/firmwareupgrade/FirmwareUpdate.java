/*
 * One firmware release offered for a product: its version string with the sensor and gesture
 * information that come with it.
 */
package com.tellalin.wearable.firmwareupgrade;

import androidx.annotation.NonNull;

import com.tellalin.wearable.services.wearablesensor.GestureInformation;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;

interface FirmwareUpdate
{
    @NonNull
    String version();

    @NonNull
    SensorInformation sensorInformation();

    @NonNull
    GestureInformation gestureInformation();
}
