package unity.bose.com.wearableplugin.listeners;

import com.tellalin.wearable.sensordata.QuaternionAccuracy;
import com.tellalin.wearable.sensordata.VectorAccuracy;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SensorType;
import com.tellalin.wearable.wearabledevice.WearableDeviceListener;

/**
 * The engine's listener: samples as plain arrays (x, y, z or x, y, z, w) and gestures.
 */
public interface SensorAndGestureListener extends WearableDeviceListener {
    /**
     * The timestamp is a short, with a maximum of 32767, while gestures get an int. The vector
     * array holds x, y and z in that order.
     */
    void onVectorSensorDataRead(short timestamp, SensorType sensor, double[] vector, VectorAccuracy accuracy);

    /**
     * The array holds x, y, z and w in that order.
     */
    void onQuaternionSensorDataRead(short timestamp, SensorType sensor, double[] quaternion, QuaternionAccuracy accuracy);

    void onGestureReceived(int timestamp, GestureType gesture);
}
