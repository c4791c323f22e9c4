package com.tellalin.wearable.impl.bmap;

import java.util.BitSet;

/**
 * Utilities for converting between various primitives and {@link BitSet}.
 */
class BitSetUtil {

    /**
     * Convert a 32 bit integer to {@link BitSet}.
     *
     * @param value 32-bit value.
     * @return      BitSet.
     */
    public static BitSet fromInt(int value) {
        BitSet bits = new BitSet();
        int index = 0;
        // Uses the unsigned shift so a negative value still ends after 32 steps instead of looping
        // forever.
        while (value != 0) {
            // For a negative value the remainder can be -1, which still counts as a set bit.
            if (value % 2 != 0) {
                bits.set(index);
            }
            ++index;
            value = value >>> 1;
        }
        return bits;
    }

    /**
     * Convert a bit set to 32-bit integer.
     *
     * @param bits  BitSet.
     * @return      32-bit integer.
     */
    public static int toInt(BitSet bits) {
        int value = 0;
        for (int i = 0; i < bits.length(); ++i) {
            // Bits at index 32 and above wrap in the shift and corrupt the result; only indices
            // below 32 map cleanly.
            value += bits.get(i) ? (1 << i) : 0;
        }
        return value;
    }

    /**
     * Convert a 64-bit integer to {@link BitSet}.
     *
     * @param value 64-bit value.
     * @return      BitSet.
     */
    public static BitSet fromLong(long value) {
        BitSet bits = new BitSet();
        int index = 0;
        while (value != 0L) {
            if (value % 2L != 0L) {
                bits.set(index);
            }
            ++index;
            value = value >>> 1;
        }
        return bits;
    }

    /**
     * Convert a bit set to 64 bit integer.
     *
     * @param bits  BitSet.
     * @return      64 bit integer.
     */
    public static long toLong(BitSet bits) {
        long value = 0L;
        for (int i = 0; i < bits.length(); ++i) {
            value += bits.get(i) ? (1L << i) : 0L;
        }
        return value;
    }

    /**
     * Parse BMAP bit array field to {@link BitSet}.
     * BMAP bit arrays are least significant bit first,
     * but the array itself is big-endian.
     *
     * @param array Byte array.
     * @return      BitSet representation of the array.
     */
    public static BitSet fromByteArray(byte[] array) {
        BitSet bits = new BitSet();

        for (int i = 0; i < array.length * 8; ++i) {
            // Bit 0 is the lowest bit of the last byte; for {0x01, 0x02} bits 1 and 8 are set.
            if ((array[array.length - (i / 8) - 1] & (1 << (i % 8))) > 0) {
                bits.set(i);
            }
        }
        return bits;
    }

    /**
     * Convert a bit set to byte array.
     *
     * @param bits  BitSet.
     * @return      byte array.
     */
    public static byte[] toByteArray(BitSet bits) {
        // Rounds up to whole bytes, so 9 bits give 2 bytes and an empty set gives an empty array.
        byte[] bytes = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); ++i) {
            if (bits.get(i)) {
                int index = bytes.length - (i / 8) - 1;
                bytes[index] = (byte) (bytes[index] | 1 << (i % 8));
            }
        }
        return bytes;
    }
}
