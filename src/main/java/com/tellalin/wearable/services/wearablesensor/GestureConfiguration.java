/*
 * Describes a gesture configuration whose change methods return a configuration rather than void,
 * and exposes EMPTY as the shared default with no gestures.
 */
package com.tellalin.wearable.services.wearablesensor;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Set;

/** Immutable gesture configuration object, representing a full gesture configuration state. */
public interface GestureConfiguration {

    GestureConfiguration EMPTY = new EmptyGestureConfiguration();

    @NonNull List<GestureType> allGestures();

    @NonNull Set<GestureType> enabledGestures();

    @NonNull GestureConfiguration disableAll();

    @NonNull GestureConfiguration enableAll();

    /**
     * The boolean-returning overload below queries the same state this overload sets.
     */
    @NonNull GestureConfiguration gestureEnabled(@NonNull GestureType type, boolean enabled);

    boolean gestureEnabled(@NonNull GestureType type);
}
