/*
 * Event queued when any session closes; it writes only what ConnectionEvent writes, the connection
 * id if one is set.
 */
package com.tellalin.wearable.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

class ConnectionStop extends ConnectionEvent {

    private static final String NAME = "Connection Stop";

    ConnectionStop(@NonNull String sessionId, @NonNull String connectionId, @NonNull Context context) {
        super(NAME, sessionId, connectionId, context);
    }
}
