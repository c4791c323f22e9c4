package unity.bose.com.wearableplugin.internal;

import java.util.Random;

/**
 * The status a sensor reports with a sample.
 */
public enum WearableSensorStatus {
    UNRELIABLE,
    LOW,
    MEDIUM,
    HIGH;

    /**
     * One generator is shared by every call.
     */
    private static final Random RANDOM = new Random();

    public static WearableSensorStatus random() {
        // nextInt(4) gives 0 to 3, so each of the four statuses is equally likely.
        return values()[RANDOM.nextInt(values().length)];
    }
}
