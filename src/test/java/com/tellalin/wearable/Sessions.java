/*
 * Acts as both the session delegate and the scan listener for tests, appending each callback in
 * arrival order to the shared events list, which tests read and trim from the front. configure
 * enables the adapter and sets up the SDK singleton. session scans until the advertised device is
 * reported, and open adds opening and waiting for the connected event. session expects the
 * discovery to be the first entry, so the list must be empty beforehand or the cast fails.
 */
package com.tellalin.wearable;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.tellalin.blecore.DeviceException;
import com.tellalin.blecore.DiscoveredDevice;
import com.tellalin.blecore.ScanError;
import com.tellalin.blecore.ScanListener;
import com.tellalin.blecore.Session;
import com.tellalin.blecore.SessionDelegate;
import com.tellalin.stubs.StubWearable;
import com.tellalin.wearable.focus.FocusMode;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Drives the SDK as an app does: configure, scan for a stand-in wearable, open a session.
 */
public final class Sessions implements SessionDelegate, ScanListener {

    /**
     * Holds plain strings for connected, closed and removed callbacks, and the DeviceException,
     * ScanError or DiscoveredDevice objects themselves.
     */
    public final List<Object> events = new ArrayList<>();

    /**
     * Moves Robolectric's main looper forward by the given virtual time and runs every task due by
     * then; with 0 it runs only what is already due.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Sessions configure(FocusMode focusMode) {
        // Enables the shadow adapter so scans can start; a test that wants Bluetooth off must
        // disable it after configure.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BoseWearable.configure(RuntimeEnvironment.getApplication(), -90, focusMode);
        return new Sessions();
    }

    /** Scans until the stand-in is found and returns its session, not yet opened. */
    public Session session(StubWearable stub) {
        BoseWearable.getInstance().bluetoothManager().startScanning(5, TimeUnit.SECONDS, this);
        stub.advertise(-50);
        // The scan is stopped before the discovery is read back, and the found device is expected
        // as the first recorded event.
        BoseWearable.getInstance().bluetoothManager().stopScanning();
        DiscoveredDevice found = (DiscoveredDevice) events.remove(0);
        Session session = BoseWearable.getInstance().bluetoothManager().session(found);
        session.callback(this);
        return session;
    }

    /** A session with the stand-in, opened and loaded. */
    public Session open(StubWearable stub) {
        Session session = session(stub);
        session.open();
        idle(0);
        // The connected event is removed here so callers see only what happens after the open.
        if (!"connected".equals(events.remove(0))) {
            throw new AssertionError("session did not open");
        }
        return session;
    }

    @Override
    public void sessionConnected(Session session) {
        events.add("connected");
    }

    @Override
    public void sessionError(DeviceException error) {
        events.add(error);
    }

    @Override
    public void sessionClosed(int reason) {
        events.add("closed " + reason);
    }

    @Override
    public void onDeviceFound(DiscoveredDevice device) {
        events.add(device);
    }

    @Override
    public void onDeviceRemoved(DiscoveredDevice device) {
        events.add("removed " + device.name());
    }

    @Override
    public void onError(ScanError error) {
        events.add(error);
    }
}
