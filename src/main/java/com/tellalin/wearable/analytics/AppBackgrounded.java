/*
 * Event queued when the last started activity stops without a configuration change; its properties
 * hold the connection id, when one is set, plus the app version and build.
 */
package com.tellalin.wearable.analytics;

import android.content.Context;
import android.util.JsonWriter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

class AppBackgrounded extends ConnectionEvent {

    private static final String NAME = "Application Backgrounded";

    AppBackgrounded(@NonNull String sessionId, @Nullable String connectionId, @NonNull Context context) {
        super(NAME, sessionId, connectionId, context);
    }

    @Override
    protected void writeProperties(@NonNull JsonWriter writer) throws IOException {
        super.writeProperties(writer);
        writeBuildAndVersion(writer);
    }
}
