package com.tellalin.wearable.impl;

import androidx.annotation.NonNull;

import com.tellalin.wearable.focus.FocusIdentifier;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.UUID;

class FocusIdentifierImpl implements FocusIdentifier
{
    private final static int DATA_SIZE = Integer.BYTES;
    /**
     * This is created once per class load, so every identifier from forCurrentInstance in this
     * process is equal.
     */
    private final static UUID INSTANCE_ID = UUID.randomUUID();
    @NonNull
    private final ByteBuffer mData;

    FocusIdentifierImpl(@NonNull ByteBuffer data)
    {
        // The buffer is kept, not copied. Equality and hashing use its remaining bytes, so its
        // position must not move afterwards.
        if (data.remaining() < DATA_SIZE)
        {
            throw new IllegalArgumentException();
        }
        mData = data;
    }

    FocusIdentifierImpl(@NonNull byte[] value)
    {
        if (value.length < DATA_SIZE)
        {
            throw new IllegalArgumentException();
        }
        // Only the first four bytes are copied, and any extra bytes are ignored.
        mData = ByteBuffer.allocate(DATA_SIZE);
        mData.put(value, 0, DATA_SIZE);
        // The ByteBuffer is not read until we are done setting data, shift position to beginning
        ((Buffer) mData).rewind();
    }

    /**
     * @return The bytes backing this identifier.
     */
    byte[] data()
    {
        return mData.array();
    }

    // region Object Overrides
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        FocusIdentifierImpl that = (FocusIdentifierImpl) o;
        // ByteBuffer.equals compares the remaining bytes. This is why the byte[] constructor
        // rewinds: a position left at 4 would make every identifier equal.
        return mData.equals(that.mData);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mData);
    }

    @NonNull
    @Override
    public String toString()
    {
        return "FocusIdentifier " + com.tellalin.blecore.util.Util.bytesToHexString(mData.array());
    }
    // endregion

    /**
     * @return A new FocusIdentifierImpl tracking this instance's creation
     */
    static FocusIdentifierImpl forCurrentInstance()
    {
        // The int cast keeps the low 32 bits of the most significant half.
        final ByteBuffer data = ByteBuffer.allocate(DATA_SIZE);
        // We use MSB as an arbitrary 4 byte identifier in which a UUID is just a grouping of
        // binary digits
        data.putInt(0, (int) INSTANCE_ID.getMostSignificantBits());
        return new FocusIdentifierImpl(data);
    }
}
