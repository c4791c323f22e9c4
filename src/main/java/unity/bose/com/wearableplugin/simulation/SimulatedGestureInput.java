/*
 * Emits a fixed gesture type at random moments: a Handler loop ticks every poll milliseconds,
 * advances a running timestamp and, on about half the ticks, reports the gesture to the listener.
 */
package unity.bose.com.wearableplugin.simulation;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.tellalin.wearable.services.wearablesensor.GestureType;

import java.util.Random;

/**
 * Simulate a limited predetermined set of input types over some arbitrary interval...
 */

public class SimulatedGestureInput {

    /**
     * new Handler() binds to the Looper of the constructing thread, so that thread must have one,
     * and the ticks and listener calls run on it.
     */
    private final Handler handler = new Handler();

    private int timestamp = 0;
    private long interval = 0;

    private boolean running = false;

    private GestureType simulatedType;

    private static Random randomizer = new Random();

    private SimulatedGestureListener listener;

    SimulatedGestureInput(@NonNull GestureType type, @NonNull SimulatedGestureListener listener) {
        simulatedType = type;
        this.listener = listener;
    }

    private void stop() {
        running = false;
        // The pending loop is dropped, so a restart runs only the new one.
        handler.removeCallbacksAndMessages(null);
    }

    void startSimulatingGestures(final long poll) {
        // Zero or negative polls are ignored, leaving any running loop as it was.
        if(poll <= 0)
            return;

        if(running)
            stop();

        running = true;
        interval = poll;
        Runnable impl = new Runnable() {
            @Override
            public void run() {
                if(!running)
                    return;
                // The step is interval*1000, so a 1000 ms poll adds 1000000 per tick.
                timestamp += ((int)(interval * 1000));

                sendUpdate();

                if(running)
                    handler.postDelayed(this, poll);
            }
        };

        handler.postDelayed(impl, poll);
    }

    private void sendUpdate() {

        //50% chance to send update
        int num = randomizer.nextInt(4);

        // nextInt(4) yields 0 to 3, and only 2 and 3 send.
        if(num > 1)
            listener.input(simulatedType, timestamp);
    }
}
