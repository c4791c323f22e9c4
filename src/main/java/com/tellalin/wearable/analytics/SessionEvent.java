/*
 * Base for session events: adds the session id to the properties BaseEvent writes.
 */
package com.tellalin.wearable.analytics;

import android.content.Context;
import android.util.JsonWriter;

import androidx.annotation.NonNull;

import java.io.IOException;

abstract class SessionEvent extends BaseEvent
{
    private final String mSessionId;

    protected SessionEvent(@NonNull String type, @NonNull String sessionId, @NonNull Context context)
    {
        super(type, context);
        mSessionId = sessionId;
    }

    /**
     * Writes only session_id; a subclass overriding this must call it to keep that field.
     */
    @Override
    protected void writeProperties(@NonNull JsonWriter writer) throws IOException
    {
        writer.name("session_id").value(mSessionId);
    }
}
