/*
 * Interprets a 19-byte wearable-device information record, reading each field at a fixed offset
 * from the wrapped array on every call rather than caching it. Offsets are: 0 major version, 1
 * minor version, 2–3 product id, 4 variant, 5–8 sensor bits, 9–12 gesture bits, 13 transmission
 * period, 14–15 maximum payload, 16 maximum active sensors, and 17–18 device status. Multi-byte
 * fields use ByteBuffer's default big-endian order.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;

import com.tellalin.wearable.services.wearablesensor.DeviceStatus;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.ProductInfo;
import com.tellalin.wearable.services.wearablesensor.SensorType;
import com.tellalin.wearable.services.wearablesensor.WearableDeviceInformation;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * size : 19 bytes
 */
class BoseWearableDeviceInformation implements WearableDeviceInformation {
    private static final int SIZE = 19;
    @NonNull
    private final ByteBuffer mData;

    /**
     * Longer arrays are accepted, and the getters ignore the extra bytes, but those bytes still
     * take part in equals and hashCode.
     */
    BoseWearableDeviceInformation(@NonNull byte[] data) {
        if (data.length < SIZE) {
            throw new IllegalArgumentException("Invalid wearable device information data " +
                                                       "(expected minimum length: " +
                                                       SIZE + " real length: " + data.length);
        }
        mData = ByteBuffer.wrap(data);
    }

    @Override
    public int majorVersion() {
        // Single bytes are sign-extended, so a stored 0xFF comes back as -1. The same holds for
        // the other one-byte getters and the signed shorts.
        return mData.get(0);
    }

    @Override
    public int minorVersion() {
        return mData.get(1);
    }

    @Override
    public ProductInfo productInfo() {
        final short productId = mData.getShort(2);
        final byte variant = mData.get(4);
        return new BoseWearableProductInfo(productId, variant);
    }

    @NonNull
    @Override
    public Set<SensorType> availableSensors() {
        final Set<SensorType> availableSensors = EnumSet.noneOf(SensorType.class);
        final int sensors = mData.getInt(5);
        // Only bits 0 through 6 are tested. For sensors = 0x05 the set holds the types for data 0
        // and 2, and higher bits are ignored.
        for (byte i = 0; i <= 6; ++i) {
            if (bit(sensors, i)) {
                availableSensors.add(SensorType.fromData(i));
            }

        }
        return availableSensors;
    }

    @NonNull
    @Override
    public Set<GestureType> availableGestures() {
        final int gestures = mData.getInt(9);
        return Util.parseGestureType(gestures);
    }

    @Override
    public int transmissionPeriod() {
        return mData.get(13);
    }

    @Override
    public int maxPayload() {
        return mData.getShort(14);
    }

    @Override
    public int maxActiveSensors() {
        return mData.get(16);
    }

    @NonNull
    @Override
    public DeviceStatus deviceStatus() {
        return new BoseWearableDeviceStatus(mData.getShort(17));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Two instances of this class compare their raw buffers, so bytes that no getter reads
        // still count; any other implementation is compared field by field.
        if (o instanceof BoseWearableDeviceInformation) {
            final BoseWearableDeviceInformation that = (BoseWearableDeviceInformation) o;
            return mData.equals(that.mData);
        } else if (o instanceof WearableDeviceInformation) {
            final WearableDeviceInformation that = (WearableDeviceInformation) o;
            return majorVersion() == that.majorVersion() &&
                    minorVersion() == that.minorVersion() &&
                    Objects.equals(productInfo(), that.productInfo()) &&
                    availableSensors().equals(that.availableSensors()) &&
                    availableGestures().equals(that.availableGestures()) &&
                    transmissionPeriod() == that.transmissionPeriod() &&
                    maxPayload() == that.maxPayload() &&
                    maxActiveSensors() == that.maxActiveSensors() &&
                    Objects.equals(deviceStatus(), that.deviceStatus());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the buffer contents, matching the raw comparison used between two instances of
        // this class.
        return Objects.hash(mData);
    }

    private static boolean bit(final int value, final int bit) {
        return ((value >> bit) & 1) == 1;
    }
}
