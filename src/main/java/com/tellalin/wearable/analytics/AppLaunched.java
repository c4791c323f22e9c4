/*
 * Event queued when Analytics starts and the run is neither the first nor an upgrade; its
 * properties add the app version and build.
 */
package com.tellalin.wearable.analytics;

import android.content.Context;
import android.util.JsonWriter;

import androidx.annotation.NonNull;

import java.io.IOException;

class AppLaunched extends SessionEvent {

    private static final String NAME = "Application Launched";

    AppLaunched(@NonNull String sessionId, @NonNull Context context) {
        super(NAME, sessionId, context);
    }

    @Override
    protected void writeProperties(@NonNull JsonWriter writer) throws IOException {
        super.writeProperties(writer);
        writeBuildAndVersion(writer);
    }
}
