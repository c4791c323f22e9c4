/*
 * Contract for sending queued analytics events; a failed send surfaces as IOException.
 */
package com.tellalin.wearable.analytics;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

interface Uploader
{
    void uploadEvents(@NonNull BlockingQueue<AnalyticsEvent> queue) throws IOException;
}
