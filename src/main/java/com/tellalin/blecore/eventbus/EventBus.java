package com.tellalin.blecore.eventbus;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One shared bus: each emitted event goes to every listener on the emitting thread.
 */
public final class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    /**
     * Copy-on-write, so a listener may add listeners during emit. Those new listeners miss the
     * event being sent.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    private EventBus() {
    }

    @NonNull
    public static EventBus getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing is deduplicated, and a listener added twice gets each event twice.
     */
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Listeners run in the order added, and an exception from one stops the rest.
     */
    public void emit(@NonNull Event event) {
        for (Listener listener : mListeners) {
            listener.onEvent(event);
        }
    }

    /**
     * Receives the events emitted on the bus.
     */
    public interface Listener {
        void onEvent(@NonNull Event event);
    }
}
