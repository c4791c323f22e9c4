/*
 * Sends queued analytics events to a collector as one JSON POST. uploadEvents gets a connection
 * from upload and openConnection, which set the method, timeouts, headers and Basic authorization.
 * It then writes the shared message context and a batch array drained from the queue, and checks
 * the reply status. A status of 300 or above becomes an HTTPException carrying the reply body,
 * which readResponse reads. The API key and context are fixed at construction and reused for every
 * upload.
 */
package com.tellalin.wearable.analytics;

import android.util.Base64;
import android.util.JsonWriter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;

class SegmentUploader implements Uploader
{
    private static final String TAG = SegmentUploader.class.getSimpleName();

    private static final String USER_AGENT = "analytics-android/4.0.9";
    private static final String API_URL = "https://api.segment.io/v1/batch";
    static final String API_URL_PROPERTY = "com.tellalin.wearable.analytics.apiUrl";
    /**
     * Timeouts of 15 000 and 20 000 ms; a stalled server makes the connection calls fail with an
     * IOException once they pass.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 15 * 1000; // 15s
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 20 * 1000; // 20s

    private final String mApiKey;
    /**
     * Written ahead of the events in every upload.
     */
    private final AnalyticsEvent mMessageContext;

    SegmentUploader(@NonNull String apiKey, @NonNull AnalyticsEvent messageContext)
    {
        mApiKey = apiKey;
        mMessageContext = messageContext;
    }

    @Override
    public void uploadEvents(@NonNull BlockingQueue<AnalyticsEvent> queue) throws IOException
    {
        HttpURLConnection connection = null;
        JsonWriter writer = null;

        try
        {
            connection = upload(mApiKey);

            // Because upload turned on chunked streaming, the body goes out as it is written
            // instead of being held until its length is known.
            writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(connection.getOutputStream())));

            writer.beginObject().name("context").beginObject();
            mMessageContext.writeTo(writer);
            writer.name("batch").beginArray();

            // Drains the queue with non-blocking poll until it returns null, so events added by
            // other threads during the loop join this batch; polled events have left the queue
            // whether or not the send then succeeds.
            while (true)
            {
                @Nullable AnalyticsEvent event = queue.poll();

                if (event == null)
                {
                    break;
                }

                // Each event gets its own object in the batch array, filled by its writeTo.
                writer.beginObject();

                event.writeTo(writer);

                writer.endObject();
            }

            writer.endArray().endObject();

            // Buffered JSON must reach the connection before getResponseCode, which completes the
            // request and waits for the reply.
            writer.flush();

            final int responseCode = connection.getResponseCode();

            // Any status of 300 or more counts as a rejection, so a 302 redirect fails just like a
            // 400.
            if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE)
            {
                String errorBody;
                try
                {
                    // A failure to read the body must not hide the status, so a message takes its
                    // place and the HTTPException is still thrown.
                    errorBody = readResponse(connection);
                }
                catch (IOException e)
                {
                    errorBody = "Could not read response body for rejected message: " + e.toString();
                }

                throw new HTTPException(responseCode, connection.getResponseMessage(), errorBody);
            }

        }
        finally
        {
            // A close error is only logged, so it neither masks an exception from the try block
            // nor skips the disconnect below.
            try
            {
                if (writer != null)
                    writer.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Could not close output stream", e);
            }

            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * HttpURLConnection throws from getInputStream on error statuses, so the error stream is read
     * instead when there is one. Lines are joined without separators, so a body with lines "a" and
     * "b" comes back as "ab".
     */
    private String readResponse(@NonNull HttpURLConnection connection) throws IOException
    {
        BufferedReader reader;
        try
        {
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        }
        catch (IOException e)
        {
            // A reply without a body has no error stream either, so the failure stands.
            InputStream errorStream = connection.getErrorStream();
            if (errorStream == null)
            {
                throw e;
            }
            reader = new BufferedReader(new InputStreamReader(errorStream));
        }
        try
        {
            StringBuilder sb = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; )
            {
                sb.append(line);
            }
            return sb.toString();
        }
        finally
        {
            reader.close();
        }
    }

    private static HttpURLConnection upload(@NonNull String apiKey) throws IOException
    {
        // The system property points the upload at another collector, such as one on this machine.
        HttpURLConnection connection = openConnection(System.getProperty(API_URL_PROPERTY, API_URL));
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", authorizationHeader(apiKey));
        connection.setDoOutput(true);
        // A chunk length of 0 asks for the default chunk size.
        connection.setChunkedStreamingMode(0);
        return connection;
    }

    private static HttpURLConnection openConnection(@NonNull String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setDoInput(true);

        return connection;
    }

    private static String authorizationHeader(@NonNull String apiKey)
    {
        // The key is the user name and the password is empty, joined by a colon as HTTP Basic
        // requires, then Base64 encoded without line breaks so the header stays on one line.
        return "Basic " + Base64.encodeToString((apiKey + ":").getBytes(), Base64.NO_WRAP);
    }
}
