/*
 * Null-object gesture information behind GestureInformation.EMPTY, listing no available gestures
 * through an immutable empty list.
 */
package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

class EmptyGestureInformation implements GestureInformation {
    @NonNull
    @Override
    public List<GestureType> availableGestures() {
        return Collections.emptyList();
    }
}
