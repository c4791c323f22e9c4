/*
 * Random three-component sample source: each tick fills three values in [0, 1) and passes them
 * with a random status to the listener.
 */
package unity.bose.com.wearableplugin.simulation;

import android.support.annotation.NonNull;

import java.util.Random;

import unity.bose.com.wearableplugin.internal.WearableSensorStatus;

public class SimulatedVectorSensor extends SimulatedSensor {
    private static Random random = new Random();

    private SimulatedSensorListener listener;

    SimulatedVectorSensor(@NonNull SimulatedSensorListener listener) {
        this.listener = listener;
    }

    @Override
    public void sendUpdate(short timestamp) {
        double numbers[] = { random.nextDouble(), random.nextDouble(), random.nextDouble() };
        listener.sensorUpdate(timestamp, numbers, WearableSensorStatus.random());
    }
}
