package com.tellalin.blecore.eventbus;

/**
 * An event sent through the {@link EventBus}.
 */
public interface Event {
}
