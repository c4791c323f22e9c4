package unity.bose.com.wearableplugin.bridging;

/**
 * Told as a session opens and closes; a close without error passes null.
 */
public interface WearableSessionDelegate {
    void sessionDidStartOpening(WearableSession session);

    void sessionDidOpen(WearableSession session);

    /**
     * WearablePlugin follows closes through SessionCompletionListener.onClosed and sets no
     * delegate.
     */
    void sessionDidClose(WearableSession session, Throwable error);
}
