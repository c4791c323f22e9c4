/*
 * Decodes hand-built byte arrays with the wire format classes of the impl package and checks the
 * values they give. It then encodes changed configurations and checks the bytes, or checks that
 * they read back equal. A change to a configuration returns a configuration, and the original's
 * gyroscope period is checked to be unchanged afterwards. Sensor samples are scaled with the
 * ranges read from sensor information, and device information yields product, sensors, gestures
 * and bonding state from bit fields.
 */
package com.tellalin.wearable.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tellalin.blecore.BondingState;
import com.tellalin.wearable.sensordata.GestureData;
import com.tellalin.wearable.sensordata.Quaternion;
import com.tellalin.wearable.sensordata.SensorValue;
import com.tellalin.wearable.sensordata.Vector;
import com.tellalin.wearable.sensordata.VectorAccuracy;
import com.tellalin.wearable.services.wearablesensor.GestureConfiguration;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.ProductInfo;
import com.tellalin.wearable.services.wearablesensor.SamplePeriod;
import com.tellalin.wearable.services.wearablesensor.SensorConfiguration;
import com.tellalin.wearable.services.wearablesensor.SensorType;
import com.tellalin.wearable.services.wearablesensor.WearableDeviceInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WireFormatsTest {

    @Test
    public void sensorConfigurationChangesAndRoundTrips() {
        // accelerometer off, gyroscope at 40 ms, game rotation vector off, then an unknown sensor
        // and a trailing byte that are skipped.
        BoseWearableSensorConfiguration read = new BoseWearableSensorConfiguration(new byte[] {
                0, 0, 0, 1, 0, 40, 3, 0, 0, 9, 0, 20, 7});
        // allSensors keeps the order of the data and leaves out type 9; enabledSensors holds only
        // entries with a nonzero period, here the gyroscope at 40 ms.
        assertEquals(List.of(SensorType.ACCELEROMETER, SensorType.GYROSCOPE, SensorType.GAME_ROTATION_VECTOR),
                read.allSensors());
        assertEquals(List.of(SensorType.GYROSCOPE), read.enabledSensors());

        // Both sensors are enabled at 20 ms, and the assertions below show that enabled sensors
        // share one period: the gyroscope, read at 40 ms, now reads 20 ms too.
        SensorConfiguration changed = read
                .enableSensor(SensorType.ACCELEROMETER, SamplePeriod._20_MS)
                .enableSensor(SensorType.GAME_ROTATION_VECTOR, SamplePeriod._20_MS);
        assertEquals(SamplePeriod._20_MS, changed.enabledSensorsSamplePeriod());
        assertEquals(SamplePeriod._20_MS, changed.sensorSamplePeriod(SensorType.GYROSCOPE));
        // Enabling a sensor that is already on returns the very same object, even when a different
        // period is asked for.
        assertSame(changed, changed.enableSensor(SensorType.GYROSCOPE, SamplePeriod._80_MS));
        // The original still reads 40 ms, so each enableSensor call gave a new configuration.
        assertEquals(SamplePeriod._40_MS, read.sensorSamplePeriod(SensorType.GYROSCOPE));

        // Each 3-byte entry is the type, then the period as a big-endian short: 20 becomes the
        // bytes 0 and 20. The unknown type 9 read earlier is not written back.
        byte[] data = BoseWearableSensorConfiguration.copy(changed).data();
        assertArrayEquals(new byte[] {0, 0, 20, 1, 0, 20, 3, 0, 20}, data);
        assertEquals(changed, new BoseWearableSensorConfiguration(data));

        // Disabling only the gyroscope leaves the accelerometer and the game rotation vector on,
        // so setting the shared period to 80 ms reaches the accelerometer.
        SensorConfiguration oneOff = changed.disableSensor(SensorType.GYROSCOPE);
        assertEquals(List.of(SensorType.GYROSCOPE), oneOff.disabledSensors());
        assertEquals(SamplePeriod._80_MS,
                oneOff.enabledSensorsSamplePeriod(SamplePeriod._80_MS).sensorSamplePeriod(SensorType.ACCELEROMETER));
        // With nothing enabled there is no shared period, so it reads null; setting one then
        // changes nothing and returns the same object.
        SensorConfiguration allOff = changed.disableAll();
        assertTrue(allOff.enabledSensors().isEmpty());
        assertNull(allOff.enabledSensorsSamplePeriod());
        assertSame(allOff, allOff.enabledSensorsSamplePeriod(SamplePeriod._20_MS));
        // The all-off configuration also survives an encode and decode unchanged.
        assertEquals(allOff, new BoseWearableSensorConfiguration(((BoseWearableSensorConfiguration) allOff).data()));
    }

    @Test
    public void gestureConfigurationChangesAndRoundTrips() {
        // Gesture information is a list of type bytes. The assertion lists only the three typed
        // gestures, so 0x10 is left out.
        BoseWearableGestureInformation info = new BoseWearableGestureInformation(new byte[] {
                GestureType.SINGLE_TAP.value(), GestureType.DOUBLE_TAP.value(), GestureType.HEAD_NOD.value(), 0x10});
        assertEquals(List.of(GestureType.SINGLE_TAP, GestureType.DOUBLE_TAP, GestureType.HEAD_NOD),
                info.availableGestures());
        // Configuration bytes come in pairs of type and enabled flag. Head nod has no pair here,
        // yet allGestures lists it, because the list follows the information passed in.
        BoseWearableGestureConfiguration read = new BoseWearableGestureConfiguration(
                new byte[] {GestureType.SINGLE_TAP.value(), 1, GestureType.DOUBLE_TAP.value(), 0}, info);
        assertEquals(info.availableGestures(), read.allGestures());
        assertEquals(EnumSet.of(GestureType.SINGLE_TAP), read.enabledGestures());

        // Enabling double tap, encoding a copy and decoding it with the same information gives an
        // equal configuration.
        GestureConfiguration changed = read.gestureEnabled(GestureType.DOUBLE_TAP, true);
        BoseWearableGestureConfiguration copy = BoseWearableGestureConfiguration.copy(changed, info);
        assertEquals(changed, new BoseWearableGestureConfiguration(copy.data(), info));
        assertTrue(changed.gestureEnabled(GestureType.DOUBLE_TAP));
        // enableAll turns on all three available gestures and disableAll turns on none;
        // information with no bytes offers no gestures.
        assertEquals(3, changed.enableAll().enabledGestures().size());
        assertTrue(changed.disableAll().enabledGestures().isEmpty());
        assertTrue(new BoseWearableGestureInformation(new byte[0]).availableGestures().isEmpty());
    }

    @Test
    public void gestureDataGivesTypeAndTimestamp() {
        // A type byte followed by a big-endian timestamp read as unsigned: 0xFF 0xFE gives 65534,
        // not -2.
        GestureData data = new BoseWearableGestureData(new byte[] {GestureType.DOUBLE_TAP.value(), (byte) 0xFF, (byte) 0xFE});
        assertEquals(GestureType.DOUBLE_TAP, data.type());
        assertEquals(65534, data.timestamp());
        // Two bytes are too short for a type and a timestamp, so the constructor rejects them.
        assertThrows(IllegalArgumentException.class, () -> new BoseWearableGestureData(new byte[] {1, 2}));
    }

    /**
     * One 12-byte sensor information entry: type, scaled minimum and maximum, raw minimum and
     * maximum, the short 0x1F, and the sample length.
     */
    private static byte[] sensorInfoEntry(SensorType type, int scaled, int raw, int sampleLength) {
        return ByteBuffer.allocate(12).put(type.value()).putShort((short) -scaled).putShort((short) scaled)
                .putShort((short) -raw).putShort((short) raw).putShort((short) 0x1F).put((byte) sampleLength).array();
    }

    @Test
    public void sensorFrameDecodesWithTheScaleOfSensorInformation() {
        // Accelerometer scaled 16 over raw 32, and game rotation vector scaled 1 over raw 16, so
        // raw values are multiplied by 1/2 and 1/16.
        BoseWearableSensorInformation info = new BoseWearableSensorInformation(ByteBuffer.allocate(24)
                .put(sensorInfoEntry(SensorType.ACCELEROMETER, 16, 32, 7))
                .put(sensorInfoEntry(SensorType.GAME_ROTATION_VECTOR, 1, 16, 8)).array());
        // The first available sample period for these entries is 20 ms.
        assertEquals(SamplePeriod._20_MS, info.availableSamplePeriods().get(0));
        // Two samples back to back, each a type, a 2-byte timestamp, then as many bytes as its
        // sample length: 7 for the vector with its accuracy byte and 8 for the quaternion, 21
        // bytes in all.
        byte[] frame = ByteBuffer.allocate(21)
                .put(SensorType.ACCELEROMETER.value()).putShort((short) 300)
                .putShort((short) 32).putShort((short) -32).putShort((short) 0).put(VectorAccuracy.HIGH.value())
                .put(SensorType.GAME_ROTATION_VECTOR.value()).putShort((short) 301)
                .putShort((short) 0).putShort((short) 8).putShort((short) -8).putShort((short) 16).array();

        List<SensorValue> values = BoseWearableSensorValue.fromData(frame, info);
        assertEquals(2, values.size());
        assertEquals(300, values.get(0).timestamp());
        // Raw 32, -32 and 0 times 16/32 give 16, -16 and 0.
        assertEquals(new Vector(16, -16, 0), values.get(0).vector());
        assertEquals(VectorAccuracy.HIGH, values.get(0).vectorAccuracy());
        assertEquals(SensorType.GAME_ROTATION_VECTOR, values.get(1).sensorType());
        // Raw 0, 8, -8 and 16 divided by 16 give 0, 0.5, -0.5 and 1.
        assertEquals(new Quaternion(0, 0.5, -0.5, 1), values.get(1).quaternion());
    }

    @Test
    public void wearableDeviceInformationGivesProductInfoAndStatus() {
        // 19 bytes: two leading bytes, product id, variant, a 4-byte sensor bit field, a 4-byte
        // gesture bit field, three further fields and the 2-byte device status.
        byte[] data = ByteBuffer.allocate(19).put((byte) 1).put((byte) 2)
                .putShort((short) ProductInfo.PRODUCT_BOSE_FRAMES).put((byte) ProductInfo.BOSE_FRAMES_RONDO)
                .putInt(0b1001).putInt(0b10).put((byte) 20).putShort((short) 100).put((byte) 3)
                .putShort((short) 0b11).array();
        WearableDeviceInformation info = new BoseWearableDeviceInformation(data);
        assertEquals(new BoseWearableProductInfo((short) ProductInfo.PRODUCT_BOSE_FRAMES, (byte) 2), info.productInfo());
        assertEquals("Rondo", info.productInfo().variantName());
        // Sensor bits 0b1001, that is bits 0 and 3, give accelerometer and game rotation vector;
        // gesture bits 0b10 give double tap.
        assertEquals(EnumSet.of(SensorType.ACCELEROMETER, SensorType.GAME_ROTATION_VECTOR), info.availableSensors());
        assertEquals(EnumSet.of(GestureType.DOUBLE_TAP), info.availableGestures());
        // Status 0b11 sets both bonding bits, read as enabled and required.
        assertEquals(EnumSet.of(BondingState.ENABLED, BondingState.REQUIRED), info.deviceStatus().bondingState());
        // The product id is read as unsigned 16 bits, so a short of -1 gives 0xFFFF, 65535.
        assertEquals(0xFFFF, new BoseWearableProductInfo((short) -1, (byte) -1).id());
    }
}
