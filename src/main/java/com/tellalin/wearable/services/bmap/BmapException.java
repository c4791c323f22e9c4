/*
 * Builds device exceptions from numeric BMap error codes, turning each code into a fixed message
 * through codeToMessage; the static factories cover the first five codes. The protected
 * constructor lets a subclass give its own message for any code, while the public int constructor
 * accepts only the codes listed here.
 */
package com.tellalin.wearable.services.bmap;

import androidx.annotation.Nullable;

import com.tellalin.blecore.DeviceException;

/**
 * {@link com.tellalin.blecore.DeviceException} class to specifically manage BMap exceptions produced in
 * response to BmapService queries or commands.
 *
 * <p>This class creates custom exception{@link com.tellalin.blecore.DeviceException} objects
 * containing entries for errors reported by the Wearable Device.
 */
public class BmapException extends DeviceException {
    /**
     * Error codes as reported by the device; 0x0D, 0x0E and 0x12 to 0xFE have no constant.
     */
    public static final int INVALID_LENGTH = 0x01;
    public static final int INVALID_CHECKSUM = 0x02;
    public static final int FBLOCK_NOT_SUPPORTED = 0x03;
    public static final int FUNCTION_NOT_SUPPORTED = 0x04;
    public static final int OPERATOR_NOT_SUPPORTED = 0x05;
    public static final int INVALID_DATA = 0x06;
    public static final int DATA_UNAVAILABLE = 0x07;
    public static final int RUNTIME = 0x08;
    public static final int TIMEOUT = 0x09;
    public static final int INVALID_STATE = 0x0A;
    public static final int DEVICE_NOT_FOUND = 0x0B;
    public static final int BUSY = 0x0C;
    public static final int OTA_UPDATE = 0x0F;
    public static final int OTA_LOW_BATTERY = 0x10;
    public static final int OTA_NO_CHARGER = 0x11;
    public static final int FBLOCK_SPECIFIC = 0xFF;

    /**
     * Skips codeToMessage, so any code is accepted together with the caller's message, which may
     * be null.
     */
    protected BmapException(@Nullable String message, int code) {
        super(message, code);
    }

    /**
     * Throws IllegalStateException, not a BmapException, for a code without a constant, e.g. new
     * BmapException(0x0D), because the message argument is computed before the superclass
     * constructor runs.
     */
    public BmapException(int code) {
        super(codeToMessage(code), code);
    }

    /**
     * Each factory returns a new instance, so callers never share one exception object.
     */
    public static BmapException invalidLength() {
        return new BmapException(INVALID_LENGTH);
    }

    public static BmapException invalidChecksum() {
        return new BmapException(INVALID_CHECKSUM);
    }

    public static BmapException fblockNotSupported() {
        return new BmapException(FBLOCK_NOT_SUPPORTED);
    }

    public static BmapException functionNotSupported() {
        return new BmapException(FUNCTION_NOT_SUPPORTED);
    }

    public static BmapException operatorNotSupported() {
        return new BmapException(OPERATOR_NOT_SUPPORTED);
    }

    /**
     * Lookup used by the public constructor; its default branch is what makes unknown codes fail
     * instead of producing an exception with no message.
     */
    private static String codeToMessage(int code) {
        switch (code) {
            case INVALID_LENGTH:
                return "Invalid length";
            case INVALID_CHECKSUM:
                return "Invalid checksum";
            case FBLOCK_NOT_SUPPORTED:
                return "Function block not supported";
            case FUNCTION_NOT_SUPPORTED:
                return "Function not supported";
            case OPERATOR_NOT_SUPPORTED:
                return "Operator not supported for function";
            case INVALID_DATA:
                return "Sent data values are incorrect";
            case DATA_UNAVAILABLE:
                return "Requested data is not available";
            case RUNTIME:
                return "Temporary read/write error";
            case TIMEOUT:
                return "Operation timed out";
            case INVALID_STATE:
                return "Requested action is not applicable to the current state";
            case DEVICE_NOT_FOUND:
                return "Device not found in paired list";
            case BUSY:
                return "Device is busy";
            case OTA_UPDATE:
                return "OTA upgrade in progress";
            case OTA_LOW_BATTERY:
                return "OTA upgrade cannot start because battery is too low";
            case OTA_NO_CHARGER:
                return "OTA upgrade cannot start because charger is not connected";
            case FBLOCK_SPECIFIC:
                return "Function Block specific error";
            default:
                throw new IllegalStateException();
        }
    }
}
