/*
 * Lists scan failures as an enum, each holding an int code. The code is the platform ScanCallback
 * failure code where one exists, 0 for UNKNOWN, and a negative value for conditions the platform
 * has no code for.
 */
package com.tellalin.blecore;

import android.bluetooth.le.ScanCallback;

/**
 * Possible error conditions for SCANNING.
 * <p>
 * Underlying error codes are used where possible.
 */
public enum ScanError {

    UNKNOWN(0),
    ALREADY_STARTED(ScanCallback.SCAN_FAILED_ALREADY_STARTED),
    APPLICATION_REGISTRATION_FAILED(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED),
    INTERNAL_ERROR(ScanCallback.SCAN_FAILED_INTERNAL_ERROR),
    FEATURE_UNSUPPORTED(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED),
    /**
     * Negative so they cannot collide with ScanCallback's positive failure codes.
     */
    BLUETOOTH_DISABLED(-1),
    PERMISSION_DENIED(-2);

    private final int mCode;

    ScanError(int code) {
        mCode = code;
    }

    int code() {
        return mCode;
    }

    /**
     * Only the four ScanCallback codes map to their constants. Any other value, including -1, -2
     * and 0, yields UNKNOWN, so BLUETOOTH_DISABLED and PERMISSION_DENIED never come out of here.
     */
    public static ScanError fromErrorCode(int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return ScanError.ALREADY_STARTED;
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return ScanError.APPLICATION_REGISTRATION_FAILED;
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return ScanError.FEATURE_UNSUPPORTED;
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return ScanError.INTERNAL_ERROR;
            default:
                return ScanError.UNKNOWN;
        }
    }

}
