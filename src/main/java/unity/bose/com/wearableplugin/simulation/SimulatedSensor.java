/*
 * Base for the simulated sensors: setUpdateRate runs a repeating Handler loop that advances a
 * short timestamp and calls sendUpdate, which subclasses override to emit samples;
 * stopListeningForUpdates ends the loop at its next tick.
 */
package unity.bose.com.wearableplugin.simulation;

import android.os.Handler;

public class SimulatedSensor {
    private Handler handler = new Handler();

    private boolean running = false;

    /**
     * The step is interval*1000 cast to short, so it wraps; an interval of 80 gives 80000, which
     * casts to 14464.
     */
    private short timestamp = 0;

    void stopListeningForUpdates() {
        running = false;
    }

    void setUpdateRate(final int interval) {
        // A loop still pending from an earlier rate or start is dropped, so only one runs.
        handler.removeCallbacksAndMessages(null);

        if(interval <= 0) {
            stopListeningForUpdates();
            return;
        }

        running = true;

        Runnable impl = new Runnable() {
            @Override
            public void run() {
                if(!running) {
                    return;
                }

                //Millisecond -> microsecond
                timestamp += ((short)(interval * 1000));

                sendUpdate(timestamp);

                if(running)
                    handler.postDelayed(this, interval);
            }
        };

        handler. postDelayed(impl, interval);
    }

    public void sendUpdate(short timestamp) {

    }
}
