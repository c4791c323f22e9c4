/*
 * Null-object gesture configuration behind GestureConfiguration.EMPTY: it lists no gestures and
 * reports every gesture as disabled, and each change method returns this same instance, so chained
 * edits on EMPTY stay empty.
 */
package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class EmptyGestureConfiguration implements GestureConfiguration {

    @NonNull
    @Override
    public List<GestureType> allGestures() {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public Set<GestureType> enabledGestures() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    public GestureConfiguration disableAll() {
        return this;
    }

    @NonNull
    @Override
    public GestureConfiguration enableAll() {
        return this;
    }

    @NonNull
    @Override
    public GestureConfiguration gestureEnabled(@NonNull GestureType type, boolean enabled) {
        // The requested change is dropped; the query overload still reports the gesture disabled.
        return this;
    }

    @Override
    public boolean gestureEnabled(@NonNull GestureType type) {
        return false;
    }
}
