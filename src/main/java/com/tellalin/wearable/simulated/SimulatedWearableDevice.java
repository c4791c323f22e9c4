/*
 * Stands in for a wearable by advertising the phone's own motion sensors and passing their
 * readings to registered listeners. The constructor asks the SensorManager for four sensor types
 * and builds the device information, sensor information and starting configuration from the ones
 * it finds. Every refresh or change request is posted to a Handler, so listener callbacks run
 * later on that handler's thread, not inside the call. A configuration change is checked against
 * the available sensors and then compared with the current configuration to register or unregister
 * the SensorEventListener. That listener turns each event into a sample for the
 * MultiWearableDeviceListener, while connection, bonding, gesture and noise-control operations
 * give fixed answers or do nothing.
 */
package com.tellalin.wearable.simulated;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.blecore.BondingState;
import com.tellalin.blecore.Device;
import com.tellalin.blecore.DeviceException;
import com.tellalin.blecore.deviceinformation.DeviceInformation;
import com.tellalin.wearable.BoseWearableException;
import com.tellalin.wearable.Result;
import com.tellalin.wearable.WearableDeviceException;
import com.tellalin.wearable.sensordata.GestureIntent;
import com.tellalin.wearable.sensordata.IntentValidator;
import com.tellalin.wearable.sensordata.SensorIntent;
import com.tellalin.wearable.sensordata.SensorValue;
import com.tellalin.wearable.sensordata.VectorAccuracy;
import com.tellalin.wearable.services.bmap.AnrMode;
import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;
import com.tellalin.wearable.services.wearablesensor.SensorType;
import com.tellalin.wearable.services.wearablesensor.WearableDeviceInformation;
import com.tellalin.wearable.wearabledevice.DeviceProperties;
import com.tellalin.wearable.wearabledevice.MultiWearableDeviceListener;
import com.tellalin.wearable.wearabledevice.WearableDevice;
import com.tellalin.wearable.wearabledevice.WearableDeviceListener;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A simulated {@link WearableDevice}.
 */
class SimulatedWearableDevice implements WearableDevice {

    /**
     * The no-argument Handler attaches to the Looper of the thread that constructs this device,
     * and every listener callback except sensor data is posted through it, so the device must be
     * created on a thread that has a Looper.
     */
    private final Handler mHandler = new Handler();

    private final SensorManager mSensorManager;
    private final MultiWearableDeviceListener mListener;

    private final DeviceInformation mDeviceInfo;
    private final WearableDeviceInformation mWearableDeviceInfo;
    private final SensorInformation mSensorInfo;

    /**
     * Not final because updateSensorConfig replaces it; it holds the last accepted configuration,
     * which is the baseline the next change is compared against.
     */
    @NonNull
    private SensorConfiguration mSensorConfig;

    /**
     * Registered once for each sensor by updateSensorConfig, so a single instance receives events
     * from every enabled sensor and tells them apart by the event's sensor type.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // sensor(int) returns null for any Android type outside the four mapped ones, so such
            // events are dropped here.
            SensorType sensorType = sensor(sensorEvent.sensor.getType());
            if (sensorType == null) return;
            SensorValue sensorValue = null;
            // Vector samples get their accuracy converted through vectorAccuracy, while quaternion
            // samples receive the raw integer accuracy; the switch has no default, so any other
            // SensorType leaves sensorValue null and nothing is sent.
            switch (sensorType) {
                case ACCELEROMETER:
                case GYROSCOPE:
                    sensorValue = new SimulatedVectorSample(
                        sensorType,
                        sensorEvent.timestamp,
                        sensorEvent.values,
                        vectorAccuracy(sensorEvent.accuracy));
                    break;

                case ROTATION_VECTOR:
                case GAME_ROTATION_VECTOR:
                    sensorValue = new SimulatedQuaternionSample(
                        sensorType,
                        sensorEvent.timestamp,
                        sensorEvent.values,
                        sensorEvent.accuracy);
                    break;
            }

            if (sensorValue != null) mListener.onSensorDataRead(sensorValue);
        }

        // Accuracy changes are not forwarded on their own; the accuracy still reaches listeners
        // with each sample.
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) { }
    };

    /**
     * Create simulated wearable device.
     *
     * @param sensorManager the sensor manager.
     */
    SimulatedWearableDevice(@NonNull SensorManager sensorManager) {
        mSensorManager = sensorManager;

        // build sensor list
        List<SensorType> sensorTypes = new ArrayList<>(4);
        // Only sensors that the phone reports a default for are advertised, in the order
        // accelerometer, gyroscope, rotation vector, game rotation vector; a phone without a
        // gyroscope yields a three-element list.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            sensorTypes.add(SensorType.ACCELEROMETER);
        }
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            sensorTypes.add(SensorType.GYROSCOPE);
        }
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
            sensorTypes.add(SensorType.ROTATION_VECTOR);
        }
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null) {
            sensorTypes.add(SensorType.GAME_ROTATION_VECTOR);
        }

        // The same list feeds all three information objects and the starting configuration, so
        // validateSensorConfig later accepts only these sensors.
        mDeviceInfo = new SimulatedDeviceInfo();
        mWearableDeviceInfo = new SimulatedWearableDeviceInformation(sensorTypes);
        mSensorInfo = new SimulatedSensorInfo(sensorTypes);

        mSensorConfig = new SimulatedSensorConfig(sensorTypes);

        mListener = new MultiWearableDeviceListener();
    }

    @Override
    @NonNull
    public String name() {
        return "Simulated Wearable Device";
    }

    /**
     * Always reports focus, yet requestFocus still posts onFocusGained so that listeners get the
     * usual callback.
     */
    @Override
    public boolean hasFocus() {
        return true;
    }

    @Override
    public boolean suspended() {
        return false;
    }

    /**
     * init and stop both complete at once with a null Device; no connection work is done.
     */
    @Override
    public Task<Device> init(@NonNull CancellationToken cancellationToken) {
        return Tasks.forResult(null);
    }

    @Override
    public Task<Device> stop(@NonNull CancellationToken cancellationToken) {
        return Tasks.forResult(null);
    }

    @Override
    public Task<Set<BondingState>> bondingState(@NonNull CancellationToken cancellationToken) {
        // An empty set of bonding states, and bondingModeReady always fails, so bonding can never
        // succeed on this device.
        return Tasks.forResult(Collections.emptySet());
    }

    @Override
    public Task<Void> bondingModeReady(@NonNull CancellationToken cancellationToken) {
        return Tasks.forException(DeviceException.bondingFailed());
    }

    @Override
    public void addListener(@NonNull final WearableDeviceListener listener) {
        mListener.addListener(listener);
    }

    @Override
    public boolean removeListener(@NonNull final WearableDeviceListener listener) {
        return mListener.removeListener(listener);
    }

    /**
     * Posted rather than called directly, so onFocusGained arrives after requestFocus has
     * returned.
     */
    @Override
    public void requestFocus() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onFocusGained();
            }
        });
    }

    @Override
    @NonNull
    public DeviceInformation deviceInformation() {
        return mDeviceInfo;
    }

    /**
     * Refreshing re-sends the same object built in the constructor; nothing is read again.
     */
    @Override
    public void refreshDeviceInformation() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDeviceInfoRead(deviceInformation());
            }
        });
    }

    @Override
    public Result<Void> validateIntents(@NonNull SensorIntent sensorIntent,
                                        @NonNull GestureIntent gestureIntent) {
        // Sensor intents are checked against mSensorInfo, so only sensors found by the constructor
        // can pass; the last argument is always an empty set.
        return IntentValidator.validate(
            sensorIntent,
            mSensorInfo,
            gestureIntent,
            Collections.emptySet());
    }

    @Override
    @NonNull
    public WearableDeviceInformation wearableDeviceInformation() {
        return mWearableDeviceInfo;
    }

    @Override
    public void refreshWearableDeviceInformation() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onWearableDeviceInfoRead(wearableDeviceInformation());
            }
        });
    }

    @Override
    @NonNull
    public SensorInformation sensorInformation() {
        return mSensorInfo;
    }

    @Override
    public void refreshSensorInformation() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onSensorInfoRead(sensorInformation());
            }
        });
    }

    @Override
    @NonNull
    public SensorConfiguration sensorConfiguration() {
        return mSensorConfig;
    }

    @Override
    public void refreshSensorConfiguration() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onSensorConfigurationRead(sensorConfiguration());
            }
        });
    }

    /**
     * The check and the update both run later on the handler thread. On success,
     * onSensorConfigurationChanged fires and then onSensorConfigurationRead, even when the new
     * configuration equals the current one. On failure the current configuration stays in place
     * and listeners get an UNSUPPORTED_CONFIGURATION error.
     */
    @Override
    public void changeSensorConfiguration(@NonNull final SensorConfiguration sensorConfiguration) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (validateSensorConfig(sensorConfiguration)) {
                    updateSensorConfig(sensorConfiguration);
                    mListener.onSensorConfigurationChanged(sensorConfiguration);
                    mListener.onSensorConfigurationRead(sensorConfiguration);
                }
                else {
                    mListener.onSensorConfigurationError(
                        WearableDeviceException.fromCode(WearableDeviceException.UNSUPPORTED_CONFIGURATION));
                }
            }
        });
    }

    @Override
    @NonNull
    public GestureConfiguration gestureConfiguration() {
        // Gesture configuration is always EMPTY, and changeGestureConfiguration always reports an
        // invalid-response error without changing anything.
        return GestureConfiguration.EMPTY;
    }

    @Override
    public void refreshGestureConfiguration() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onGestureConfigurationRead(gestureConfiguration());
            }
        });
    }

    @Override
    public void changeGestureConfiguration(@NonNull GestureConfiguration gestureConfiguration) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onGestureConfigurationError(BoseWearableException.invalidResponse());
            }
        });
    }

    @Override
    @NonNull
    public DeviceProperties deviceProperties() {
        // Device properties are always EMPTY; refreshDeviceProperties re-sends that same constant.
        return DeviceProperties.EMPTY;
    }

    @Override
    public void refreshDeviceProperties() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDevicePropertiesRead(deviceProperties());
            }
        });
    }

    /**
     * changeAnr, changeCnc and changeName accept their arguments and ignore them, with no listener
     * callback.
     */
    @Override
    public void changeAnr(@NonNull AnrMode anrMode) { }

    @Override
    public void changeCnc(int level, boolean atWarning) { }

    @Override
    public void changeName(@NonNull String name) { }

    /**
     * Returns true only if every enabled sensor is in the available list, so a configuration with
     * nothing enabled passes; the sample period is not checked. Enabling GYROSCOPE on a phone
     * without a gyroscope returns false.
     */
    private boolean validateSensorConfig(@NonNull SensorConfiguration config) {
        final List<SensorType> available = mSensorInfo.availableSensors();
        for (SensorType sensor : config.enabledSensors()) {
            if (! available.contains(sensor)) {
                return false;
            }
        }
        return true;
    }

    private void updateSensorConfig(@NonNull final SensorConfiguration sensorConfiguration) {
        // An equal configuration makes no SensorManager calls at all.
        if (mSensorConfig.equals(sensorConfiguration)) return;

        // Both difference lists must be computed before mSensorConfig is replaced, because they
        // compare against the old configuration. A new sample period counts every sensor as
        // disabled and enabled again, so each is registered anew at the new rate.
        final boolean periodChanged = mSensorConfig.enabledSensorsSamplePeriod() != sensorConfiguration.enabledSensorsSamplePeriod();
        // Example: old {ACCELEROMETER, GYROSCOPE} and new {GYROSCOPE, ROTATION_VECTOR} at the same
        // period give disabled [ACCELEROMETER] and enabled [ROTATION_VECTOR]; with a different
        // period they give [ACCELEROMETER, GYROSCOPE] and [GYROSCOPE, ROTATION_VECTOR].
        final List<SensorType> disabledSensors = new ArrayList<>();
        for (SensorType sensorType : mSensorConfig.enabledSensors()) {
            if (periodChanged || ! sensorConfiguration.enabledSensors().contains(sensorType)) {
                disabledSensors.add(sensorType);
            }
        }

        final List<SensorType> enabledSensors = new ArrayList<>();
        for (SensorType sensorType : sensorConfiguration.enabledSensors()) {
            if (periodChanged || ! mSensorConfig.enabledSensors().contains(sensorType)) {
                enabledSensors.add(sensorType);
            }
        }

        // The configuration is replaced before any SensorManager call, so sensorConfiguration()
        // already returns the new value while sensors are being registered.
        mSensorConfig = sensorConfiguration;

        // Sensors that are no longer enabled are unregistered before newly enabled ones are
        // registered. Sensors enabled in both configurations at the same period are left
        // untouched.
        for (SensorType sensorType : disabledSensors) {
            Sensor sensor = mSensorManager.getDefaultSensor(sensor(sensorType));
            mSensorManager.unregisterListener(mSensorListener, sensor);
        }

        for (SensorType sensorType : enabledSensors) {
            Sensor sensor = mSensorManager.getDefaultSensor(sensor(sensorType));
            // sample period in microseconds
            int updateRate = sensorConfiguration.enabledSensorsSamplePeriod().milliseconds() * 1000;
            // Example: a 20 ms period gives 20 * 1000 = 20000 microseconds, which registerListener
            // takes as its sampling period.
            mSensorManager.registerListener(mSensorListener, sensor, updateRate);
        }
    }

    /**
     * Maps Android sensor constants to SensorType; it is paired with the overload below, and the
     * two switches must list the same four types or events and registrations will no longer match.
     */
    @Nullable
    private static SensorType sensor(int code) {
        switch (code) {
            case Sensor.TYPE_ACCELEROMETER:
                return SensorType.ACCELEROMETER;

            case Sensor.TYPE_GYROSCOPE:
                return SensorType.GYROSCOPE;

            case Sensor.TYPE_ROTATION_VECTOR:
                return SensorType.ROTATION_VECTOR;

            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                return SensorType.GAME_ROTATION_VECTOR;

            default:
                return null;
        }
    }

    /**
     * Maps SensorType back to the Android constant passed to getDefaultSensor when registering or
     * unregistering.
     */
    private static int sensor(@NonNull SensorType type) {
        switch (type) {
            case ACCELEROMETER:
                return Sensor.TYPE_ACCELEROMETER;

            case GYROSCOPE:
                return Sensor.TYPE_GYROSCOPE;

            case ROTATION_VECTOR:
                return Sensor.TYPE_ROTATION_VECTOR;

            case GAME_ROTATION_VECTOR:
                return Sensor.TYPE_GAME_ROTATION_VECTOR;

            default:
                return 0;
        }
    }

    /**
     * LOW, MEDIUM and HIGH map one to one; SENSOR_STATUS_UNRELIABLE and any other code, such as a
     * status not listed here, become UNRELIABLE.
     */
    private VectorAccuracy vectorAccuracy(int code) {
        switch (code) {
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                return VectorAccuracy.LOW;

            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                return VectorAccuracy.MEDIUM;

            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                return VectorAccuracy.HIGH;

            case SensorManager.SENSOR_STATUS_UNRELIABLE:
            default:
                return VectorAccuracy.UNRELIABLE;
        }
    }

}
