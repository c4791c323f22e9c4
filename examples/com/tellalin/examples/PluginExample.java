/*
 * Drives the plug-in facade the way a game engine would, under Robolectric. It scans for eight
 * seconds and prints each discovered device. It then opens a session with the first device,
 * selects accelerometer, rotation vector and double tap, prints the resulting configuration and
 * closes. Time passes only while waitFor idles the main looper, so every plug-in call needs a
 * later waitFor before its callbacks run. Samples and gestures reach the Engine listener, and
 * mLastStatus is carried across waitFor calls so that each status change is printed once.
 */
package com.tellalin.examples;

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
import java.util.Arrays;

import unity.bose.com.wearableplugin.WearablePlugin;
import unity.bose.com.wearableplugin.listeners.SensorAndGestureListener;
import unity.bose.com.wearableplugin.unity.UnityWearableDeviceConfiguration;
import unity.bose.com.wearableplugin.unity.UnityWearableDeviceList;

/**
 * Does the game engine's part: drives the plug-in through WearablePlugin on Robolectric and prints
 * what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /**
     * Starts at -1, so the first status read is printed unless the plug-in itself reports -1.
     */
    private int mLastStatus = -1;

    /**
     * Advances the main looper in 100 ms slices and checks the status after each slice, so a
     * change in the middle of a wait is still seen; 400 gives four slices, 150 gives two slices
     * (200 ms in all) and 0 gives none.
     */
    private void waitFor(WearablePlugin plugin, long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (plugin.getConnectionStatus() != mLastStatus) {
                mLastStatus = plugin.getConnectionStatus();
                System.out.println("Connection status " + mLastStatus);
            }
        }
    }

    /**
     * Receives the plug-in's callbacks; only the sample and gesture callbacks are overridden.
     */
    private static class Engine extends BaseWearableDeviceListener implements SensorAndGestureListener {
        /**
         * One counter shared by vector and quaternion samples.
         */
        private int mSamples;

        @Override
        public void onVectorSensorDataRead(short timestamp, SensorType sensor, double[] vector, VectorAccuracy accuracy) {
            // The post-increment compares the old count, so the first three samples print while
            // the counter keeps counting every sample.
            if (mSamples++ < 3) {
                System.out.println("Sample " + sensor + " " + Arrays.toString(vector) + " " + accuracy);
            }
        }

        @Override
        public void onQuaternionSensorDataRead(short timestamp, SensorType sensor, double[] quaternion, QuaternionAccuracy accuracy) {
            // Uses the same counter as vector samples, so after three vector samples at most five
            // quaternions print before the count reaches 8.
            if (mSamples++ < 8) {
                System.out.println("Sample " + sensor + " " + Arrays.toString(quaternion));
            }
        }

        @Override
        public void onGestureReceived(int timestamp, GestureType gesture) {
            System.out.println("Gesture " + gesture + " at " + timestamp);
        }
    }

    @Test
    public void run() {
        WearablePlugin plugin = new WearablePlugin();
        plugin.setListener(new Engine());
        plugin.startScanning(8000);
        // Waits as long as the scan window, so the scan has run its full 8000 ms before it is
        // stopped and the list is read.
        waitFor(plugin, 8000);
        plugin.stopScanning();
        UnityWearableDeviceList devices = plugin.getDiscoveredDevices();
        for (int i = 0; i < devices.getDeviceCount(); i++) {
            System.out.println("Device " + i + ": " + devices.getDevice(i).getName() + " "
                    + devices.getDevice(i).getAddress() + " " + devices.getDevice(i).getRSSI() + " dBm");
        }
        // With nothing found there is no device to open, so the run ends here.
        if (devices.getDeviceCount() == 0) {
            System.out.println("No device found");
            return;
        }

        plugin.openSession(devices.getDevice(0));
        waitFor(plugin, 2000);
        plugin.selectSensor(SensorType.ACCELEROMETER.value());
        waitFor(plugin, 400);
        plugin.selectSensor(SensorType.ACCELEROMETER.value());
        plugin.selectSensor(SensorType.ROTATION_VECTOR.value());
        waitFor(plugin, 400);
        plugin.selectSensor(SensorType.ROTATION_VECTOR.value());
        plugin.selectGesture(GestureType.DOUBLE_TAP.value());
        // Five seconds of looper time let the selected sensors and the gesture deliver callbacks
        // to Engine.
        waitFor(plugin, 5000);

        UnityWearableDeviceConfiguration configuration = plugin.getDeviceConfiguration();
        System.out.println("Configuration: sample period " + configuration.GetSamplePeriod()
                + ", accelerometer on " + configuration.GetSensorIsEnabled(SensorType.ACCELEROMETER.value())
                + ", double tap on " + configuration.GetGestureIsEnabled(GestureType.DOUBLE_TAP.value()));
        plugin.closeSession();
        // A last short idle lets the close run and its status change print.
        waitFor(plugin, 100);
    }
}
