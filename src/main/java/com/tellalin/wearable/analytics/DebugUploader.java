/*
 * Uploader that builds the whole batch as JSON in memory and writes it to the log instead of
 * sending it. It drains the shared queue with poll until poll returns null, so events added during
 * the drain are included, and it wraps each event in its own object.
 */
package com.tellalin.wearable.analytics;

import android.util.JsonWriter;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.StringWriter;
import java.util.concurrent.BlockingQueue;

class DebugUploader implements Uploader {

    private static final String TAG = "DebugUploader";

    private final AnalyticsEvent mMessageContext;

    DebugUploader(@NonNull AnalyticsEvent messageContext) {
        mMessageContext = messageContext;
    }

    @Override
    public void uploadEvents(@NonNull BlockingQueue<AnalyticsEvent> events) throws IOException {
        StringWriter out = new StringWriter();
        JsonWriter writer = new JsonWriter(out);
        writer.beginObject().name("context").beginObject();
        // MessageContext.writeTo ends with endObject, which closes the context object begun on the
        // line above.
        mMessageContext.writeTo(writer);
        writer.name("batch").beginArray();

        while (true) {
            AnalyticsEvent event = events.poll();
            if (event == null) {
                break;
            }
            writer.beginObject();
            event.writeTo(writer);
            writer.endObject();
        }

        writer.endArray().endObject();
        writer.close();

        Log.i(TAG, "Upload batch: " + out.toString());
    }
}
