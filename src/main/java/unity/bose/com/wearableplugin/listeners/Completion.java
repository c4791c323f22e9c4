package unity.bose.com.wearableplugin.listeners;

/**
 * Called once with the outcome of an operation.
 *
 * @param <T> type of the outcome
 */
public interface Completion<T> {
    /**
     * A session's open passes null here on success and the error on failure.
     */
    void completion(T result);
}
