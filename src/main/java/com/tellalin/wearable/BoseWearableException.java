package com.tellalin.wearable;

import androidx.annotation.Nullable;

/**
 * The SDK's error type given to listeners.
 */
public class BoseWearableException extends Exception {

    /**
     * The device has not yet provided the data the operation needs.
     */
    public static final int MISSING_REQUIRED_DATA = 1;

    /**
     * The device's response could not be understood.
     */
    public static final int INVALID_RESPONSE = 2;

    private static final long serialVersionUID = 1L;

    /**
     * Codes share one space with the subclasses: 1 and 2 here, 3 and 130 in
     * WearableDeviceException, 4 in IntentsCheckFailedException.
     */
    private final int mCode;

    protected BoseWearableException(int code) {
        // Uses this class's private codeToMessage, so subclasses calling this constructor get
        // these messages.
        this(codeToMessage(code), code);
    }

    protected BoseWearableException(@Nullable String message, int code) {
        super(message);
        mCode = code;
    }

    public int code() {
        return mCode;
    }

    private static String codeToMessage(int code) {
        switch (code) {
            case MISSING_REQUIRED_DATA:
                return "Required data is missing";
            case INVALID_RESPONSE:
                return "Invalid response";
            default:
                // Codes not listed read, for example, "Error 4".
                return "Error " + code;
        }
    }

    public static BoseWearableException missingRequiredData() {
        return new BoseWearableException(MISSING_REQUIRED_DATA);
    }

    public static BoseWearableException invalidResponse() {
        return new BoseWearableException(INVALID_RESPONSE);
    }
}
