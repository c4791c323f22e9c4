package com.tellalin.blecore;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Container for all logging topics and subtopics
 */
public final class Logger {

    private Logger() {
        // inhibit instantiation
    }

    /**
     * Output appears only when the topic's tag is loggable at DEBUG. If the Log calls throw a
     * RuntimeException, the message goes to stdout with a "D/" prefix.
     */
    public static void d(@NonNull Logger.Topic topic, String message) {
        try {
            if (Log.isLoggable(topic.tag(), Log.DEBUG)) {
                Log.d(topic.tag(), message);
            }
        } catch (RuntimeException e) {
            System.out.println("D/" + topic.tag() + ": " + message);
        }
    }

    /**
     * Same as d, at ERROR level with an "E/" prefix.
     */
    public static void e(@NonNull Logger.Topic topic, String message) {
        try {
            if (Log.isLoggable(topic.tag(), Log.ERROR)) {
                Log.e(topic.tag(), message);
            }
        } catch (RuntimeException e) {
            System.out.println("E/" + topic.tag() + ": " + message);
        }
    }

    /**
     * Each tag is checked with Log.isLoggable, so output is enabled per topic. Keep tags at 23
     * characters or fewer: longer ones make isLoggable throw on older Android versions, which
     * would send everything to stdout.
     */
    public enum Topic {

        /**
         * Debug session related behavior
         */
        SESSION("BoseWearableSession"),

        /**
         * Debug discovery related behavior
         */
        DISCOVERY("BoseWearableDiscovery"),

        /**
         * Debug device hex traffic
         */
        TRAFFIC("BoseWearableTraffic"),

        /**
         * Debug device related behavior
         */
        DEVICE("BoseWearableDevice"),

        /**
         * Debug service related behavior
         */
        SERVICE("BoseWearableService"),

        /**
         * Debug sensor related behavior
         */
        SENSOR("BoseWearableSensor"),
        /**
         * The lone semicolon lets new entries be added after a trailing comma.
         */
        ;

        private final String mTag;

        Topic(@NonNull String tag) {
            mTag = tag;
        }

        public String tag() {
            return mTag;
        }

    }

}
