/*
 * Decodes a sensor-information value made of packed 12-byte entries, one entry per sensor. Each
 * entry holds a type byte, the scaled and raw value ranges as 16-bit values, a 16-bit
 * sample-period field and a sample-length byte. ByteBuffer reads these in its default big-endian
 * order. The constructor builds a linear scale function for each complete entry and then limits
 * the buffer to the complete entries, so every later scan ignores trailing bytes. Queries walk the
 * buffer in 12-byte steps and use the first entry whose type byte matches.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.Logger;
import com.tellalin.wearable.services.wearablesensor.SamplePeriod;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;
import com.tellalin.wearable.services.wearablesensor.SensorType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class BoseWearableSensorInformation implements SensorInformation, SensorMetadata {
    /**
     * Entry layout by offset: +0 type, +1/+3 scaled start/end, +5/+7 raw start/end, +9 sample
     * periods, +11 sample length.
     */
    private static final int ENTRY_SIZE = 12;

    @NonNull
    private final ByteBuffer mData;
    @NonNull
    private final Map<SensorType, ScaleFunction> mScaleFunctions;

    BoseWearableSensorInformation(@NonNull byte[] entries) {
        mData = ByteBuffer.wrap(entries);
        // The limit still equals the array length here, because wrap sets it to the capacity; this
        // only sizes the map.
        mScaleFunctions = new HashMap<>(entryCount());

        int pos = 0;
        // Only complete entries are read. For example, 26 bytes give entries at 0 and 12, pos
        // stops at 24, and the 2 extra bytes are logged.
        for (; pos + ENTRY_SIZE <= entries.length; pos += ENTRY_SIZE) {
            ScaleFuncImpl func = new ScaleFuncImpl(
                    rawValueStart(pos),
                    rawValueEnd(pos),
                    scaledValueStart(pos),
                    scaledValueEnd(pos));
            // If a type appears twice, the later entry's function replaces the earlier one, while
            // the offset-based queries use the first. UNKNOWN types are stored as well.
            mScaleFunctions.put(sensorType(pos), func);
        }
        // The buffer limit is then set to pos, so length(), entryCount() and every scan skip the
        // leftover bytes.
        if (pos != entries.length) {
            Logger.e(Logger.Topic.SERVICE, "Incomplete sensor information data, got extra " + (entries.length - pos) + " bytes");
        }
        ((Buffer) mData).limit(pos);
    }

    @NonNull
    @Override
    public List<SensorType> availableSensors() {
        List<SensorType> sensors = new ArrayList<>(entryCount());
        for (int pos = 0; pos < length(); pos += ENTRY_SIZE) {
            SensorType sensorType = sensorType(pos);
            // Entries whose type byte maps to UNKNOWN are logged and dropped, so the list can be
            // shorter than entryCount().
            if (!SensorType.UNKNOWN.equals(sensorType)) {
                sensors.add(sensorType(pos));
            } else {
                Logger.e(Logger.Topic.SERVICE, "Ignoring unknown sensor type");
            }
        }
        return sensors;
    }

    @Nullable
    @Override
    public Range<Short> scaledValueRange(@NonNull SensorType sensorType) {
        int pos = sensorTypeOffset(sensorType);
        if (pos >= 0) {
            // If Range rejects the pair with IllegalArgumentException, the error is logged and
            // null is returned, the same result as a sensor with no entry.
            try {
                return new Range<>(scaledValueStart(pos), scaledValueEnd(pos));
            } catch (IllegalArgumentException e) {
                Logger.e(Logger.Topic.SERVICE, "Invalid scaled value range: " + e.getMessage());
            }
        }
        return null;
    }

    @Nullable
    @Override
    public Range<Short> rawValueRange(@NonNull SensorType sensorType) {
        int pos = sensorTypeOffset(sensorType);
        if (pos >= 0) {
            try {
                return new Range<>(rawValueStart(pos), rawValueEnd(pos));
            } catch (IllegalArgumentException e) {
                Logger.e(Logger.Topic.SERVICE, "Invalid raw value range: " + e.getMessage());
            }
        }
        return null;
    }

    @NonNull
    @Override
    public Set<SamplePeriod> availableSamplePeriods(@NonNull SensorType sensorType) {
        int pos = sensorTypeOffset(sensorType);
        // A sensor with no entry gets an empty set rather than null.
        return pos >= 0 ? samplePeriod(pos) : Collections.emptySet();
    }

    @NonNull
    @Override
    public List<SamplePeriod> availableSamplePeriods() {
        // Starts from every period and intersects it with each entry's set, leaving the periods
        // that all sensors support. With no entries, the full set is returned.
        Set<SamplePeriod> periods = SamplePeriod.all();
        for (int pos = 0; pos < length(); pos += ENTRY_SIZE) {
            periods.retainAll(samplePeriod(pos));
        }
        List<SamplePeriod> ret = new ArrayList<>(periods);
        // Sorts the result in ascending order of milliseconds.
        Collections.sort(ret, new Comparator<SamplePeriod>() {
            @Override
            public int compare(SamplePeriod s1, SamplePeriod s2) {
                if (s1.milliseconds() > s2.milliseconds()) {
                    return 1;
                }
                return s1.milliseconds() < s2.milliseconds() ? -1 : 0;
            }
        });
        return ret;
    }

    @Override
    public byte sampleLength(@NonNull SensorType sensorType) {
        return sampleLength(sensorType.value());
    }

    @Override
    public byte sampleLength(byte sensorType) {
        int pos = sensorTypeOffset(sensorType);
        // Returns -1 when no entry carries this type byte.
        return pos >= 0 ? sampleLength(pos) : -1;
    }

    @Override
    public ScaleFunction scaleFunction(@NonNull SensorType sensorType) {
        ScaleFunction ret = mScaleFunctions.get(sensorType);
        if (ret == null) {
            Logger.e(Logger.Topic.SERVICE, "Could not find sensor information for " + sensorType +
                    "; will use unscaled values as a result");
            // A sensor missing from the map falls back to an identity function instead of null.
            ret = new IdentityScaleFunction();
        }
        return ret;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof BoseWearableSensorInformation) {
            BoseWearableSensorInformation that = (BoseWearableSensorInformation) obj;
            // Two instances are equal when their buffers hold the same bytes up to the limit, so
            // trailing incomplete bytes do not count.
            return this.mData.equals(that.mData);
        } else if (obj instanceof SensorInformation) {
            SensorInformation that = (SensorInformation) obj;
            return this.availableSensors().equals(that.availableSensors()) &&
                    this.availableSamplePeriods().equals(that.availableSamplePeriods());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mData);
    }

    private int length() {
        return mData.limit();
    }

    private int entryCount() {
        return length() / ENTRY_SIZE;
    }

    private int sensorTypeOffset(@NonNull SensorType sensorType) {
        return sensorTypeOffset(sensorType.value());
    }

    /**
     * Compares raw type bytes, so this also finds types that map to UNKNOWN. The scan stops at the
     * first match.
     */
    private int sensorTypeOffset(byte sensorType) {
        for (int pos = 0; pos < length(); pos += ENTRY_SIZE) {
            byte sensorInfo = mData.get(pos);
            if (sensorType == sensorInfo) {
                return pos;
            }
        }
        return -1;
    }

    private SensorType sensorType(int pos) {
        return SensorType.fromData(mData.get(pos));
    }

    private short scaledValueStart(int pos) {
        return mData.getShort(pos + 1);
    }

    private short scaledValueEnd(int pos) {
        return mData.getShort(pos + 3);
    }

    private short rawValueStart(int pos) {
        return mData.getShort(pos + 5);
    }

    private short rawValueEnd(int pos) {
        return mData.getShort(pos + 7);
    }

    private Set<SamplePeriod> samplePeriod(int pos) {
        return Util.parseSamplePeriod(mData.getShort(pos + 9));
    }

    private byte sampleLength(int pos) {
        return mData.get(pos + 11);
    }

    private static class ScaleFuncImpl implements ScaleFunction {
        private final short mRawStart;
        private final short mRawEnd;
        private final short mScaledStart;
        private final short mScaledEnd;
        private final double mScaleFactor;

        ScaleFuncImpl(short rawStart, short rawEnd, short scaledStart, short scaledEnd) {
            mRawStart = rawStart;
            mRawEnd = rawEnd;
            mScaledStart = scaledStart;
            mScaledEnd = scaledEnd;
            // The differences are computed in int, so the shorts cannot overflow. For example, raw
            // 0..1000 and scaled 0..100 give a factor of 0.1. Equal raw bounds make this a double
            // division by zero, which gives an infinite or NaN factor.
            mScaleFactor = (double) (mScaledEnd - mScaledStart) / (double) (mRawEnd - mRawStart);
        }

        @Override
        public double scale(short value) {
            // Maps the value linearly. With the example above, scale(500) = (500 - 0) * 0.1 + 0 =
            // 50.0.
            return (value - mRawStart) * mScaleFactor + mScaledStart;

        }
    }
}
