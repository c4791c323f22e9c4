/*
 * Receives session lifecycle events: connection, a DeviceException error, and closure with an
 * integer reason.
 */
package com.tellalin.blecore;

import androidx.annotation.NonNull;

public interface SessionDelegate {
    void sessionConnected(@NonNull Session session);
    void sessionError(@NonNull DeviceException error);
    void sessionClosed(int reason);
}
