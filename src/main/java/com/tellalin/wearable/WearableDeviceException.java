package com.tellalin.wearable;

/**
 * Errors reported by a wearable device, such as a refused configuration write.
 */
public class WearableDeviceException extends BoseWearableException {

    /**
     * Another client holds the device's focus.
     */
    public static final int NO_FOCUS = 3;

    /**
     * The configuration asks for a sensor, period or gesture the device does not have.
     */
    public static final int UNSUPPORTED_CONFIGURATION = 130;

    private static final long serialVersionUID = 1L;

    /**
     * Private, so instances come only from the factory methods below.
     */
    private WearableDeviceException(int code) {
        // Uses this class's codeToMessage. Code 1 has no entry here and reads "Device error 1".
        super(codeToMessage(code), code);
    }

    private static String codeToMessage(int code) {
        switch (code) {
            case INVALID_RESPONSE:
                return "Invalid response";
            case NO_FOCUS:
                return "The device does not have focus";
            case UNSUPPORTED_CONFIGURATION:
                return "The device does not support the requested configuration";
            default:
                return "Device error " + code;
        }
    }

    public static WearableDeviceException noFocus() {
        return new WearableDeviceException(NO_FOCUS);
    }

    public static WearableDeviceException invalidResponse() {
        return new WearableDeviceException(INVALID_RESPONSE);
    }

    /**
     * Wraps a status the device reported, such as a GATT write failure; any code gives an
     * exception.
     */
    public static WearableDeviceException fromCode(int code) {
        // Codes not listed get a generic message, for example fromCode(133) reads "Device error
        // 133".
        return new WearableDeviceException(code);
    }
}
