/*
 * Receives each simulated sensor sample with its timestamp, values and status.
 */
package unity.bose.com.wearableplugin.simulation;

import unity.bose.com.wearableplugin.internal.WearableSensorStatus;

public interface SimulatedSensorListener {
    void sensorUpdate(short timestamp, double[] numbers, WearableSensorStatus status);
}
