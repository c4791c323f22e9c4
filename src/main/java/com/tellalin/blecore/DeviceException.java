/*
 * Ties a failure to one of seven integer codes, each with a fixed message. Static factories build
 * the common cases, and firmwareUpdateRequired returns the subclass that also carries the device's
 * current generation. Callers tell failures apart with code(), as GattConnectCallback does for
 * REFRESH_REQUIRED.
 */
package com.tellalin.blecore;

import androidx.annotation.Nullable;

/**
 * Common device exception
 */
public class DeviceException extends Exception {

    /**
     * Firmware update required
     */
    public static final int FIRMWARE_UPDATE_REQUIRED = 1;

    /**
     * App doesn't know how to interact with this device
     */
    public static final int UNSUPPORTED_DEVICE = 2;

    /**
     * Can't find any supported device types
     */
    public static final int NO_MATCHING_DEVICE_TYPES_FOUND = 3;

    /**
     * Operation cancelled
     */
    public static final int CANCELLED = 4;

    /**
     * Disconnected by device
     */
    public static final int DISCONNECTED_BY_DEVICE = 5;

    /**
     * Services/characteristics need to be refreshed.
     */
    public static final int REFRESH_REQUIRED = 6;

    /**
     * Bonding failed
     */
    public static final int BONDING_FAILED = 7;

    private static final long serialVersionUID = 3153767216954077716L;

    private final int mCode;

    /**
     * Only codes 1 to 7 work here; any other code makes codeToMessage throw IllegalStateException
     * before the exception exists. Subclasses that use another code, such as 0, go through the
     * two-argument constructor instead.
     */
    protected DeviceException(int code) {
        this(codeToMessage(code), code);
    }

    /**
     * The message and the code are set independently, and nothing checks the code against the
     * listed constants.
     */
    protected DeviceException(@Nullable String message, int code) {
        super(message);
        mCode = code;
    }

    public int code() {
        return mCode;
    }

    /**
     * Maps a code to its fixed text; for example, REFRESH_REQUIRED (6) becomes
     * "Services/characteristics refresh required".
     */
    private static String codeToMessage(int code) {
        @SuppressWarnings("SpellCheckingInspection") String message;
        switch (code) {
            case FIRMWARE_UPDATE_REQUIRED:
                message = "Firmware update required";
                break;
            case UNSUPPORTED_DEVICE:
                message = "Unsupported device";
                break;
            case NO_MATCHING_DEVICE_TYPES_FOUND:
                message = "No matching device types found";
                break;
            case CANCELLED:
                message = "Cancelled";
                break;
            case DISCONNECTED_BY_DEVICE:
                message = "Disconnected by device";
                break;
            case REFRESH_REQUIRED:
                message = "Services/characteristics refresh required";
                break;
            case BONDING_FAILED:
                message = "Bonding failed";
                break;
            default:
                throw new IllegalStateException();
        }
        return message;
    }

    /**
     * current is returned later by FirmwareUpdateRequiredException.generatation(), and the code is
     * always FIRMWARE_UPDATE_REQUIRED.
     */
    public static DeviceException firmwareUpdateRequired(int current) {
        return new FirmwareUpdateRequiredException(current);
    }

    /**
     * Each of these factories returns a new instance with the default message for its code.
     */
    public static DeviceException unsupportedDevice() {
        return new DeviceException(UNSUPPORTED_DEVICE);
    }

    public static DeviceException noMatchingDeviceTypesFound() {
        return new DeviceException(NO_MATCHING_DEVICE_TYPES_FOUND);
    }

    public static DeviceException cancelled() {
        return new DeviceException(CANCELLED);
    }

    public static DeviceException disconnectedByDevice() {
        return new DeviceException(DISCONNECTED_BY_DEVICE);
    }

    public static DeviceException refreshRequired() {
        return new DeviceException(REFRESH_REQUIRED);
    }

    public static DeviceException bondingFailed() {
        return new DeviceException(BONDING_FAILED);
    }

}
