/*
 * Fake session for a simulated device: open reports the start to the delegate at once and, one
 * second later on the Handler, reports the session as open and completes with a null error; close
 * reports to the listener and delegate immediately.
 */
package unity.bose.com.wearableplugin.simulation;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.tellalin.wearable.wearabledevice.WearableDevice;

import unity.bose.com.wearableplugin.bridging.DeviceWearable;
import unity.bose.com.wearableplugin.bridging.WearableSession;
import unity.bose.com.wearableplugin.bridging.WearableSessionDelegate;
import unity.bose.com.wearableplugin.listeners.Completion;
import unity.bose.com.wearableplugin.listeners.SessionCompletionListener;

public class SimulatedSession implements WearableSession {
    private DeviceWearable device;
    private WearableSessionDelegate delegate;
    private SessionCompletionListener listener;

    SimulatedSession(@NonNull DeviceWearable device, @NonNull SessionCompletionListener listener) {
        this.device = device;
        this.listener = listener;
    }

    @Override
    public DeviceWearable getDevice() {
        return device;
    }

    @Override
    public WearableDevice getWearableDevice() {
        // The cast only works for devices that also implement WearableDevice, such as
        // SimulatedDeviceWearable; others throw ClassCastException.
        return (WearableDevice)device;
    }

    @Override
    public WearableSessionDelegate getDelegate() {
        return delegate;
    }

    @Override
    public void setDelegate(WearableSessionDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Created with the Looper of the constructing thread, which then runs the delayed open.
     */
    private Handler handler = new Handler();

    @Override
    public void open(final Completion<Throwable> completion) {
        if(null != delegate)
            delegate.sessionDidStartOpening(this);

        Runnable postConnectDelay = new Runnable() {
            @Override
            public void run() {
                // The delegate is read when the delayed task runs, so one set after open still
                // gets sessionDidOpen.
                if(null != delegate) {
                    delegate.sessionDidOpen(SimulatedSession.this);
                }

                if(null != completion)
                    completion.completion(null);
            }
        };
        handler.postDelayed(postConnectDelay, 1000);
    }

    @Override
    public void close() {
        // The listener is told before the delegate, both with null and both synchronously.
        if(null != listener)
            listener.onClosed(null);

        if(null != delegate)
            delegate.sessionDidClose(this, null);
    }

    @Override
    public String getFirmwareVersion() {
        return "Simulated Firmware";
    }
}
