package unity.bose.com.wearableplugin.listeners;

import unity.bose.com.wearableplugin.bridging.WearableSession;

/**
 * Told when a session is connected and when it closes; a close without error passes null.
 */
public interface SessionCompletionListener {
    /**
     * The session is connected but not yet open; WearablePlugin opens it from here.
     */
    void onConnected(WearableSession session);

    void onClosed(Throwable error);
}
