/*
 * Collects app and wearable-connection analytics events into one in-memory queue and uploads them
 * from a background thread. The constructor queues an install, upgrade or launch event plus a
 * session-start event. It then registers activity lifecycle callbacks and an event-bus listener,
 * and starts the uploader thread, so events from the main thread and from bus callbacks all meet
 * in mEventQueue. Every event carries the session id chosen at construction. Foreground,
 * background and connection events also carry mConnectionId, which the bus listener sets when a
 * wearable session opens and clears when any session closes.
 */
package com.tellalin.wearable.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.tellalin.blecore.BluetoothManager;
import com.tellalin.blecore.Device;
import com.tellalin.blecore.eventbus.Event;
import com.tellalin.blecore.eventbus.EventBus;
import com.tellalin.blecore.eventbus.SessionClosedEvent;
import com.tellalin.blecore.eventbus.SessionOpenedEvent;
import com.tellalin.wearable.BoseWearable;
import com.tellalin.wearable.wearabledevice.WearableDevice;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Analytics {

    static final String TAG = "Analytics";

    /**
     * Milliseconds the uploader thread sleeps between upload attempts, so 60000 gives one flush
     * per minute after the first, which runs at once.
     */
    private static final long FLUSH_INTERVAL = 60000L;

    /**
     * Read when the uploader thread starts; true selects DebugUploader, which only logs the batch,
     * and false selects SegmentUploader.
     */
    private static final boolean DEBUG = false;

    private final String mSessionId;

    /**
     * Null until a session whose device is a WearableDevice opens, and null again after any
     * session closes; foreground and background events copy whatever value it holds when they are
     * created.
     */
    @Nullable
    private String mConnectionId;

    private final Context mContext;

    private final BlockingQueue<AnalyticsEvent> mEventQueue;

    public Analytics(@NonNull Context context, @NonNull String apiKey) {
        mContext = context;
        // The queue must exist before the event calls below, which enqueue into it.
        mEventQueue = new LinkedBlockingQueue<>();
        mSessionId = UUID.randomUUID().toString();

        // Exactly one of install, upgrade or launch is queued per construction, chosen by Utils
        // from what it has stored about earlier runs.
        if (Utils.isFirstRun(context)) {
            event(new AppInstalled(mSessionId, context));
            Utils.saveCurrentVersion(context);
        } else if (Utils.isUpgrade(context)) {
            // The event is built before Utils.saveCurrentVersion runs, so the previous build and
            // version it reads are the ones stored before this call.
            event(new AppUpgraded(mSessionId, context));
            Utils.saveCurrentVersion(context);
        } else {
            event(new AppLaunched(mSessionId, context));
        }

        event(new SessionStartEvent(mSessionId, context));

        initApplicationEventListener(context);
        initBroadcastListener(context);

        // Started last, after the lifecycle events are queued and the listeners registered, so the
        // first upload, which runs immediately, already has these events.
        start(context, apiKey);
    }

    public void event(@NonNull AnalyticsEvent event) {
        // The queue is an unbounded LinkedBlockingQueue, so offer never rejects an event; any
        // thread may enqueue while the uploader thread drains.
        mEventQueue.offer(event);
    }

    public void appBackgrounded() {
        Log.i(TAG, "AppBackgrounded");
        event(new AppBackgrounded(mSessionId, mConnectionId, mContext));
    }

    public void appForegrounded() {
        Log.i(TAG, "AppForegrounded");
        event(new AppForegrounded(mSessionId, mConnectionId, mContext));
    }

    private void start(@NonNull final Context context, @NonNull final String apiKey) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MessageContext messageContext = new MessageContext(context);
                final Uploader uploader = DEBUG ? new DebugUploader(messageContext) : new SegmentUploader(apiKey, messageContext);

                // Upload queued events periodically until the thread is interrupted
                while (true) {
                    uploadBatch(uploader);
                    try {
                        Thread.sleep(FLUSH_INTERVAL);
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep is the only exit from this loop.
                        break;
                    }
                }

                Log.i(TAG, "Uploader shut down");
            }
        }, TAG).start();
    }

    @WorkerThread
    private void uploadBatch(@NonNull Uploader uploader) {
        try {
            // An empty queue skips the uploader call, so no empty batch is produced.
            if (!mEventQueue.isEmpty()) {
                uploader.uploadEvents(mEventQueue);
            }
        } catch (UnknownHostException ignored) {
            Log.d(TAG, "No network");
        } catch (IOException e) {
            Log.d(TAG, "Could not upload event: " + e.getMessage());
        }
    }

    @SuppressLint("NewApi")
    private void initApplicationEventListener(@NonNull Context context) {
        Application application = (Application)context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Number of activities between onActivityStarted and onActivityStopped across the
            // whole app.
            private int mNumStarted;
            // Set by each stop from isChangingConfigurations and cleared by the next start.
            private boolean mChangingConfigurations;

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Configuration changes stop an activity and start a new instance of it. Every
                // start and stop is counted, and a start that follows such a stop sends nothing,
                // which keeps a rotation from sending a background/foreground pair.
                if (!mChangingConfigurations) {
                    if (mNumStarted == 0) {
                        appForegrounded();
                    }
                }
                mChangingConfigurations = false;
                mNumStarted++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Example: A starts (0 to 1, foreground sent); B starts before A stops (1 to 2,
                // then 2 to 1, nothing sent); B stops (1 to 0, background sent). A rotating
                // activity stops with the flag true (1 to 0, nothing sent) and its new instance
                // starts without a foreground event.
                mChangingConfigurations = activity.isChangingConfigurations();
                mNumStarted--;
                if (!mChangingConfigurations) {
                    if (mNumStarted == 0) {
                        appBackgrounded();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void initBroadcastListener(@NonNull final Context context) {
        final EventBus.Listener listener = new EventBus.Listener() {
            @Override
            public void onEvent(@NonNull Event event) {

                if (event instanceof SessionOpenedEvent) {
                    // Resolves the session's device through the BoseWearable singleton; sessions
                    // whose device is not a WearableDevice return early, so mConnectionId keeps
                    // its previous value.
                    final BluetoothManager bluetoothManager = BoseWearable.getInstance().bluetoothManager();
                    final String deviceAddress = ((SessionOpenedEvent)event).deviceAddress();
                    final Device device = bluetoothManager.session(bluetoothManager.deviceByAddress(deviceAddress)).device();
                    if (!(device instanceof WearableDevice)) {
                        return;
                    }

                    // A fresh id per wearable session links its ConnectionStart, the matching
                    // ConnectionStop and the foreground and background events between them.
                    mConnectionId = UUID.randomUUID().toString();

                    Log.i(TAG, "Session opened " + deviceAddress);

                    mEventQueue.add(new ConnectionStart(mSessionId, mConnectionId, (WearableDevice)device, context));

                } else if (event instanceof SessionClosedEvent) {
                    Log.i(TAG, "Session closed");

                    // Queued for any closed session with the current connection id, which is
                    // cleared only afterwards.
                    mEventQueue.add(new ConnectionStop(mSessionId, mConnectionId, context));
                    mConnectionId = null;
                }
            }
        };

        EventBus.getInstance().addListener(listener);
    }
}
