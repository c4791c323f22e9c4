/*
 * Reports fixed identity and capability values for the simulated device, while the set of sensors
 * comes from the list given to the constructor. That list is copied into a set, so duplicates
 * collapse and order is lost, and the sensor count gives the limit on active sensors.
 */
package com.tellalin.wearable.simulated;

import androidx.annotation.NonNull;

import com.tellalin.wearable.services.wearablesensor.DeviceStatus;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.ProductInfo;
import com.tellalin.wearable.services.wearablesensor.SensorType;
import com.tellalin.wearable.services.wearablesensor.WearableDeviceInformation;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A simulated {@link WearableDeviceInformation}.
 */
class SimulatedWearableDeviceInformation implements WearableDeviceInformation {

    /**
     * Fixed identity with id and variant both 0, named "Simulated" and "Device".
     */
    private final ProductInfo mProductInfo = new ProductInfo() {

        @Override
        public int id() {
            return 0;
        }

        @NonNull
        @Override
        public String idName() {
            return "Simulated";
        }

        @Override
        public int variant() {
            return 0;
        }

        @NonNull
        @Override
        public String variantName() {
            return "Device";
        }
    };

    private final Set<SensorType> mSensors;

    /**
     * Create simulated wearable information.
     *
     * @param sensors available sensors.
     */
    SimulatedWearableDeviceInformation(@NonNull List<SensorType> sensors) {
        // Copying into a HashSet means later changes to the caller's list are not seen, and
        // duplicates count once: [ACCELEROMETER, GYROSCOPE, ACCELEROMETER] gives two sensors.
        mSensors = new HashSet<>(sensors);
    }

    @Override
    public ProductInfo productInfo() {
        return mProductInfo;
    }

    /**
     * Both version numbers are fixed at 0.
     */
    @Override
    public int majorVersion() {
        return 0;
    }

    @Override
    public int minorVersion() {
        return 0;
    }

    @NonNull
    @Override
    public Set<SensorType> availableSensors() {
        return mSensors;
    }

    @NonNull
    @Override
    public Set<GestureType> availableGestures() {
        return Collections.emptySet();
    }

    @Override
    public int maxActiveSensors() {
        // Equal to the number of distinct sensors, so every available sensor may be active at
        // once; four sensors give 4.
        return mSensors.size();
    }

    @Override
    public int maxPayload() {
        return 32767;
    }

    @Override
    public int transmissionPeriod() {
        return 0;
    }

    @NonNull
    @Override
    public DeviceStatus deviceStatus() {
        return DeviceStatus.EMPTY;
    }
}
