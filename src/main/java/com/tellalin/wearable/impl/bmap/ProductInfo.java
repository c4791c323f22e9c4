/*
 * Builds the four-byte BMAP get requests for the ProductInfo block and decodes their replies into
 * listener callbacks. Each request is block, function, operator and a zero payload length. When a
 * reply arrives, Parser.parse has already consumed the block byte, so parse reads the function
 * byte and each function parser reads the operator byte before the length-prefixed payload. A
 * status reply becomes a success result and an error reply becomes a failure built by
 * Parser.parseError; other functions or operators produce no callback.
 */
package com.tellalin.wearable.impl.bmap;

import androidx.annotation.NonNull;

import com.tellalin.blecore.util.Util;
import com.tellalin.wearable.Result;
import com.tellalin.wearable.services.bmap.BmapService;

import java.nio.ByteBuffer;

final class ProductInfo {

    /**
     * Parser.parse compares the first byte of each packet with this value to route the packet
     * here.
     */
    static final byte BLOCK = 0x00;

    private static final byte BMAP_VERSION        = 0x01;
    private static final byte GUID                = 0x0C;
    private static final byte ALL_FUNCTION_BLOCKS = 0x02;

    private ProductInfo() {
        // Prevent initialization
    }

    static byte[] bmapVersion() {
        // The trailing zero is the payload length, so a get request carries no data.
        return new byte[]{BLOCK, BMAP_VERSION, Parser.OP_GET, 0};
    }

    static byte[] guid() {
        return new byte[]{BLOCK, GUID, Parser.OP_GET, 0};
    }

    static byte[] allFunctionBlocks() {
        return new byte[]{BLOCK, ALL_FUNCTION_BLOCKS, Parser.OP_GET, 0};
    }

    /**
     * Parses BMAP <b>ProductInfo</b> messages.
     *
     * @param buffer the {@link ByteBuffer} with a BMAP <b>ProductInfo</b> message.
     * @param listener target {@link BmapService.Listener}.
     */
    static void parse(@NonNull ByteBuffer buffer, @NonNull BmapService.Listener listener) {
        byte function = buffer.get();
        // No case carries a default, so a reply for a function not listed here is dropped without
        // notifying the listener.
        switch (function) {
            case BMAP_VERSION:
                parseBmapVersion(buffer, listener);
                break;
            case GUID:
                parseGuid(buffer, listener);
                break;
            case ALL_FUNCTION_BLOCKS:
                parseAllFunctionBlocks(buffer, listener);
        }
    }

    private static void parseBmapVersion(@NonNull ByteBuffer buffer, @NonNull BmapService.Listener listener) {
        byte operator = buffer.get();
        switch (operator) {
            case Parser.OP_STATUS:
                // The payload is decoded as UTF-8; e.g. the bytes after the operator 03 31 2E 30
                // give length 3 and the text "1.0".
                listener.onBmapVersion(Result.success(Parser.payloadString(buffer)));
                break;
            case Parser.OP_ERROR:
                listener.onBmapVersion(Result.failure(Parser.parseError(buffer)));
        }
    }

    private static void parseGuid(@NonNull ByteBuffer buffer, @NonNull BmapService.Listener listener) {
        byte operator = buffer.get();
        switch (operator) {
            case Parser.OP_STATUS:
                // The raw payload bytes go through Util.bytesToHexString instead of being decoded
                // as text.
                listener.onGuid(Result.success(Util.bytesToHexString(Parser.payload(buffer))));
                break;
            case Parser.OP_ERROR:
                listener.onGuid(Result.failure(Parser.parseError(buffer)));
        }
    }

    private static void parseAllFunctionBlocks(@NonNull ByteBuffer buffer, @NonNull BmapService.Listener listener) {
        byte operator = buffer.get();
        switch (operator) {
            case Parser.OP_STATUS:
                // The payload bytes are handed to BitSetUtil.fromByteArray to build the set
                // reported to the listener.
                listener.onAllFunctionBlocks(Result.success(BitSetUtil.fromByteArray(Parser.payload(buffer))));
                break;
            case Parser.OP_ERROR:
                listener.onAllFunctionBlocks(Result.failure(Parser.parseError(buffer)));
        }
    }
}
