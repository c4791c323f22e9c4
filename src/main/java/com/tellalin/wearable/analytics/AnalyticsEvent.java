/*
 * Contract for anything serialized into an upload batch: each implementation writes its own JSON
 * fields.
 */
package com.tellalin.wearable.analytics;

import android.util.JsonWriter;

import androidx.annotation.NonNull;

import java.io.IOException;

interface AnalyticsEvent {

    void writeTo(@NonNull JsonWriter writer) throws IOException;

}
