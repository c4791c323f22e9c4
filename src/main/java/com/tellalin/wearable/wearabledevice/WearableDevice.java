package com.tellalin.wearable.wearabledevice;

import androidx.annotation.NonNull;

import com.tellalin.blecore.Device;
import com.tellalin.blecore.deviceinformation.DeviceInformation;
import com.tellalin.wearable.Result;
import com.tellalin.wearable.sensordata.GestureIntent;
import com.tellalin.wearable.sensordata.SensorIntent;
import com.tellalin.wearable.services.bmap.AnrMode;
import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorInformation;
import com.tellalin.wearable.services.wearablesensor.WearableDeviceInformation;

/**
 * Represents a physical Bose device that provides data from its onboard sensors (e.g. motion data).
 */
public interface WearableDevice extends Device {

    /**
     * Adds a listener to the WearableDevice, in order to receive callbacks for events that are
     * emitted by the device.
     *
     * @param listener the listener to add.
     */
    void addListener(@NonNull WearableDeviceListener listener);

    /**
     * Removes a listener from the WearableDevice.
     *
     * @param listener the listener to remove.
     * @return {@code true} if successful, {@code false} otherwise.
     */
    boolean removeListener(@NonNull WearableDeviceListener listener);

    /**
     * Returns the name of the device. This value is set by the
     * {@link WearableDeviceListener#onFocusGained} call, which happens when you call the
     * {@link #requestFocus()} method.
     *
     * @return the {@code String} name of the device
     */
    @NonNull
    String name();

    /**
     * Requests that the name of the device be changed to the {@code String} value passed in.
     *
     * @param name the name to change to
     */
    void changeName(@NonNull String name);

    /**
     * Validates data for sensor and gesture intents.
     *
     * @param sensor  The {@link SensorIntent} to validate.
     * @param gesture The {@link GestureIntent}, if any, to validate.
     */
    Result<Void> validateIntents(@NonNull SensorIntent sensor, @NonNull GestureIntent gesture);

    /**
     * Returns the device information.
     *
     * @return the {@link DeviceInformation} instance.
     */
    @NonNull
    DeviceInformation deviceInformation();

    /**
     * Request the {@link DeviceInformation} from the device.
     */
    void refreshDeviceInformation();

    /**
     * Returns the Wearable Device information.
     *
     * @return the {@link WearableDeviceInformation} instance.
     */
    @NonNull
    WearableDeviceInformation wearableDeviceInformation();

    /**
     * Request the {@link WearableDeviceInformation} from the device.
     */
    void refreshWearableDeviceInformation();

    /**
     * Returns the sensor device information.
     *
     * @return the {@link SensorInformation} instance.
     */
    @NonNull
    SensorInformation sensorInformation();

    /**
     * Request the {@link SensorInformation} from the device.
     */
    void refreshSensorInformation();

    /**
     * Returns the sensor device configuration.
     *
     * @return the {@link SensorConfiguration} instance.
     */
    @NonNull
    SensorConfiguration sensorConfiguration();

    /**
     * Attempts to change the sensor device configuration in order to specify the sensors from which
     * you want to receive data.
     *
     * @param config the {@link SensorConfiguration} to enable or disable sensors.
     */
    void changeSensorConfiguration(@NonNull SensorConfiguration config);

    /**
     * Request the {@link SensorConfiguration} from the device.
     */
    void refreshSensorConfiguration();

    /**
     * Returns the gesture configuration for the device.
     *
     * @return the {@link GestureConfiguration} instance.
     */
    @NonNull
    GestureConfiguration gestureConfiguration();

    /**
     * Attempts to change the gesture configuration in order to specify the sensors from which you
     * want to receive data.
     *
     * @param gestureConfiguration the {@link GestureConfiguration} to enable or disable
     *                             Gesture notifications.
     */
    void changeGestureConfiguration(@NonNull GestureConfiguration gestureConfiguration);

    /**
     * Request the {@link GestureConfiguration} from the device.
     */
    void refreshGestureConfiguration();

    /**
     * Returns the DeviceProperties instance
     * @return the {@link DeviceProperties} instance.
     */
    @NonNull
    DeviceProperties deviceProperties();

    /**
     * Tries to refresh the state of the device properties object in the in this {@link WearableDevice} implementation.
     */
    void refreshDeviceProperties();


    /**
     * Change the Active Noise Reduction level for the device.
     *
     * @param anrMode an {@link AnrMode}
     */
    void changeAnr(@NonNull AnrMode anrMode);

    /**
     * Change the Custom Noise Cancelation level for the device.
     *
     * @param value the CNC value
     * @param adpative if the level is adaptive
     */
    void changeCnc(int value, boolean adpative);


    /**
     * Tells whether this client currently holds focus; interaction before focus is gained should
     * not be expected to deliver sensor notifications.
     */
    boolean hasFocus();

    /**
     * Request focus access of this Wearable Device.
     * <p>
     * Note that you do not need to explicitly request focus if you are using the SDK-managed
     * connection lifecycle model. In that case you can wait until {@link WearableDeviceListener#onFocusGained} is
     * called to start interacting with the device. You may, however, wish to explicitly request
     * focus if you are using the developer-managed connection lifecycle model. In that case this
     * API provides an optimization by allowing the app to reserve focus prior to connecting. Then,
     * once the connection is established, the app can immediately start interacting with the device.
     * <p>
     * This call asynchronous. A successful focus request will result in a {@link WearableDeviceListener#onFocusRequestSucceeded()}
     * call on any {@link WearableDeviceListener}s that are currently registered. If the request
     * fails then {@link WearableDeviceListener#onFocusRequestFailed(com.tellalin.wearable.BoseWearableException)} will be called instead.
     */
    void requestFocus();

    /**
     * Return if sensor intents sent to the wearable device are being suspended
     *
     * @return if the sensor intents are suspended
     */
    boolean suspended();
}
