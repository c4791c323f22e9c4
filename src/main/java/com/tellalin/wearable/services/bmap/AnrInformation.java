package com.tellalin.wearable.services.bmap;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Immutable class that wraps ANR information
 */
public interface AnrInformation {
    /**
     * This method returns the list of AnrModes supported by the Wearable Device
     *
     * @return A List of AnrModes supported by the device
     */
    @NonNull
    List<AnrMode> supported();

    /**
     * This method returns the current AnrMode
     *
     * @return An AnrMode object
     */
    @NonNull
    AnrMode current();
}
