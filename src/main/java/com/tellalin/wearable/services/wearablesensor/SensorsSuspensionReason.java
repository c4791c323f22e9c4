/*
 * Lists the reasons sensor streaming can be suspended, each with a numeric code. fromData turns a
 * received code back into a constant, and toString gives readable text.
 */
package com.tellalin.wearable.services.wearablesensor;

public enum SensorsSuspensionReason {

    UNKNOWN(0),
    VPA_IN_PROGRESS(1),
    MULTIPOINT_CONNECTION(2),
    MUSIC_SHARE(3);

    private final int mValue;

    SensorsSuspensionReason(int value) {
        mValue = value;
    }

    int value() {
        return mValue;
    }

    @Override
    public String toString() {
        switch (this) {
            case UNKNOWN:
            default:
                return "Unknown reason";
            case VPA_IN_PROGRESS:
                return "Voice Personal Assistant (VPA) interaction on progress";
            case MULTIPOINT_CONNECTION:
                return "Multipoint connection active";
            case MUSIC_SHARE:
                return "Music share mode active";
        }
    }

    /**
     * Codes are matched by hand here rather than through value(), so a new constant needs its own
     * case. 0 and any unlisted code, such as 7 or -1, give UNKNOWN.
     */
    public static SensorsSuspensionReason fromData(int data) {
        switch (data) {
            case 1:
                return VPA_IN_PROGRESS;
            case 2:
                return MULTIPOINT_CONNECTION;
            case 3:
                return MUSIC_SHARE;
            default:
                return UNKNOWN;
        }
    }
}
