/*
 * Checks the firmware-upgrade lookups against a local StubDownloadServer. Before each test, the
 * server's lookup URL is put into a system property, and it is removed after the test. The check
 * test compares an opened device with the server's newest version and reads sensor and gesture
 * lists for each version. The pairing test reads localized pairing text and an animation URL, and
 * covers two failing product ids. Each test gets a fresh server, and the default locale is
 * restored afterwards because one test changes it.
 */
package com.tellalin.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tellalin.stubs.StubDownloadServer;
import com.tellalin.stubs.StubWearable;
import com.tellalin.wearable.firmwareupgrade.FirmwareUpgrade;
import com.tellalin.wearable.firmwareupgrade.FirmwareUpgradeResult;
import com.tellalin.wearable.firmwareupgrade.HttpException;
import com.tellalin.wearable.firmwareupgrade.PairingInfo;
import com.tellalin.wearable.focus.FocusMode;
import com.tellalin.wearable.services.wearablesensor.GestureType;
import com.tellalin.wearable.services.wearablesensor.SensorType;
import com.tellalin.wearable.wearabledevice.WearableDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

    /**
     * JUnit builds a new instance for each test, so this captures the locale in force before the
     * test body runs, for stopServer to restore.
     */
    private final Locale locale = Locale.getDefault();
    private StubDownloadServer server;

    @Before
    public void startServer() throws IOException {
        server = new StubDownloadServer();
        System.setProperty(FirmwareUpgrade.LOOKUP_URL_PROPERTY, server.lookupUrl());
    }

    @After
    public void stopServer() {
        server.close();
        // Cleared so that lookups made after this class do not reach a server that is already
        // closed.
        System.clearProperty(FirmwareUpgrade.LOOKUP_URL_PROPERTY);
        Locale.setDefault(locale);
    }

    @Test
    public void checkComparesTheDeviceWithTheNewestVersion() throws IOException {
        StubWearable stub = new StubWearable("00:44:55:66:77:01", "Stand-in Wearable");
        WearableDevice device = (WearableDevice) Sessions.configure(FocusMode.IGNORED).open(stub).device();

        FirmwareUpgradeResult result = FirmwareUpgrade.check(device);
        assertEquals("4.5.1", result.currentVersion());
        assertEquals("4.6.0", result.upgradeVersion());
        assertTrue(result.upgradeAvailable());
        assertEquals(2, result.productGeneration());
        // Set.copyOf makes the comparison ignore the order in which the version's sensors are
        // listed.
        assertEquals(Set.of(SensorType.ACCELEROMETER, SensorType.GAME_ROTATION_VECTOR),
                Set.copyOf(result.versionSensorInformation("4.5.1").availableSensors()));
        assertEquals(4, result.versionGestureInformation("4.6.0").availableGestures().size());
        assertEquals(List.of(GestureType.DOUBLE_TAP), result.versionGestureInformation("4.5.1").availableGestures());

        // The device now reports 4.6.0, and idle(0) runs the queued refresh, so the second check
        // sees a current version equal to the newest one and finds no upgrade.
        stub.firmwareRevision("4.6.0");
        device.refreshDeviceInformation();
        Sessions.idle(0);
        assertFalse(FirmwareUpgrade.check(device).upgradeAvailable());
    }

    @Test
    public void pairingInfoAndItsErrors() throws IOException {
        Locale.setDefault(Locale.GERMANY);
        PairingInfo info = FirmwareUpgrade.pairingInfo(StubWearable.PRODUCT_ID);
        assertEquals("Die Taste gedrückt halten, bis das Licht blinkt.", info.description());
        // The pattern leaves only the port open, matching whichever port the local server listens
        // on.
        assertTrue(info.animation().toString().matches("http://127.0.0.1:\\d+/402c/ProductDB/v1/pairing.gif"));

        // The first unknown id only has to fail with some IOException; the second must throw an
        // HttpException carrying status 404.
        assertThrows(IOException.class, () -> FirmwareUpgrade.pairingInfo(0x1234));
        assertEquals(404, assertThrows(HttpException.class, () -> FirmwareUpgrade.pairingInfo(0x4020)).code());
    }
}
