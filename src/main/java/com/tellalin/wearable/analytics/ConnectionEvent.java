/*
 * Base for events tied to an optional wearable connection: connection_id is added to the
 * properties only when an id was given, so foreground or background events with no wearable
 * connected carry no such field.
 */
package com.tellalin.wearable.analytics;

import android.content.Context;
import android.util.JsonWriter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

abstract class ConnectionEvent extends SessionEvent {

    @Nullable
    private final String mConnectionId;

    protected ConnectionEvent(@NonNull String name, @NonNull String sessionId, @Nullable String connectionId, @NonNull Context context) {
        super(name, sessionId, context);
        mConnectionId = connectionId;
    }

    @Override
    protected void writeProperties(@NonNull JsonWriter writer) throws IOException {
        super.writeProperties(writer);

        if (mConnectionId != null) {
            writer.name("connection_id").value(mConnectionId);
        }
    }

}
