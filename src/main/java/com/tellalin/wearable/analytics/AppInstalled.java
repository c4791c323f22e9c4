/*
 * Event queued on the app's first run, carrying the app version and build in its properties. The
 * protected constructor lets AppUpgraded reuse this property layout under its own event name.
 */
package com.tellalin.wearable.analytics;

import android.content.Context;
import android.util.JsonWriter;

import androidx.annotation.NonNull;

import java.io.IOException;

class AppInstalled extends SessionEvent {

    private static final String NAME = "Application Installed";

    AppInstalled(@NonNull String sessionId, @NonNull Context context) {
        this(NAME, sessionId, context);
    }

    protected AppInstalled(@NonNull String name, @NonNull String sessionId, @NonNull Context context) {
        super(name, sessionId, context);
    }

    @Override
    protected void writeProperties(@NonNull JsonWriter writer) throws IOException {
        super.writeProperties(writer);
        writeBuildAndVersion(writer);
    }
}
