/*
 * Event queued when Utils reports an upgrade. Extending AppInstalled gives it the current version
 * and build properties, after which it appends the previous version and build.
 */
package com.tellalin.wearable.analytics;

import android.content.Context;
import android.util.JsonWriter;

import androidx.annotation.NonNull;

import java.io.IOException;

class AppUpgraded extends AppInstalled {

    private static final String NAME = "Application Updated";

    private final String mLastBuild;
    private final String mLastVersion;

    AppUpgraded(@NonNull String sessionId, @NonNull Context context) {
        super(NAME, sessionId, context);
        // Read at construction, which Analytics does before it saves the current version.
        mLastBuild = Utils.getLastBuild(context);
        mLastVersion = Utils.getLastVersion(context);
    }

    @Override
    protected void writeProperties(@NonNull JsonWriter writer) throws IOException {
        super.writeProperties(writer);

        writer.name("previous_version").value(mLastVersion);
        writer.name("previous_build").value(mLastBuild);
    }
}
