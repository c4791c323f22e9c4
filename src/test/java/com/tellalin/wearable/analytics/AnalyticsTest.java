/*
 * Runs the analytics uploader against a local HTTP collector and checks the batches it posts.
 * Before each test a new StubCollector starts on a free port, and the SegmentUploader address
 * property is pointed at it so that the test's uploads land there. After each test the server is
 * stopped. The first test reads batches in arrival order: install and session start, then launch,
 * then connection and foreground events carrying device properties taken from StubWearable. The
 * second test has the collector answer 500 and checks that uploadEvents throws with that code and
 * leaves the queue it was given empty.
 */
package com.tellalin.wearable.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;

import com.tellalin.blecore.Session;
import com.tellalin.stubs.StubCollector;
import com.tellalin.stubs.StubWearable;
import com.tellalin.wearable.Sessions;
import com.tellalin.wearable.focus.FocusMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Replaced before each test; the tests read uploaded batches from it in arrival order.
     */
    private StubCollector collector;

    @Before
    public void startCollector() throws IOException {
        collector = new StubCollector();
        // Set before the test builds any Analytics or SegmentUploader, and overwritten by each
        // test with its own collector's port.
        System.setProperty(SegmentUploader.API_URL_PROPERTY, collector.url());
    }

    /**
     * The property stays set: the upload threads run on, and must only ever reach this machine.
     */
    @After
    public void stopCollector() {
        collector.close();
    }

    /**
     * Waits up to the given number of seconds for the next posted body and returns its batch
     * array; a timeout fails the test at assertNotNull.
     */
    private JSONArray nextBatch(long seconds) throws Exception {
        String batch = collector.nextBatch(seconds, TimeUnit.SECONDS);
        assertNotNull("no batch arrived", batch);
        return new JSONObject(batch).getJSONArray("batch");
    }

    /**
     * Event names of a batch in upload order; an entry without an event string makes getString
     * throw JSONException.
     */
    private static List<String> names(JSONArray batch) throws JSONException {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < batch.length(); i++) {
            names.add(batch.getJSONObject(i).getString("event"));
        }
        return names;
    }

    @Test
    public void eventsOfTheAppAndItsSessionsAreUploaded() throws Exception {
        // The app under test has a version name, as every released app does.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.0";
        // The first Analytics built on this test's application is expected to report an install,
        // and its first batch also carries the context blocks checked below.
        new Analytics(RuntimeEnvironment.getApplication(), "key");
        // Read raw rather than through nextBatch, because the context object sits beside batch in
        // the posted body.
        String first = collector.nextBatch(10, TimeUnit.SECONDS);
        assertNotNull(first);
        JSONObject context = new JSONObject(first).getJSONObject("context");
        for (String block : new String[] {"app", "device", "os", "screen"}) {
            assertTrue(block, context.has(block));
        }
        assertEquals(List.of("Application Installed", "Session Start"),
                names(new JSONObject(first).getJSONArray("batch")));

        Sessions app = Sessions.configure(FocusMode.IGNORED);
        // Built a second time on the same application, it is expected to report a launch instead
        // of an install, so what the first instance records must still be there.
        new Analytics(RuntimeEnvironment.getApplication(), "key");
        assertEquals(List.of("Application Launched", "Session Start"), names(nextBatch(10)));

        // Opening and closing one session is expected to give exactly one Connection Start and one
        // Connection Stop.
        Session session = app.open(new StubWearable("00:55:66:77:88:01", "Stand-in Wearable"));
        session.close();
        Sessions.idle(0);
        // The screen is rotated once before the app is left.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Configuration rotated = new Configuration(activity.get().getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The expected list below has a single Foregrounded and a single Backgrounded, so this
        // rotation of the running activity must not add another pair.
        activity.configurationChange(rotated);
        activity.stop();

        // The four events are expected together in one batch, which is given up to 70 seconds to
        // arrive.
        JSONArray later = nextBatch(70);
        assertEquals(List.of("Connection Start", "Connection Stop", "Application Foregrounded",
                "Application Backgrounded"), names(later));
        JSONObject start = later.getJSONObject(0).getJSONObject("properties");
        JSONObject device = start.getJSONObject("device");
        // Taken from StubWearable: its firmware revision 4.5.1 and PRODUCT_ID 0x402c, expected as
        // the decimal string 16428.
        assertEquals("4.5.1", device.getString("firmware_version"));
        assertEquals(String.valueOf(StubWearable.PRODUCT_ID), device.getString("product_id"));
        // StubWearable reports serial 0765432101234567; the expected value keeps the first eleven
        // characters and the last one, and shows the four between as X.
        assertEquals("07654321012XXXX7", device.getString("serial"));
        // Start and stop of the same session share one connection_id.
        assertEquals(start.getString("connection_id"),
                later.getJSONObject(1).getJSONObject("properties").getString("connection_id"));
    }

    @Test
    public void aRejectedBatchIsAnErrorAndItsEventsAreGone() {
        // Runs once with a reply body and once without, so the error code is expected from the
        // status alone.
        for (boolean body : new boolean[] {true, false}) {
            // StubCollector still stores a body answered with 500, since it only skips 405 and
            // 401.
            collector.status(500, body);
            BlockingQueue<AnalyticsEvent> queue = new LinkedBlockingQueue<>();
            queue.add(new AppLaunched("session", RuntimeEnvironment.getApplication()));
            SegmentUploader uploader = new SegmentUploader("key", new MessageContext(RuntimeEnvironment.getApplication()));

            HTTPException error = assertThrows(HTTPException.class, () -> uploader.uploadEvents(queue));
            assertEquals(500, error.code());
            // The rejected event is taken off the queue, not left there for another upload.
            assertTrue(queue.isEmpty());
        }
    }
}
