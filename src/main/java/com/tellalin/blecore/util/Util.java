package com.tellalin.blecore.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.UUID;

/**
 * Bluetooth UUID and hex helpers.
 */
public final class Util {

    private Util() {
        // inhibit instantiation
    }

    /**
     * Expands a 16-bit id such as "2902" onto the Bluetooth base UUID.
     */
    @NonNull
    public static UUID btUuid(@NonNull String shortId) {
        // For example, "2902" becomes 00002902-0000-1000-8000-00805f9b34fb. The US locale keeps
        // the lowercasing the same under every default locale.
        return UUID.fromString("0000" + shortId.toLowerCase(Locale.US) + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Two lowercase hex digits a byte; "null" for a null array.
     */
    @NonNull
    public static String bytesToHexString(@Nullable byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask prints a negative byte as its unsigned value, so -1 becomes "ff".
            builder.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
