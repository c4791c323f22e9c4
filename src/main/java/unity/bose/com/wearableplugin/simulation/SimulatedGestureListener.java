/*
 * Callback through which the gesture simulator reports each gesture and its timestamp.
 */
package unity.bose.com.wearableplugin.simulation;

import com.tellalin.wearable.services.wearablesensor.GestureType;

public interface SimulatedGestureListener {
    void input(GestureType gesture, int timestamp);
}
