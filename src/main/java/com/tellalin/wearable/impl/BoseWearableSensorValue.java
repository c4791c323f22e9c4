/*
 * Wraps one sensor sample inside a shared ByteBuffer and reads its fields at mOffset when asked,
 * instead of copying them out. fromData walks a byte array by calling oneFromData repeatedly. Each
 * call reads the type byte at the buffer's position, gets the payload length and scale function
 * from SensorMetadata, creates a view for known types and moves the position past the sample.
 * Accessors skip a 3-byte header (type, then a 16-bit timestamp) and scale the 16-bit fields after
 * it through the ScaleFunction. They return null or false when the sample's type carries no such
 * field. Multi-byte reads follow the buffer's byte order, which ByteBuffer.wrap in fromData sets
 * to big-endian.
 */
package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.Logger;
import com.tellalin.wearable.sensordata.Quaternion;
import com.tellalin.wearable.sensordata.QuaternionAccuracy;
import com.tellalin.wearable.sensordata.SensorValue;
import com.tellalin.wearable.sensordata.Vector;
import com.tellalin.wearable.sensordata.VectorAccuracy;
import com.tellalin.wearable.services.wearablesensor.SensorType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The switch logic in the SensorValue getters and check methods must match the sensor types
 * accepted by {@link #oneFromData(ByteBuffer, SensorMetadata)}
 */
class BoseWearableSensorValue implements SensorValue
{
    // Layout:
    // 1 byte: sensor type
    // 2 bytes: timestamp
    private static final int HEADER_LENGTH = 1 + 2;
    /**
     * Message for the IllegalArgumentException thrown by the array-filling accessors when dest
     * cannot hold every value from offset on.
     */
    private static final String BUFFER_TOO_SHORT = "Destination buffer is too small";

    // Underlying buffer of data
    @NonNull
    private final ByteBuffer mData;

    // Where within mData the sensor sample starts
    private final int mOffset;

    // Function to convert from a raw 16-bit value to double
    private final ScaleFunction mScaleFun;

    /**
     * Holds a reference to data rather than a copy, so the sample reads whatever bytes the buffer
     * holds later. All reads use absolute indexes, so the position changes made by oneFromData do
     * not affect it.
     */
    BoseWearableSensorValue(@NonNull ByteBuffer data, int offset, @NonNull ScaleFunction scaleFun)
    {
        mData = data;
        mOffset = offset;
        mScaleFun = scaleFun;
    }

    // region SensorValue impl
    @NonNull
    @Override
    public SensorType sensorType()
    {
        // Absolute get: reads the type byte at the sample start without moving the buffer
        // position.
        return SensorType.fromData(mData.get(mOffset));
    }

    @Override
    public int timestamp()
    {
        int off = mOffset + 1;
        // Masking with 0xFFFF reads the timestamp as unsigned, so bytes 0xFF 0xFF give 65535
        // rather than -1.
        return mData.getShort(off) & 0xFFFF;
    }

    @Override
    @Nullable
    public Vector vector()
    {
        // The payload starts after the 3-byte header, and the three axes are consecutive 16-bit
        // values at off, off + 2 and off + 4.
        int off = mOffset + HEADER_LENGTH;
        switch (sensorType())
        {
            case ACCELEROMETER:
            case GYROSCOPE:
            case ORIENTATION:
            case MAGNETOMETER:
            case UNCALIBRATED_MAGNETOMETER:
                return new Vector(mScaleFun.scale(mData.getShort(off)),
                                  mScaleFun.scale(mData.getShort(off + 2)),
                                  mScaleFun.scale(mData.getShort(off + 4)));
            default:
                return null;
        }
    }

    @Override
    public boolean vector(@NonNull float[] dest, int offset)
    {
        int off = mOffset + HEADER_LENGTH;
        switch (sensorType())
        {
            case ACCELEROMETER:
            case GYROSCOPE:
            case ORIENTATION:
            case MAGNETOMETER:
            case UNCALIBRATED_MAGNETOMETER:
                // The three writes use dest[offset] through dest[offset + 2], so offset + 2 must
                // be a valid index; for example, a dest of length 3 accepts only offset 0, and
                // offset 1 throws.
                if (offset + 2 >= dest.length)
                {
                    throw new IllegalArgumentException(BUFFER_TOO_SHORT);
                }
                dest[offset++] = (float)mScaleFun.scale(mData.getShort(off));
                dest[offset++] = (float)mScaleFun.scale(mData.getShort(off + 2));
                dest[offset] = (float)mScaleFun.scale(mData.getShort(off + 4));
                return true;
            default:
                return false;
        }
    }

    @Override
    @Nullable
    public VectorAccuracy vectorAccuracy()
    {
        // The accuracy byte follows the three 16-bit axes, at byte 3 + 6 = 9 of the sample.
        // UNCALIBRATED_MAGNETOMETER is left out because bias() reads its bytes at this same
        // offset.
        int off = mOffset + HEADER_LENGTH + 3 * Short.BYTES;
        switch (sensorType())
        {
            case ACCELEROMETER:
            case GYROSCOPE:
            case ORIENTATION:
            case MAGNETOMETER:
                return VectorAccuracy.fromData(mData.get(off));
            default:
                return null;
        }
    }

    @Override
    @Nullable
    public Quaternion quaternion()
    {
        int off = mOffset + HEADER_LENGTH;
        switch (sensorType())
        {
            case ROTATION_VECTOR:
            case GAME_ROTATION_VECTOR:
                // The four 16-bit components are read in buffer order at off, off + 2, off + 4 and
                // off + 6.
                return new Quaternion(mScaleFun.scale(mData.getShort(off)),
                                      mScaleFun.scale(mData.getShort(off + 2)),
                                      mScaleFun.scale(mData.getShort(off + 4)),
                                      mScaleFun.scale(mData.getShort(off + 6)));
            default:
                return null;
        }
    }

    @Override
    public boolean quaternion(@NonNull float[] dest, int offset)
    {
        int off = mOffset + HEADER_LENGTH;
        switch (sensorType())
        {
            case ROTATION_VECTOR:
            case GAME_ROTATION_VECTOR:
                // The four writes need dest[offset + 3]; for example, a dest of length 4 accepts
                // only offset 0.
                if (offset + 3 >= dest.length)
                {
                    throw new IllegalArgumentException(BUFFER_TOO_SHORT);
                }
                dest[offset++] = (float)mScaleFun.scale(mData.getShort(off));
                dest[offset++] = (float)mScaleFun.scale(mData.getShort(off + 2));
                dest[offset++] = (float)mScaleFun.scale(mData.getShort(off + 4));
                dest[offset] = (float)mScaleFun.scale(mData.getShort(off + 6));
                return true;
            default:
                return false;
        }
    }

    @Override
    @Nullable
    public QuaternionAccuracy quaternionAccuracy()
    {
        // The accuracy follows the four quaternion components, at byte 3 + 8 = 11 of the sample.
        // Only ROTATION_VECTOR carries it, so GAME_ROTATION_VECTOR returns null.
        int off = mOffset + HEADER_LENGTH + 4 * Short.BYTES;
        switch (sensorType())
        {
            case ROTATION_VECTOR:
                return new QuaternionAccuracy(mScaleFun.scale(mData.getShort(off)));
            default:
                return null;
        }
    }

    @Override
    public boolean quaternionAccuracy(@NonNull float[] dest, int offset)
    {
        int off = mOffset + HEADER_LENGTH + 4 * Short.BYTES;
        switch (sensorType())
        {
            case ROTATION_VECTOR:
                // Only one value is written, so offset only needs to be an index inside dest.
                if (offset >= dest.length)
                {
                    throw new IllegalArgumentException(BUFFER_TOO_SHORT);
                }
                dest[offset] = (float)mScaleFun.scale(mData.getShort(off));
                return true;
            default:
                return false;
        }
    }

    @Override
    @Nullable
    public Vector bias()
    {
        // The bias triplet follows the three uncalibrated axes, starting at byte 9 of the sample.
        int off = mOffset + HEADER_LENGTH + 3 * Short.BYTES;
        switch (sensorType())
        {
            case UNCALIBRATED_MAGNETOMETER:
                return new Vector(mScaleFun.scale(mData.getShort(off)),
                                  mScaleFun.scale(mData.getShort(off + 2)),
                                  mScaleFun.scale(mData.getShort(off + 4)));
            default:
                return null;
        }
    }

    @Override
    public boolean bias(@NonNull float[] dest, int offset)
    {
        int off = mOffset + HEADER_LENGTH + 3 * Short.BYTES;
        switch (sensorType())
        {
            case UNCALIBRATED_MAGNETOMETER:
                if (offset + 2 >= dest.length)
                {
                    throw new IllegalArgumentException(BUFFER_TOO_SHORT);
                }
                dest[offset++] = (float)mScaleFun.scale(mData.getShort(off));
                dest[offset++] = (float)mScaleFun.scale(mData.getShort(off + 2));
                dest[offset] = (float)mScaleFun.scale(mData.getShort(off + 4));
                return true;
            default:
                return false;
        }
    }
    // endregion

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // The same sample of the same buffer is equal at once. Other samples, from this buffer,
        // another one or another SensorValue implementation, are compared through the accessors,
        // so equal content counts as equal.
        if (o instanceof BoseWearableSensorValue)
        {
            BoseWearableSensorValue that = (BoseWearableSensorValue)o;
            if (mData == that.mData && mOffset == that.mOffset)
            {
                return true;
            }
        }
        if (o instanceof SensorValue)
        {
            SensorValue that = (SensorValue)o;
            // Fields that a type does not carry come back null from both sides, and Objects.equals
            // treats two nulls as equal, so only the fields present decide the result.
            return sensorType().equals(that.sensorType()) &&
                   timestamp() == that.timestamp() &&
                   Objects.equals(vector(), that.vector()) &&
                   Objects.equals(vectorAccuracy(), that.vectorAccuracy()) &&
                   Objects.equals(quaternion(), that.quaternion()) &&
                   Objects.equals(quaternionAccuracy(), that.quaternionAccuracy()) &&
                   Objects.equals(bias(), that.bias());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes only the type and timestamp, which equals also compares, so equal values get
        // equal hashes; samples that differ only in payload share a hash.
        return Objects.hash(sensorType(), timestamp());
    }

    @NonNull
    @Override
    public String toString()
    {
        // Each present field is appended with a ", " separator after the first one, and fields
        // that are null for this type are skipped.
        StringBuilder sb = new StringBuilder();
        boolean needsSep = false;
        needsSep = appendDebugString(sb, needsSep, "vector", vector());
        needsSep = appendDebugString(sb, needsSep, "vectorAccuracy", vectorAccuracy());
        needsSep = appendDebugString(sb, needsSep, "quaternion", quaternion());
        needsSep = appendDebugString(sb, needsSep, "quaternionAccuracy", quaternionAccuracy());
        appendDebugString(sb, needsSep, "bias", bias());

        return "SensorValue: (sensor=" + sensorType() +
               ") timestamp=" + timestamp() +
               " sample=" + sb.toString() + ")";
    }

    /**
     * Returns whether the next field needs a separator: unchanged when obj is null, true once
     * anything has been appended. For ACCELEROMETER this yields "vector=..., vectorAccuracy=...".
     */
    private static boolean appendDebugString(@NonNull StringBuilder sb,
                                             boolean needsSep,
                                             @NonNull String label,
                                             @Nullable Object obj)
    {
        if (obj == null)
        {
            return needsSep;
        }
        if (needsSep)
        {
            sb.append(", ");
        }
        sb.append(label);
        sb.append('=');
        sb.append(obj.toString());
        return true;
    }

    /**
     * Static creator.
     *
     * @return The sensor value parsed at the current position of the given input, or null if
     *         the sample is invalid or of an unknown type.
     */
    @Nullable
    static SensorValue oneFromData(@NonNull ByteBuffer data, @NonNull SensorMetadata metadata)
    {
        // Absolute reads at the current position leave the position alone until the sample's full
        // length is known.
        final int offset = data.position();
        final byte type = data.get(offset);
        final int len = metadata.sampleLength(type);
        if (len < 0)
        {
            Logger.e(Logger.Topic.SERVICE, "SensorData: Invalid sample type " + type);
            // Without a length the start of the next sample cannot be found, so the rest of the
            // buffer is skipped; this also ends the loop in fromData.
            data.position(data.limit());
            return null;
        }

        // Payload length plus the 3-byte header; for example, a 7-byte payload needs 10 bytes
        // remaining.
        final int completeLength = len + HEADER_LENGTH;
        if (completeLength > data.remaining())
        {
            Logger.e(Logger.Topic.SERVICE, "SensorData: Insufficient sample length: " +
                                           "need " + (completeLength) + " bytes, " +
                                           "got " + data.remaining() + " bytes");
            // A truncated sample is dropped together with everything after it, by jumping to the
            // limit.
            data.position(data.limit());
            return null;
        }

        SensorValue sv = null;
        final SensorType sensorType = SensorType.fromData(type);

        if (sensorType != SensorType.UNKNOWN)
        {
            ScaleFunction scaleFun = metadata.scaleFunction(SensorType.fromData(type));
            // If other sensor types are added they must be added to the switch statement in the
            // accessors above.
            sv = new BoseWearableSensorValue(data, offset, scaleFun);
        }
        else
        {
            Logger.d(Logger.Topic.SERVICE, "SensorData: Ignoring unknown sensor value");
        }

        // Moves past the whole sample whether or not a value was created. An UNKNOWN type with a
        // valid length is skipped this way, so later samples are still parsed.
        data.position(offset + completeLength);
        return sv;
    }

    static List<SensorValue> fromData(@NonNull byte[] v, @NonNull SensorMetadata metadata)
    {
        final ByteBuffer byteBuffer = ByteBuffer.wrap(v);
        final List<SensorValue> result = new ArrayList<>();

        // The loop ends because each oneFromData call either moves forward by at least the 3-byte
        // header or jumps to the limit.
        while (byteBuffer.hasRemaining())
        {
            SensorValue sv = oneFromData(byteBuffer, metadata);
            // Invalid and unknown samples yield null and are left out, so the list can be shorter
            // than the number of samples; an empty array gives an empty list.
            if (sv != null)
            {
                result.add(sv);
            }
        }

        return result;
    }
}
