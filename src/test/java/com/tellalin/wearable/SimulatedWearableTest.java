/*
 * Tests SimulatedSession, which serves a WearableDevice from the phone's own SensorManager, here a
 * Robolectric shadow with sensors added by each test. The first test opens and closes the session
 * through a Sessions recorder, enables sensors, feeds shadow sensor events and checks how their
 * values are mapped. It then checks the errors for a sensor the phone lacks and for an empty
 * gesture configuration. The second test runs IntentValidator against the simulated device's
 * sensors and against an empty sensor list, and checks that the failure message names each missing
 * item.
 */
package com.tellalin.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.tellalin.wearable.sensordata.GestureIntent;
import com.tellalin.wearable.sensordata.IntentValidator;
import com.tellalin.wearable.sensordata.Quaternion;
import com.tellalin.wearable.sensordata.SensorIntent;
import com.tellalin.wearable.sensordata.SensorValue;
import com.tellalin.wearable.sensordata.Vector;
import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SamplePeriod;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;
import com.tellalin.wearable.services.wearablesensor.SensorType;
import com.tellalin.wearable.simulated.SimulatedSession;
import com.tellalin.wearable.wearabledevice.BaseWearableDeviceListener;
import com.tellalin.wearable.wearabledevice.WearableDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimulatedWearableTest {

    private final List<Object> events = new ArrayList<>();

    /**
     * Runs the tasks already queued on the main looper without advancing virtual time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void simulatedSessionStreamsThePhoneSensors() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowManager = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowManager.addSensor(accelerometer);
        shadowManager.addSensor(rotation);

        SimulatedSession session = new SimulatedSession(sensorManager);
        // Built directly rather than through configure, so no Bluetooth scan takes place; it only
        // records the session's callbacks.
        Sessions recorder = new Sessions();
        session.callback(recorder);
        session.open();
        idle();
        assertEquals(List.of("connected"), recorder.events);

        WearableDevice device = (WearableDevice) session.device();
        // Only the two sensors added to the shadow manager appear, in this order.
        assertEquals(List.of(SensorType.ACCELEROMETER, SensorType.ROTATION_VECTOR),
                device.sensorInformation().availableSensors());
        device.addListener(new BaseWearableDeviceListener() {
            @Override
            public void onSensorDataRead(SensorValue sensorValue) {
                events.add(sensorValue);
            }

            @Override
            public void onSensorConfigurationError(BoseWearableException exception) {
                events.add(exception);
            }

            @Override
            public void onGestureConfigurationError(BoseWearableException exception) {
                events.add(exception);
            }
        });

        SensorConfiguration config = device.sensorConfiguration()
                .enableSensor(SensorType.ACCELEROMETER, SamplePeriod._20_MS)
                .enableSensor(SensorType.ROTATION_VECTOR, SamplePeriod._20_MS);
        device.changeSensorConfiguration(config);
        idle();
        // Applying the configuration registers a listener with the shadow manager, and the first
        // registered one covers the accelerometer.
        assertTrue(shadowManager.hasListener(shadowManager.getListeners().get(0), accelerometer));
        assertEquals(config, device.sensorConfiguration());

        // No idle runs between sending and reading, so the converted values are already recorded
        // when the events have been sent.
        shadowManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1, 2, 3}).setTimestamp(5).build());
        shadowManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[] {0.5f, 0.25f, 0.125f, 1}).setTimestamp(6).build());
        SensorValue vector = (SensorValue) events.remove(0);
        assertEquals(SensorType.ACCELEROMETER, vector.sensorType());
        // The phone's (1, 2, 3) becomes (-1, -3, -2): x is negated, and y and z swap places with
        // both negated.
        assertEquals(new Vector(-1, -3, -2), vector.vector());
        SensorValue quaternion = (SensorValue) events.remove(0);
        // The quaternion (0.5, 0.25, 0.125, 1) gets the same mapping on its first three parts,
        // giving (-0.5, -0.125, -0.25), while the last stays 1.
        assertEquals(new Quaternion(-0.5, -0.125, -0.25, 1), quaternion.quaternion());

        // Adding the gyroscope, which was never added to the phone, fails with code 130, and the
        // empty gesture configuration fails with INVALID_RESPONSE; the two errors arrive in the
        // order of the calls.
        device.changeSensorConfiguration(config.enableSensor(SensorType.GYROSCOPE, SamplePeriod._20_MS));
        device.changeGestureConfiguration(GestureConfiguration.EMPTY);
        idle();
        assertEquals(130, ((BoseWearableException) events.remove(0)).code());
        assertEquals(BoseWearableException.INVALID_RESPONSE, ((BoseWearableException) events.remove(0)).code());

        session.close();
        idle();
        // The recorder still holds the earlier connected event, since nothing removed it.
        assertEquals(List.of("connected", "closed 0"), recorder.events);
    }

    @Test
    public void intentValidationListsEverythingTheDeviceLacks() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // device() is read without opening the session, and its sensor information already
        // includes the added accelerometer.
        WearableDevice device = (WearableDevice) new SimulatedSession(sensorManager).device();

        // Succeeds because the device offers the accelerometer at 20 ms and DOUBLE_TAP is in the
        // gesture set passed as the last argument.
        assertTrue(IntentValidator.validate(
                new SensorIntent(EnumSet.of(SensorType.ACCELEROMETER), EnumSet.of(SamplePeriod._20_MS)),
                device.sensorInformation(),
                new GestureIntent(EnumSet.of(GestureType.DOUBLE_TAP)),
                EnumSet.of(GestureType.DOUBLE_TAP, GestureType.HEAD_NOD)).success());

        // With an empty sensor list and only HEAD_NOD available, the sensor, its sample period and
        // DOUBLE_TAP are all missing.
        Result<Void> result = IntentValidator.validate(
                new SensorIntent(EnumSet.of(SensorType.ACCELEROMETER), EnumSet.of(SamplePeriod._20_MS)),
                SensorInformation.EMPTY,
                new GestureIntent(EnumSet.of(GestureType.DOUBLE_TAP)),
                EnumSet.of(GestureType.HEAD_NOD));
        assertFalse(result.success());
        String message = result.error().getMessage();
        // The message is passed as the assertion text, so a failure shows what the validator
        // reported.
        assertTrue(message, result.error() instanceof IntentsCheckFailedException
                && message.contains(SensorType.ACCELEROMETER.toString())
                && message.contains(SamplePeriod._20_MS.toString())
                && message.contains(GestureType.DOUBLE_TAP.toString()));
    }
}
