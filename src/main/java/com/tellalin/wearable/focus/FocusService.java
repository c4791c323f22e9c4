/*
 * Declares focus state queries, a setter for one nullable listener, and two actions, requestFocus
 * and refresh. The nested Listener receives focus gained and lost, plus request success or
 * failure, with the failure carrying an exception.
 */
package com.tellalin.wearable.focus;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellalin.wearable.BoseWearableException;

public interface FocusService
{

    boolean hasFocus();

    FocusMode mode();

    boolean isSupported();

    void listener(@Nullable Listener listener);

    void requestFocus();

    void refresh();

    interface Listener
    {
        void focusGained();

        void focusLost();

        void focusRequestSucceeded();

        void focusRequestFailed(@NonNull BoseWearableException exception);
    }
}
