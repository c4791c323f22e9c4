/*
 * Common base of the track events. The constructor captures the event name, user id, SDK
 * integration name, the app's version and build, and a creation timestamp. writeTo opens the
 * properties object with an sdk block, lets the subclass chain fill it through writeProperties,
 * then closes it and adds timestamps and ids.
 */
package com.tellalin.wearable.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.JsonWriter;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Date;

abstract class BaseEvent implements AnalyticsEvent {

    private final String mUserId;

    private final String mName;
    /**
     * Taken at construction, so originalTimestamp records when the event was created while sentAt
     * records when it is serialized, which can be much later.
     */
    private final Date mTimestamp = new Date();
    private final String mSdkName;
    private final String mVersion;
    private final String mBuild;

    protected BaseEvent(@NonNull String name, @NonNull Context context) {
        mName = name;
        mUserId = Utils.getUserId(context);
        mSdkName = Utils.sdkName();

        final PackageManager packageManager = context.getPackageManager();
        // Defaults kept if the package lookup fails: an empty version and build "0".
        String version = "";
        String build = "0";

        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
            build = String.valueOf(info.versionCode);

        } catch (PackageManager.NameNotFoundException ignored) {
        }

        mVersion = version;
        mBuild = build;
    }

    @Override
    public void writeTo(@NonNull JsonWriter writer) throws IOException {
        // Writes into an object the caller has already begun and leaves that object open.
        writer.name("type").value("track");

        writer.name("event").value(mName)
                .name("properties")
                .beginObject()
                    .name("sdk")
                    .beginObject()
                        .name("build").value(Integer.toString(40009))
                        .name("version").value("4.0.9")
                        .name("integration").value(mSdkName)
                    .endObject();

        // The properties object is still open here; overrides must add fields only and not close
        // it.
        writeProperties(writer);

        writer.endObject();

        writer.name("sentAt").value(Utils.toISO8601String(new Date()));
        writer.name("originalTimestamp").value(Utils.toISO8601String(mTimestamp));

        writer.name("userId").value(mUserId);
        // userId and anonymousId get the same value.
        writer.name("anonymousId").value(mUserId);

    }

    protected abstract void writeProperties(@NonNull JsonWriter writer) throws IOException;

    protected void writeBuildAndVersion(@NonNull JsonWriter writer) throws IOException {
        writer.name("version").value(mVersion);
        writer.name("build").value(mBuild);
    }
}
