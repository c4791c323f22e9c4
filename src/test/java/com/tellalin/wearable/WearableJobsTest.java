/*
 * Tests the jobs a loaded WearableDevice runs against StubWearable devices: sensor configuration
 * and timed samples, gestures, focus under manual and ignored modes, bonding during open, device
 * properties and product authentication. Devices are opened through Sessions and get one shared
 * listener that appends its callbacks to heard. Each test asserts on that list in arrival order
 * after moving virtual time with Sessions.idle. The bonding tests drive the session directly with
 * delegates built by bonding and watch the Sessions events instead.
 */
package com.tellalin.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.util.Base64;

import com.tellalin.blecore.DeviceException;
import com.tellalin.blecore.Session;
import com.tellalin.blecore.SessionBondingDelegate;
import com.tellalin.stubs.StubWearable;
import com.tellalin.wearable.focus.FocusMode;
import com.tellalin.wearable.sensordata.GestureData;
import com.tellalin.wearable.sensordata.GestureIntent;
import com.tellalin.wearable.sensordata.Quaternion;
import com.tellalin.wearable.sensordata.SensorIntent;
import com.tellalin.wearable.sensordata.SensorValue;
import com.tellalin.wearable.sensordata.Vector;
import com.tellalin.wearable.services.bmap.AnrMode;
import com.tellalin.wearable.services.bmap.CloudChallenge;
import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SamplePeriod;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorType;
import com.tellalin.wearable.wearabledevice.BaseWearableDeviceListener;
import com.tellalin.wearable.wearabledevice.DeviceProperties;
import com.tellalin.wearable.wearabledevice.ProductAuthenticator;
import com.tellalin.wearable.wearabledevice.ProductAuthenticatorListener;
import com.tellalin.wearable.wearabledevice.WearableDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class WearableJobsTest {

    /**
     * Filled in callback order by the listener below; JUnit makes a new instance for each test, so
     * every test starts with an empty list.
     */
    private final List<Object> heard = new ArrayList<>();

    /**
     * Records sensor, gesture, focus and device-property callbacks; callbacks not overridden here
     * leave no entry.
     */
    private final BaseWearableDeviceListener listener = new BaseWearableDeviceListener() {
        @Override
        public void onSensorConfigurationChanged(SensorConfiguration config) {
            heard.add(config);
        }

        @Override
        public void onSensorConfigurationError(BoseWearableException exception) {
            heard.add(exception);
        }

        @Override
        public void onSensorDataRead(SensorValue value) {
            heard.add(value);
        }

        @Override
        public void onGestureConfigurationChanged(GestureConfiguration config) {
            heard.add(config);
        }

        @Override
        public void onGestureDataRead(GestureData data) {
            heard.add(data);
        }

        @Override
        public void onFocusGained() {
            heard.add("focus gained");
        }

        @Override
        public void onFocusLost() {
            heard.add("focus lost");
        }

        @Override
        public void onFocusRequestSucceeded() {
            heard.add("focus request succeeded");
        }

        @Override
        public void onDevicePropertiesRead(DeviceProperties properties) {
            heard.add(properties);
        }
    };

    private WearableDevice open(StubWearable stub, FocusMode focusMode) {
        WearableDevice device = (WearableDevice) Sessions.configure(focusMode).open(stub).device();
        // The listener is added only after the open has finished, so no callback from loading is
        // recorded and heard is empty when a test starts its first job.
        device.addListener(listener);
        return device;
    }

    /**
     * Builds on the device's current configuration and enables both sensors at a 20 ms sample
     * period.
     */
    private static SensorConfiguration accelerometerAndGameRotation(WearableDevice device) {
        return device.sensorConfiguration()
                .enableSensor(SensorType.ACCELEROMETER, SamplePeriod._20_MS)
                .enableSensor(SensorType.GAME_ROTATION_VECTOR, SamplePeriod._20_MS);
    }

    @Test
    public void sensorConfigurationBringsScaledSamples() {
        StubWearable stub = new StubWearable("00:33:44:55:66:01", "Stand-in Wearable");
        WearableDevice device = open(stub, FocusMode.IGNORED);
        SensorConfiguration config = accelerometerAndGameRotation(device);

        device.changeSensorConfiguration(config);
        Sessions.idle(0);
        // At time 0 the only callback is the changed configuration; no sample is due yet.
        assertEquals(config.enabledSensors(), ((SensorConfiguration) heard.remove(0)).enabledSensors());
        assertTrue(heard.isEmpty());

        // One 20 ms period later there is one sample for each enabled sensor, accelerometer first,
        // stamped 20.
        Sessions.idle(20);
        SensorValue accelerometer = (SensorValue) heard.remove(0);
        SensorValue rotation = (SensorValue) heard.remove(0);
        assertEquals(new Vector(0, 0, 1), accelerometer.vector());
        assertEquals(SensorType.GAME_ROTATION_VECTOR, rotation.sensorType());
        assertEquals(new Quaternion(0, 0, 0, 1), rotation.quaternion());
        assertEquals(20, rotation.timestamp());
        Sessions.idle(40);
        // 40 more ms is two more periods for each of the two sensors: 2 × 2 = 4 samples.
        assertEquals(4, heard.size());
        assertNotEquals("a later sample", accelerometer, heard.get(0));

        heard.clear();
        // The write is refused with 0x80, and that same value comes back as the code of the
        // configuration error.
        stub.refuseWrites(0x80);
        device.changeSensorConfiguration(device.sensorConfiguration().disableAll());
        Sessions.idle(0);
        assertEquals(0x80, ((BoseWearableException) heard.get(0)).code());
    }

    @Test
    public void gestureConfigurationBringsGestures() {
        StubWearable stub = new StubWearable("00:33:44:55:66:02", "Stand-in Wearable");
        WearableDevice device = open(stub, FocusMode.IGNORED);

        device.changeGestureConfiguration(device.gestureConfiguration().gestureEnabled(GestureType.DOUBLE_TAP, true));
        Sessions.idle(0);
        assertEquals(EnumSet.of(GestureType.DOUBLE_TAP), ((GestureConfiguration) heard.remove(0)).enabledGestures());

        // Only one GestureData is recorded, so the 0x10 report produces no callback, while
        // DOUBLE_TAP's own value does.
        stub.gesture((byte) 0x10);
        stub.gesture(GestureType.DOUBLE_TAP.value());
        Sessions.idle(0);
        assertEquals(1, heard.size());
        assertEquals(GestureType.DOUBLE_TAP, ((GestureData) heard.get(0)).type());
    }

    @Test
    public void manualFocusIsRequestedAndLost() {
        StubWearable stub = new StubWearable("00:33:44:55:66:03", "Stand-in Wearable");
        // In MANUAL mode the device starts without focus and must request it.
        WearableDevice device = open(stub, FocusMode.MANUAL);
        assertFalse(device.hasFocus());

        device.requestFocus();
        Sessions.idle(0);
        // A focus request reports success before focus is gained.
        assertEquals(List.of("focus request succeeded", "focus gained"), heard);
        assertTrue(device.hasFocus());

        heard.clear();
        stub.otherClientTakesFocus();
        Sessions.idle(0);
        assertEquals(List.of("focus lost"), heard);
        device.changeSensorConfiguration(accelerometerAndGameRotation(device));
        Sessions.idle(100);
        // Index 0 holds the focus loss; without focus the configuration fails with NO_FOCUS, and a
        // size of 2 shows that no configuration change or sample arrived within 100 ms.
        assertEquals(WearableDeviceException.NO_FOCUS, ((BoseWearableException) heard.get(1)).code());
        assertEquals(2, heard.size());

        // Renaming without focus leaves the stub's product name unchanged.
        device.changeName("Renamed");
        Sessions.idle(0);
        assertEquals("Stand-in Wearable", stub.productName());

        // configure runs again with IGNORED, and a device opened under that mode has focus at
        // once, without a request.
        WearableDevice ignoring = open(new StubWearable("00:33:44:55:66:04", "Stand-in Wearable"), FocusMode.IGNORED);
        assertTrue(ignoring.hasFocus());
    }

    @Test
    public void bondingRequiredWaitsForPairingMode() {
        StubWearable stub = new StubWearable("00:33:44:55:66:05", "Stand-in Wearable").pairingRequired();
        Sessions app = Sessions.configure(FocusMode.IGNORED);
        Session session = app.session(stub);
        session.open();
        Sessions.idle(0);
        // Without a bonding delegate, opening a device that needs pairing ends in a close with
        // reason 15 and no connected event.
        assertEquals(List.of("closed 15"), app.events);

        app.events.clear();
        List<Object> intents = new ArrayList<>();
        // The same session is opened again, now with a delegate: when bonding is required it
        // validates intents and puts the stub into pairing mode, and when bonding starts it
        // records the step.
        session.bondingDelegate(bonding(s -> {
            // Intents checked at this point fail with MISSING_REQUIRED_DATA, since the device has
            // not finished loading.
            intents.add(((WearableDevice) s.device()).validateIntents(SensorIntent.EMPTY, GestureIntent.EMPTY).error());
            stub.enterPairingMode();
        }, s -> intents.add("bonding")));
        session.open();
        // 1000 ms of virtual time is enough for bonding and loading to end with a connected event.
        Sessions.idle(1000);
        assertEquals(BoseWearableException.MISSING_REQUIRED_DATA, ((BoseWearableException) intents.get(0)).code());
        assertEquals("bonding", intents.get(1));
        assertEquals(List.of("connected"), app.events);

        WearableDevice device = (WearableDevice) session.device();
        // Once loaded, the device accepts the accelerometer at 20 ms together with DOUBLE_TAP, but
        // rejects TOUCH_AND_HOLD.
        assertTrue(device.validateIntents(
                new SensorIntent(EnumSet.of(SensorType.ACCELEROMETER), EnumSet.of(SamplePeriod._20_MS)),
                new GestureIntent(EnumSet.of(GestureType.DOUBLE_TAP))).success());
        assertFalse(device.validateIntents(SensorIntent.EMPTY,
                new GestureIntent(EnumSet.of(GestureType.TOUCH_AND_HOLD))).success());
    }

    /** A bonding delegate that does one thing when bonding is required and one when it starts. */
    private static SessionBondingDelegate bonding(Consumer<Session> required, Consumer<Session> inProgress) {
        // Each callback only forwards the session to its consumer, which may close the session or
        // change the stub.
        return new SessionBondingDelegate() {
            @Override
            public void bondingRequired(Session s) {
                required.accept(s);
            }

            @Override
            public void bondingInProgress(Session s) {
                inProgress.accept(s);
            }
        };
    }

    @Test
    public void bondingDeclinedCutShortOrLostEndsTheOpenOnce() {
        // Each of the three cases must end the open with exactly one error and nothing after it,
        // even across long idles.
        Sessions app = Sessions.configure(FocusMode.IGNORED);
        StubWearable declined = new StubWearable("00:33:44:55:66:08", "Stand-in Wearable").pairingRequired();
        Session session = app.session(declined);
        // Closing from bondingRequired counts as a cancel.
        session.bondingDelegate(bonding(Session::close, s -> { }));
        session.open();
        Sessions.idle(1000);
        assertEquals(DeviceException.CANCELLED, ((DeviceException) app.events.remove(0)).code());
        assertTrue(app.events.isEmpty());

        StubWearable cutShort = new StubWearable("00:33:44:55:66:09", "Stand-in Wearable").pairingRequired();
        session = app.session(cutShort);
        // Here the close comes from bondingInProgress, after the stub entered pairing mode; the
        // 15000 ms idle shows that no second event follows.
        session.bondingDelegate(bonding(s -> cutShort.enterPairingMode(), Session::close));
        session.open();
        Sessions.idle(15000);
        assertEquals(DeviceException.CANCELLED, ((DeviceException) app.events.remove(0)).code());
        assertTrue(app.events.isEmpty());

        StubWearable lost = new StubWearable("00:33:44:55:66:0A", "Stand-in Wearable").pairingRequired();
        session = app.session(lost);
        session.bondingDelegate(bonding(s -> { }, s -> { }));
        session.open();
        Sessions.idle(0);
        // The device reports pairing mode twice, the user has not accepted the bond yet, and then
        // the link is lost.
        lost.enterPairingMode();
        lost.enterPairingMode();
        // Makes the shadow device's createBond report false.
        shadowOf(lost.device()).setCreatedBond(false);
        Sessions.idle(0);
        // A GATT disconnect with status 8 then ends the open with DISCONNECTED_BY_DEVICE, reported
        // once.
        shadowOf(lost.device()).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        Sessions.idle(15000);
        assertEquals(DeviceException.DISCONNECTED_BY_DEVICE, ((DeviceException) app.events.remove(0)).code());
        assertTrue(app.events.isEmpty());
    }

    @Test
    public void devicePropertiesAreReadAndChanged() {
        StubWearable stub = new StubWearable("00:33:44:55:66:06", "Stand-in Wearable");
        WearableDevice device = open(stub, FocusMode.IGNORED);
        DeviceProperties properties = device.deviceProperties();
        // These values are available right after open, without a refresh.
        assertEquals("1.2.3", properties.protocolVersion());
        assertEquals(32, properties.guid().length());
        assertEquals(11, properties.cnc().steps());
        assertEquals(5, properties.cnc().currentStep());
        assertEquals(AnrMode.HIGH, properties.anr().current());
        assertEquals(List.of(AnrMode.OFF, AnrMode.HIGH, AnrMode.WIND, AnrMode.LOW), properties.anr().supported());
        assertEquals(80, properties.batteryLevel());
        assertTrue(properties.authenticationSupported());

        // The three changes are queued together, and the last DeviceProperties callback after
        // idle(0) carries all of them.
        device.changeName("Renamed");
        device.changeCnc(2, true);
        device.changeAnr(AnrMode.WIND);
        Sessions.idle(0);
        DeviceProperties changed = (DeviceProperties) heard.get(heard.size() - 1);
        assertEquals("Renamed", changed.productName());
        assertEquals(2, changed.cnc().currentStep());
        assertEquals(AnrMode.WIND, changed.anr().current());

        // After the stub's level drops to 79, refreshDeviceProperties reads it and the newest
        // callback shows 79.
        stub.batteryLevel(79);
        device.refreshDeviceProperties();
        Sessions.idle(0);
        assertEquals(79, ((DeviceProperties) heard.get(heard.size() - 1)).batteryLevel());
    }

    @Test
    public void productAuthenticationExchange() {
        StubWearable stub = new StubWearable("00:33:44:55:66:07", "Stand-in Wearable");
        // The same opened device also serves as a ProductAuthenticator.
        ProductAuthenticator device = (ProductAuthenticator) open(stub, FocusMode.IGNORED);
        List<Result<?>> results = new ArrayList<>();
        device.addProductAuthenticatorListener(new ProductAuthenticatorListener() {
            @Override
            public void onRotatingPublicKey(Result<Void> result) {
                results.add(result);
            }

            @Override
            public void onEcdhePublicKey(Result<Void> result) {
                results.add(result);
            }

            @Override
            public void onChallenge(Result<CloudChallenge> result) {
                results.add(result);
            }
        });
        // NO_WRAP keeps the Base64 string on one line; the same key text is passed to all three
        // requests.
        String key = Base64.encodeToString(new byte[32], Base64.NO_WRAP);
        device.rotatingPublicKey("0123456789abcdef", "1700000000", key);
        device.ecdhePublicKey("0123456789abcdef", key);
        device.challenge("1700000001", key);
        // All three requests are queued before idle(0), and their results arrive in the order they
        // were sent.
        Sessions.idle(0);
        assertTrue(results.get(0).success() && results.get(1).success());
        CloudChallenge challenge = (CloudChallenge) results.get(2).value();
        // The challenge echoes the timestamp it was given; only the length of the ECDHE string and
        // the presence of a signature are checked.
        assertEquals("1700000001", challenge.timestamp());
        assertEquals(88, challenge.ecdhe().length());
        assertNotNull(challenge.signature());

        // Failing the next BMAP request with 0x06 makes the repeated ECDHE call report a failed
        // result as the fourth entry.
        stub.failNextBmapRequest(0x06);
        device.ecdhePublicKey("0123456789abcdef", key);
        Sessions.idle(0);
        assertFalse(results.get(3).success());
    }
}
