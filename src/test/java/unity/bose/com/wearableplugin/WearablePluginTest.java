/*
 * Drives WearablePlugin through scanning, connecting, sensor and gesture selection, and closing.
 * The main looper's clock is advanced by hand, so timed work runs without real waiting.
 * EngineListener records which sensor each sample came from, and each gesture with its timestamp.
 * The assertions check those lists and the connection status after each step.
 */
package unity.bose.com.wearableplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellalin.wearable.sensordata.QuaternionAccuracy;
import com.tellalin.wearable.sensordata.VectorAccuracy;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SensorType;
import com.tellalin.wearable.wearabledevice.BaseWearableDeviceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unity.bose.com.wearableplugin.listeners.SensorAndGestureListener;
import unity.bose.com.wearableplugin.unity.ConnectionStatus;
import unity.bose.com.wearableplugin.unity.UnityWearableDeviceList;

@RunWith(RobolectricTestRunner.class)
public class WearablePluginTest {

    /**
     * Sensor and gesture types in arrival order; cleared between phases.
     */
    private final List<Object> received = new ArrayList<>();
    private final List<Integer> gestureTimes = new ArrayList<>();

    /**
     * Runs every main-looper task that falls due within the given span of clock time, so scanning,
     * connecting and sampling happen here rather than in real time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Keeps only the sensor or gesture of each callback; values, accuracies and sample timestamps
     * are dropped, and only gesture times are kept.
     */
    private class EngineListener extends BaseWearableDeviceListener implements SensorAndGestureListener {
        @Override
        public void onVectorSensorDataRead(short timestamp, SensorType sensor, double[] vector, VectorAccuracy accuracy) {
            received.add(sensor);
        }

        @Override
        public void onQuaternionSensorDataRead(short timestamp, SensorType sensor, double[] quaternion, QuaternionAccuracy accuracy) {
            received.add(sensor);
        }

        @Override
        public void onGestureReceived(int timestamp, GestureType gesture) {
            received.add(gesture);
            gestureTimes.add(timestamp);
        }
    }

    @Test
    public void engineScansOpensStreamsAndCloses() {
        WearablePlugin plugin = new WearablePlugin();
        plugin.setListener(new EngineListener());
        // Scans for 30 seconds of looper time; the status reads Searching at once.
        plugin.startScanning(30000);
        assertEquals(ConnectionStatus.Searching.getValue(), plugin.getConnectionStatus());
        idle(30000);
        plugin.stopScanning();
        UnityWearableDeviceList devices = plugin.getDiscoveredDevices();
        assertTrue(devices.getDeviceCount() > 0);
        assertTrue(devices.getDevice(0).getName().startsWith("Sim Device "));
        // An index past the end or below zero gives null, not an exception.
        assertNull(devices.getDevice(devices.getDeviceCount()));
        assertNull(devices.getDevice(-1));

        plugin.openSession(devices.getDevice(0));
        assertEquals(ConnectionStatus.Connecting.getValue(), plugin.getConnectionStatus());
        // Two seconds of looper time are enough to go from Connecting to Connected.
        idle(2000);
        assertEquals(ConnectionStatus.Connected.getValue(), plugin.getConnectionStatus());

        // selectSensor toggles: this call turns the accelerometer on, and only accelerometer
        // samples arrive.
        plugin.selectSensor(SensorType.ACCELEROMETER.value());
        idle(800);
        assertFalse(received.isEmpty());
        assertTrue(received.stream().allMatch(SensorType.ACCELEROMETER::equals));
        // The second call turns it off again, and no samples come in the next 800 ms.
        plugin.selectSensor(SensorType.ACCELEROMETER.value());
        received.clear();
        idle(800);
        assertTrue(received.isEmpty());

        // Off and on again within one 80 ms period: still one sample a period.
        plugin.selectSensor(SensorType.ACCELEROMETER.value());
        plugin.selectSensor(SensorType.ACCELEROMETER.value());
        plugin.selectSensor(SensorType.ACCELEROMETER.value());
        idle(800);
        // Three toggles leave the sensor on: 800 ms at an 80 ms period is 10 samples, so the quick
        // off and on must not start a second stream.
        assertEquals(10, received.size());
        // The sixth toggle turns the accelerometer off, which the device configuration check at
        // the end relies on.
        plugin.selectSensor(SensorType.ACCELEROMETER.value());
        received.clear();

        // Selected twice: gestures still come at most once a second, timestamped in microseconds.
        plugin.selectGesture(GestureType.DOUBLE_TAP.value());
        plugin.selectGesture(GestureType.DOUBLE_TAP.value());
        idle(30000);
        assertTrue(received.contains(GestureType.DOUBLE_TAP));
        // After 30 s of looper time, every gesture timestamp in microseconds is at most
        // 30,000,000; the list is printed if not.
        assertTrue(gestureTimes.toString(), gestureTimes.stream().allMatch(t -> t <= 30_000_000));
        assertFalse(plugin.getDeviceConfiguration().GetSensorIsEnabled(SensorType.ACCELEROMETER.value()));

        plugin.closeSession();
        // The status reads Disconnected right after closeSession, with no looper time run.
        assertEquals(ConnectionStatus.Disconnected.getValue(), plugin.getConnectionStatus());
    }
}
