/*
 * Session start event, sent under the fixed name "Session Start" with the given session id through
 * SessionEvent.
 */
package com.tellalin.wearable.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

class SessionStartEvent extends SessionEvent
{
    private static final String NAME = "Session Start";

    SessionStartEvent(@NonNull String sessionId, @NonNull Context context)
    {
        super(NAME, sessionId, context);
    }
}
