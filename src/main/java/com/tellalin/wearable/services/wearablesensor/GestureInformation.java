/*
 * Gives the gestures a device offers, with EMPTY as a shared default listing none.
 */
package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;

import java.util.List;

/** Gesture information. */
public interface GestureInformation {

    GestureInformation EMPTY = new EmptyGestureInformation();

    @NonNull
    List<GestureType> availableGestures();
}
