/*
 * Builds the BMAP battery-level get request for the Status block and turns its reply into a
 * listener callback. After Parser.parse has consumed the block byte, parse reads the function byte
 * and parseBatteryLevel reads the operator and the payload; other functions or operators are
 * ignored.
 */
package com.tellalin.wearable.impl.bmap;

import androidx.annotation.NonNull;

import com.tellalin.wearable.Result;
import com.tellalin.wearable.services.bmap.BmapException;
import com.tellalin.wearable.services.bmap.BmapService;

import java.nio.ByteBuffer;

final class Status {

    static final byte BLOCK          = 0x02;

    private static final byte BATTERY_LEVEL = 0x02;

    private Status() {
        // Prevent initialization
    }

    static byte[] batteryLevel() {
        return new byte[]{BLOCK, BATTERY_LEVEL, Parser.OP_GET, 0};
    }

    static void parse(@NonNull ByteBuffer buffer, @NonNull BmapService.Listener listener) {
        byte function = buffer.get();
        switch (function) {
            case BATTERY_LEVEL:
                parseBatteryLevel(buffer, listener);
                break;
        }
    }

    private static void parseBatteryLevel(@NonNull ByteBuffer buffer, @NonNull BmapService.Listener listener) {
        byte operator = buffer.get();
        switch (operator) {
            case Parser.OP_STATUS:
                int len = 0xFF & buffer.get();
                // An empty status payload has no level byte, so it is reported as an
                // invalid-length failure instead of being read.
                if (len == 0) {
                    listener.onBatteryLevel(Result.failure(BmapException.invalidLength()));
                    return;
                }
                // The first payload byte is read unsigned, giving 0 to 255, and any further bytes
                // are ignored; e.g. a length of 1 followed by 0x55 reports 85.
                int level = 0xFF & buffer.get();
                listener.onBatteryLevel(Result.success(level));
                break;
            case Parser.OP_ERROR:
                listener.onBatteryLevel(Result.failure(Parser.parseError(buffer)));
                break;
        }
    }
}
