/*
 * Builds BMAP requests for the Settings block (product name, CNC and ANR) and decodes their
 * replies into listener callbacks. Get requests carry a zero payload length, while setters use the
 * set-get operator with a length byte followed by the new value. Replies arrive after Parser.parse
 * has read the block byte; parse reads the function byte, and each function parser reads the
 * operator and length bytes itself because each function has its own payload layout. Unknown
 * functions or operators produce no callback.
 */
package com.tellalin.wearable.impl.bmap;

import androidx.annotation.NonNull;

import com.tellalin.wearable.Result;
import com.tellalin.wearable.services.bmap.AnrMode;
import com.tellalin.wearable.services.bmap.BmapService;
import com.tellalin.wearable.services.bmap.CncValue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

final class Settings {

    static final byte BLOCK = 0x01;

    private static final byte PRODUCT_NAME = 0x02;
    static final byte CNC = 0x05;
    private static final byte ANR = 0x06;

    private Settings() {
        // Prevent initialization
    }

    static byte[] productName() {
        return new byte[]{BLOCK, PRODUCT_NAME, Parser.OP_GET, 0};
    }

    /**
     * The name must encode to at most 255 bytes because its length is sent as one byte, and
     * getBytes uses the platform default charset; e.g. "Ab" becomes 01 02 02 02 41 62.
     */
    static byte[] productName(@NonNull String name) {
        byte[] nameBytes = name.getBytes();
        int size = nameBytes.length;

        // The four header bytes plus the name fill the allocation exactly, so array() returns the
        // whole frame.
        ByteBuffer buffer = ByteBuffer.allocate(size + 4);
        buffer.put(BLOCK)
                .put(PRODUCT_NAME)
                .put(Parser.OP_SET_GET)
                .put((byte)size)
                .put(nameBytes);

        return buffer.array();
    }

    static byte[] cnc() {
        return new byte[]{BLOCK, CNC, Parser.OP_GET, 0};
    }

    /**
     * The level is cast to a byte, so only its low 8 bits are sent, and active is sent as 1 or 0.
     */
    static byte[] cnc(int level, boolean active) {
        return new byte[]{
                BLOCK,
                CNC,
                Parser.OP_SET_GET,
                2,                  /* Number of bytes following for CNC Value */
                (byte) level,       /* AND with 0xFF to read as unsigned */
                active ? (byte)1 : (byte)0
        };
    }

    static byte[] anr() {
        return new byte[]{BLOCK, ANR, Parser.OP_GET, 0};
    }

    /**
     * The single payload byte is whatever anrMode.value() returns.
     */
    static byte[] anr(AnrMode anrMode) {
        return new byte[]{
                BLOCK,
                ANR,
                Parser.OP_SET_GET,
                1,                  /* Number of bytes following for ANR value */
                anrMode.value()
        };
    }

    static void parse(@NonNull ByteBuffer buffer, @NonNull BmapService.Listener listener) {
        byte function = buffer.get();
        switch (function) {
            case CNC:
                parseCnc(buffer, listener);
                break;
            case ANR:
                parseAnr(buffer, listener);
                break;
            case PRODUCT_NAME:
                parseProductName(buffer, listener);
                break;
        }
    }

    private static void parseProductName(@NonNull ByteBuffer buffer, @NonNull BmapService.Listener listener) {
        byte operator = buffer.get();
        switch (operator) {
            case Parser.OP_STATUS:
                int len = 0xFF & buffer.get();
                // The length counts one extra byte before the name, so only len-1 name bytes are
                // read; e.g. a length of 5 yields a 4-byte name.
                buffer.get(); // skip one byte preceding the name
                byte[] nameBytes = new byte[len-1];
                buffer.get(nameBytes);
                listener.onProductName(Result.success(new String(nameBytes, StandardCharsets.UTF_8)));
                break;
            case Parser.OP_ERROR:
                listener.onProductName(Result.failure(Parser.parseError(buffer)));
                break;
        }
    }

    private static void parseCnc(@NonNull ByteBuffer buffer, @NonNull BmapService.Listener listener) {
        byte operator = buffer.get();
        switch (operator) {
            case Parser.OP_STATUS:
                int totalBytes = 0xFF & buffer.get();
                // A status payload shorter than three bytes is reported as a failure, and
                // Parser.parseError reads the bytes that follow as an error length and code.
                if (totalBytes < 3) {
                    listener.onCnc(Result.failure(Parser.parseError(buffer)));
                    return;
                }
                // The level comes before the level count on the wire, but CncValue takes the count
                // first; e.g. payload 03 04 0A 01 gives level 4 of 10, active.
                int level = 0xFF & buffer.get();
                int levelCount = 0xFF & buffer.get();
                // Only the lowest bit of the flag byte decides whether CNC is active.
                boolean active = ((0x01 & buffer.get()) == 1);
                CncValue cncValue = new CncValue(levelCount, level, active);
                listener.onCnc(Result.success(cncValue));
                break;
            case Parser.OP_ERROR:
                listener.onCnc(Result.failure(Parser.parseError(buffer)));
                break;
        }
    }

    private static void parseAnr(@NonNull ByteBuffer buffer, @NonNull BmapService.Listener listener) {
        byte operator = buffer.get();
        switch (operator){
            case Parser.OP_STATUS:
                int totalBytes = 0xFF & buffer.get();
                // A level byte plus at least one more byte is required, and shorter payloads
                // become failures through Parser.parseError.
                if ( totalBytes < 2 ) {
                    listener.onAnr(Result.failure(Parser.parseError(buffer)));
                    return;
                }
                // The level byte stays signed, and the remaining totalBytes-1 bytes go unparsed to
                // AnrInformationImpl; e.g. a length of 3 gives a level and two bytes.
                byte level = buffer.get();
                byte[] regBytes = new byte[totalBytes - 1];
                buffer.get(regBytes);
                AnrInformationImpl anrInformation = new AnrInformationImpl(level, regBytes);
                listener.onAnr(Result.success(anrInformation));
                break;
            case Parser.OP_ERROR:
                listener.onAnr(Result.failure(Parser.parseError(buffer)));
                break;
        }
    }
}
