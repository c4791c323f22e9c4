/*
 * Fake wearable that serves as both the discovered device and the connected device, answering
 * information queries with empty or fixed values and producing random sensor and gesture data. A
 * caller first names a sensor or gesture with setNextSensorInput or setNextGestureInput, then
 * calls changeSensorConfiguration or changeGestureConfiguration, which act on that stored choice
 * rather than on the configuration passed in. The four sensors and the gesture simulator post
 * samples through Handler loops and deliver them to the single listener set by addListener,
 * dropping them while none is set.
 */
package unity.bose.com.wearableplugin.simulation;

import android.support.annotation.NonNull;

import com.tellalin.blecore.BondingState;
import com.tellalin.blecore.Device;
import com.tellalin.blecore.deviceinformation.DeviceInformation;
import com.tellalin.wearable.Result;
import com.tellalin.wearable.sensordata.GestureIntent;
import com.tellalin.wearable.sensordata.SensorIntent;
import com.tellalin.wearable.sensordata.VectorAccuracy;
import com.tellalin.wearable.services.bmap.AnrMode;
import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SamplePeriod;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;
import com.tellalin.wearable.services.wearablesensor.SensorType;
import com.tellalin.wearable.services.wearablesensor.WearableDeviceInformation;
import com.tellalin.wearable.wearabledevice.DeviceProperties;
import com.tellalin.wearable.wearabledevice.WearableDevice;
import com.tellalin.wearable.wearabledevice.WearableDeviceListener;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

import java.util.Random;
import java.util.Set;

import unity.bose.com.wearableplugin.bridging.DeviceWearable;
import unity.bose.com.wearableplugin.internal.WearableSensorStatus;
import unity.bose.com.wearableplugin.listeners.SensorAndGestureListener;

public class SimulatedDeviceWearable implements DeviceWearable, WearableDevice {

    /**
     * Only one listener is held, and each sensor callback reads this field when a sample fires, so
     * samples go to whichever listener is current at that moment.
     */
    private SensorAndGestureListener listener;
    private String name;

    private SensorType sensorType = null;
    private GestureType gestureType = null;

    private Random random = new Random();

    /**
     * Never assigned in this class, so deviceProperties() always returns null.
     */
    private DeviceProperties deviceProperties = null;

    public SimulatedDeviceWearable() {
        // nextInt(2000) gives 0 to 1999, e.g. "Sim Device 742", so two instances can get the same
        // name.
        name = "Sim Device " + random.nextInt(2000);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getRSSI() {
        // nextInt(100) yields 0 to 99, so each call returns a fresh value from -99 to 0.
        return -(random.nextInt(100));
    }

    @Override
    public void setNextSensorInput(SensorType sensor) {
        // Only stored here; changeSensorConfiguration reads it to choose which simulated sensor to
        // toggle.
        sensorType = sensor;
    }

    @Override
    public void setNextGestureInput(GestureType gesture) {
        // Read by changeGestureConfiguration, where only DOUBLE_TAP starts the gesture simulator.
        gestureType = gesture;
    }

    @NonNull
    @Override
    public String name() {
        return getName();
    }

    @Override
    public boolean hasFocus() {
        return true;
    }

    @Override
    public void requestFocus() {
        //No-op
    }

    @Override
    public boolean suspended() {
        return false;
    }

    @Override
    public DeviceProperties deviceProperties() { return deviceProperties; }

    @Override
    public void refreshDeviceProperties() {
    }

    @Override
    public boolean getIsConnected() {
        return false;
    }

    @Override
    public String getAddress() {
        return "SIMULATED-DEVICE";
    }

    @Override
    public String getProductType() {
        return "Simulator";
    }

    @Override
    public void addListener(@NonNull WearableDeviceListener listener) {
        // The cast means a listener that is not a SensorAndGestureListener throws
        // ClassCastException here; a second call replaces the first listener.
        this.listener = (SensorAndGestureListener) listener;
    }

    @Override
    public boolean removeListener(@NonNull WearableDeviceListener listener) {
        // Matches by identity, so only the exact object passed to addListener clears it; any other
        // object leaves it in place and returns false.
        if(this.listener == listener) {
            this.listener = null;
            return true;
        }

        return false;
    }

    @NonNull
    @Override
    public DeviceInformation deviceInformation() {
        return DeviceInformation.EMPTY;
    }

    @Override
    public void refreshDeviceInformation() {
    }

    @NonNull
    @Override
    public WearableDeviceInformation wearableDeviceInformation() {
        return WearableDeviceInformation.EMPTY;
    }

    @Override
    public void refreshWearableDeviceInformation() {
    }

    @Override
    public Result<Void> validateIntents(SensorIntent sensorIntent, GestureIntent gestureIntent) {
        // Every intent pair is accepted.
        return Result.success(null);
    }

    @NonNull
    @Override
    public SensorInformation sensorInformation() {
        return SensorInformation.EMPTY;
    }

    @Override
    public void refreshSensorInformation() {
    }

    @NonNull
    @Override
    public SensorConfiguration sensorConfiguration() {
        return SensorConfiguration.EMPTY;
    }

    @Override
    public void refreshSensorConfiguration() {
    }

    /**
     * Each sensor field pairs a random sample source with a callback that tags the data with its
     * SensorType; vector data carries a fixed MEDIUM accuracy, quaternion data carries null
     * accuracy, and the status argument is never forwarded.
     */
    private SimulatedVectorSensor accelerometer = new SimulatedVectorSensor(new SimulatedSensorListener() {
        @Override
        public void sensorUpdate(short timestamp, double[] data, WearableSensorStatus status) {
            if(null != listener)
                listener.onVectorSensorDataRead(timestamp, SensorType.ACCELEROMETER, data, VectorAccuracy.MEDIUM);
        }
    });
    /**
     * Tracks on or off, so each changeSensorConfiguration call for the accelerometer flips it.
     */
    private boolean accelEnabled = false;

    private SimulatedVectorSensor gyroscope = new SimulatedVectorSensor(new SimulatedSensorListener() {
        @Override
        public void sensorUpdate(short timestamp, double[] data, WearableSensorStatus status) {
            if(null != listener)
                listener.onVectorSensorDataRead(timestamp, SensorType.GYROSCOPE, data, VectorAccuracy.MEDIUM);
        }
    });
    private boolean gyroscopeEnabled = false;

    private SimulatedQuaternionSensor rotation = new SimulatedQuaternionSensor(new SimulatedSensorListener() {
        @Override
        public void sensorUpdate(short timestamp, double[] data, WearableSensorStatus status) {
            if(null != listener)
                listener.onQuaternionSensorDataRead(timestamp, SensorType.ROTATION_VECTOR, data, null);
        }
    });
    private boolean rotationEnabled = false;

    private SimulatedQuaternionSensor gameRotation = new SimulatedQuaternionSensor(new SimulatedSensorListener() {
        @Override
        public void sensorUpdate(short timestamp, double[] data, WearableSensorStatus status) {
            if(null != listener)
                listener.onQuaternionSensorDataRead(timestamp, SensorType.GAME_ROTATION_VECTOR, data, null);
        }
    });
    private boolean gameRotationEnabled = false;

    @Override
    public void changeSensorConfiguration(@NonNull SensorConfiguration newConfiguration) {
        // newConfiguration is not read; the branch comes from sensorType, and each call toggles
        // that sensor. E.g. two calls after setNextSensorInput(GYROSCOPE) start and then stop the
        // gyroscope. With no matching type stored, nothing changes.
        if(SensorType.ACCELEROMETER == sensorType) {
            // Clearing the running flag is what turns the sensor off when the toggle below goes to
            // false; setUpdateRate sets it again when turning on.
            accelerometer.stopListeningForUpdates();

            accelEnabled = !accelEnabled;
            if(accelEnabled) {
                accelerometer.setUpdateRate(SamplePeriod._80_MS.milliseconds());
            }
        } else if(SensorType.GYROSCOPE == sensorType) {
            gyroscope.stopListeningForUpdates();

            gyroscopeEnabled = !gyroscopeEnabled;
            if(gyroscopeEnabled) {
                gyroscope.setUpdateRate(SamplePeriod._80_MS.milliseconds());
            }
        } else if(SensorType.ROTATION_VECTOR == sensorType) {
            rotation.stopListeningForUpdates();

            rotationEnabled = !rotationEnabled;
            if(rotationEnabled) {
                rotation.setUpdateRate(SamplePeriod._80_MS.milliseconds());
            }
        } else if(SensorType.GAME_ROTATION_VECTOR == sensorType) {
            gameRotation.stopListeningForUpdates();

            gameRotationEnabled = !gameRotationEnabled;
            if(gameRotationEnabled) {
                gameRotation.setUpdateRate(SamplePeriod._80_MS.milliseconds());
            }
        }
    }

    @NonNull
    @Override
    public GestureConfiguration gestureConfiguration() {
        return GestureConfiguration.EMPTY;
    }

    @Override
    public void refreshGestureConfiguration() {

    }

    /**
     * Built once per device and always simulates DOUBLE_TAP, forwarding each gesture with its int
     * timestamp to the current listener.
     */
    private SimulatedGestureInput inputSim = new SimulatedGestureInput(GestureType.DOUBLE_TAP, new SimulatedGestureListener() {
        @Override
        public void input(GestureType gesture, int timestamp) {
            if(null != listener)
                listener.onGestureReceived(timestamp, gesture);
        }
    });

    @Override
    public void changeGestureConfiguration(@NonNull GestureConfiguration newConfiguration) {
        // newConfiguration is not read. Each call with DOUBLE_TAP stored restarts the simulator
        // with a 1000 ms poll; any other stored gesture leaves it as it was.
        if(GestureType.DOUBLE_TAP == gestureType) {
            //At reasonable polling rate
            inputSim.startSimulatingGestures(1000);
        }
    }

    @Override
    public void changeName(String name) {
    }

    @Override
    public void changeAnr(AnrMode mode) {

    }

    @Override
    public void changeCnc(int volume, boolean max) {

    }

    /**
     * This method and the three task methods below return null rather than a Task, so callers must
     * not await or add listeners to their result.
     */
    @Override
    public Task<Device> init(@androidx.annotation.NonNull CancellationToken cancellationToken) {
        return null;
    }

    @Override
    public Task<Device> stop(@androidx.annotation.NonNull CancellationToken cancellationToken) {
        return null;
    }

    @Override
    public Task<Void> bondingModeReady(@androidx.annotation.NonNull CancellationToken cancellationToken) {
        return null;
    }

    @Override
    public Task<Set<BondingState>> bondingState(@androidx.annotation.NonNull CancellationToken cancellationToken) {
        return null;
    }
}
