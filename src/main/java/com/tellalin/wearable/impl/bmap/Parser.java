package com.tellalin.wearable.impl.bmap;

import androidx.annotation.NonNull;

import com.tellalin.blecore.DeviceException;
import com.tellalin.wearable.services.bmap.BmapException;
import com.tellalin.wearable.services.bmap.BmapService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Base BMAP message parser.
 *
 * Specific blocks (ProductInfo, Settings, etc) are delegated from here.
 */
final class Parser {

    /**
     * Operator codes, carried in the third byte of every packet after the block and function
     * bytes.
     */
    static final byte OP_SET     = 0x00;
    static final byte OP_GET     = 0x01;
    static final byte OP_SET_GET = 0x02;
    static final byte OP_STATUS  = 0x03;
    static final byte OP_ERROR   = 0x04;
    static final byte OP_START   = 0x05;
    static final byte OP_RESULT  = 0x06;
    static final byte OP_PROCESSING = 0x07;

    private Parser() {
        // Prevent initialization
    }

    /**
     * Reads the {@code payload} from a {@code buffer} starting at its current position.
     *
     * @param buffer target {@link ByteBuffer} to read from.
     * @return the data as a {@code byte[]}.
     */
    @NonNull
    static byte[] payload(@NonNull ByteBuffer buffer) {
        byte[] payload;
        // The length is one unsigned byte, so a payload holds 0 to 255 bytes. A length larger than
        // what remains makes the read throw BufferUnderflowException.
        int length = 0xFF & buffer.get(); // unsigned byte
        if (length == 0) {
            payload = new byte[0];
        } else {
            payload = new byte[length];
            buffer.get(payload);
        }
        return payload;
    }

    @NonNull
    static String payloadString(@NonNull ByteBuffer buffer) {
        return new String(payload(buffer), StandardCharsets.UTF_8);
    }

    /**
     * An error carries a length byte and then a code. With a zero length the code stays 0, and any
     * bytes after the first code byte are left unread.
     */
    static DeviceException parseError(@NonNull ByteBuffer buffer) {
        int code = 0;
        int length = 0xFF & buffer.get(); // unsigned byte
        if (length > 0) {
            code = 0xFF & buffer.get(); // unsigned, so 0xFF stays FBLOCK_SPECIFIC
        }

        return new BmapException(code);
    }

    /**
     * Parses a BMAP packet and notifies its type and its data through a {@link BmapService.Listener}.
     *
     * @param data target {@code byte[]} to parse.
     * @param listener target {@link BmapService.Listener}.
     */
    public static void parse(@NonNull byte[] data, @NonNull BmapService.Listener listener) {
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, data.length);
        // Anything shorter than the four header bytes (block, function, operator, length) is
        // dropped without calling the listener.
        if (buffer.capacity() < 4) return;

        byte functionBlock = buffer.get();
        // An unknown block value produces no callback.
        switch (functionBlock) {
            case ProductInfo.BLOCK:
                ProductInfo.parse(buffer, listener);
                break;
            case Settings.BLOCK:
                Settings.parse(buffer, listener);
                break;
            case Status.BLOCK:
                Status.parse(buffer, listener);
                break;
            case Authentication.BLOCK:
                Authentication.parse(buffer, listener);
                break;
        }
    }
}
