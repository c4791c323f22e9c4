/*
 * Decodes the 16-bit device status word into flags: bit 0 pairing enabled, bit 1 pairing required,
 * bit 2 paired, bit 3 sensors suspended, and the suspension reason in bits 12 and up. The bonding
 * set, the suspension reason and the text form are all derived from these bit tests on each call.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.BondingState;
import com.tellalin.wearable.services.wearablesensor.DeviceStatus;
import com.tellalin.wearable.services.wearablesensor.SensorsSuspensionReason;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

class BoseWearableDeviceStatus implements DeviceStatus {
    private final short mData;

    BoseWearableDeviceStatus(final short data) {
        mData = data;
    }

    @NonNull
    @Override
    public Set<BondingState> bondingState() {
        // For 0x0005 (bits 0 and 2 set) the set is {ENABLED, PAIRED}.
        final Set<BondingState> state = EnumSet.noneOf(BondingState.class);
        if (pairingRequired()) {
            state.add(BondingState.REQUIRED);
        }
        if (pairingEnabled()) {
            state.add(BondingState.ENABLED);
        }
        if (paired()) {
            state.add(BondingState.PAIRED);
        }
        return state;
    }

    @Override
    public boolean sensorsSuspended() {
        return bit(mData, 3);
    }

    @Nullable
    @Override
    public SensorsSuspensionReason sensorsSuspensionReason() {
        // The reason bits are read only while bit 3 is set; otherwise the result is null.
        if (!sensorsSuspended()) {
            return null;
        }
        // The shift keeps the sign, so 0x1008 gives 1, while a word with bit 15 set yields a
        // negative code.
        final int reasonData = mData >> 12;
        return SensorsSuspensionReason.fromData(reasonData);
    }

    @Override
    public short rawValue() {
        return mData;
    }

    private boolean pairingEnabled() {
        return bit(mData, 0);
    }

    private boolean pairingRequired() {
        return bit(mData, 1);
    }

    private boolean paired() {
        return bit(mData, 2);
    }

    @NonNull
    @Override
    public String toString() {
        // For 0x0005 the result is "|pairing enabled|paired|". A word with none of bits 0–3 set
        // gives an empty string, because the closing bar is added only after something was
        // appended.
        final StringBuilder status = new StringBuilder();
        if (pairingEnabled()) {
            status.append("|pairing enabled");
        }

        if (pairingRequired()) {
            status.append("|pairing required");
        }

        if (paired()) {
            status.append("|paired");
        }

        if (sensorsSuspended()) {
            status.append("|sensors suspended");
            final SensorsSuspensionReason reason = sensorsSuspensionReason();
            if (reason != null) {
                status.append(" (");
                status.append(reason.toString());
                status.append(')');
            }
        }

        if (status.length() > 0) {
            status.append('|');
        }

        return status.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof BoseWearableDeviceStatus) {
            final BoseWearableDeviceStatus that = (BoseWearableDeviceStatus) o;
            return mData == that.mData;
        } else if (o instanceof DeviceStatus) {
            final DeviceStatus that = (DeviceStatus) o;
            return bondingState().equals(that.bondingState()) &&
                    sensorsSuspended() == that.sensorsSuspended();
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mData);
    }

    private static boolean bit(final short value, final int bit) {
        return ((value >> bit) & 1) == 1;
    }
}
