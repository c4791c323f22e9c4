/*
 * Builds and parses messages for the by-function call of notification block 0x09, which carries an
 * UpdateMode byte and a target block ID. A reply is accepted only if it carries the same block and
 * function, and it then resolves the caller's TaskCompletionSource.
 */
package com.tellalin.wearable.impl.bmap;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.ByteBuffer;

/**
 * BMAP notification function block constructors and parsers.
 */
final class Notification {
    // Function block ID
    static final byte BLOCK = 0x09;
    // Functions
    private static final byte BY_FUNCTION = 0x03;

    private Notification() {
    }

    static byte[] byFunction(@NonNull UpdateMode mode, byte block, @NonNull byte[] payload) {
        // Two extra bytes cover the mode and the target block, so a 2-byte payload gives len 4 and
        // an 8-byte message.
        final int len = payload.length + 2;
        final ByteBuffer buffer = ByteBuffer.allocate(4 + len);
        buffer.put(BLOCK).put(BY_FUNCTION).put(Parser.OP_SET_GET).put((byte) len)
              .put(mode.value())
              .put(block)
              .put(payload);
        return buffer.array();
    }

    static boolean parseByFunction(@NonNull ByteBuffer buf, @NonNull TaskCompletionSource<Void> source) {
        // Reads from the buffer's current position, which must be the start of the header; a
        // mismatch returns false and leaves source alone.
        if (buf.get() != BLOCK) {
            return false;
        }

        if (buf.get() != BY_FUNCTION) {
            return false;
        }

        final byte operator = buf.get();

        switch (operator) {
            case Parser.OP_STATUS:
                final int payloadLength = buf.get() & 0xFF;
                // A status needs at least one payload byte and the whole payload present;
                // otherwise this returns false, so the caller does not treat the message as
                // handled.
                if (payloadLength < 1 || buf.remaining() < payloadLength) {
                    return false;
                }
                buf.get();  // First byte of payload
                buf.get(new byte[payloadLength - 1]);   // Remaining bytes of payload

                // The payload is read only to consume it; any well-formed status reply counts as
                // success.
                source.trySetResult(null);
                return true;
            case Parser.OP_ERROR:
                source.trySetException(Parser.parseError(buf));
                // Returns true even when trySetException is a no-op because the task has already
                // finished.
                return true;
            default:
                return false;
        }
    }

    enum UpdateMode {
        OVERWRITE((byte) 0x00),
        ENABLE((byte) 0x01),
        DISABLE((byte) 0x02);

        private final byte mValue;

        UpdateMode(byte value) {
            mValue = value;
        }

        byte value() {
            return mValue;
        }
    }

}
