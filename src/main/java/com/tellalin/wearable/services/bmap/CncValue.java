package com.tellalin.wearable.services.bmap;

import androidx.annotation.NonNull;

/**
 * Immutable class that wraps CNC information
 */
@SuppressWarnings("WeakerAccess")
public class CncValue {

    /**
     * An empty CncValue object meant to be used as a lightweight default, reducing the need for
     * null checks.
     */
    public static final CncValue EMPTY = new CncValue(0, 0, false);

    /**
     * Zero steps, as in EMPTY, means no CNC steps are known.
     */
    private final int mSteps;
    private final int mCurrentStep;
    private final boolean mEnabled;

    /**
     * No check ties currentStep to steps, so callers may build values where currentStep exceeds
     * steps.
     */
    public CncValue(int steps, int currentStep, boolean enabled) {
        mSteps = steps;
        mCurrentStep = currentStep;
        mEnabled = enabled;
    }

    /**
     * This method returns the number of CNC steps the Wearable Device supports
     *
     * @return An int with the number of CNC steps
     */
    public int steps() {
        return mSteps;
    }

    /**
     * Returns the current CNC step on the Wearable Device
     *
     * @return An int value representing the CNC step in use.
     */
    public int currentStep() {
        return mCurrentStep;
    }

    /**
     * Returns whether CNC is enabled
     *
     * @return {@code true} if CNC is enabled; {@code false} otherwise.
     */
    public boolean enabled() {
        return mEnabled;
    }

    @NonNull
    @Override
    public String toString() {
        // Example: new CncValue(10, 3, true) prints "CNC 3 of 10, enabled: true".
        return "CNC " + mCurrentStep + " of " + mSteps + ", enabled: " + mEnabled;
    }

}
