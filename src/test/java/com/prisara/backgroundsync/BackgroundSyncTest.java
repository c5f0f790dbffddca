/*
 * Runs the BackgroundSync plugin end to end. Punches are stored through DBSingleton, the receiver
 * sends them to a PunchServer, and the test reads what the server recorded, what is left in the
 * store and the analytics entries kept as PunchGA rows. setUp shares one server across the class,
 * clears its request log and both boxes, and points the receiver's connectivity url at that
 * server. Results arrive asynchronously, so the helpers poll with Host.await. sync drives a whole
 * run through process_listen and process_force and returns only after the running flag has turned
 * false.
 */
package com.prisara.backgroundsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import com.prisara.paychextlo.Host;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import punchserver.PunchServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    /**
     * Static and created only once, so every test in the class shares one server; setUp clears
     * only its request log.
     */
    private static PunchServer server;
    private Host host;
    private Context context;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new PunchServer(0, 0);
        }
        server.requests.clear();
        server.trust();
        // connectivityUrl is a static field on the receiver, so it is set again before each test
        // builds its Host.
        BackgroundSyncReceiver.connectivityUrl = server.httpsUrl();
        host = new Host();
        context = host.activity.getApplicationContext();
        DBSingleton db = DBSingleton.getInstance();
        // The store is reached through a static getInstance, so both boxes are emptied here;
        // otherwise punches or analytics left by an earlier test would change counts such as
        // stored().size().
        db.getStore().getStore().boxFor(Punch.class).removeAll();
        db.getStore().getStore().boxFor(PunchGA.class).removeAll();
    }

    private List<PluginResult> call(String action, String args) throws Exception {
        List<PluginResult> results = host.exec("BackgroundSync", action, args);
        // exec hands back a list that is filled later, so this waits up to five seconds for the
        // first result before callers read get(0).
        Host.await(() -> !results.isEmpty(), 5000);
        return results;
    }

    private static JSONObject punch(String url, String method, String headers) throws Exception {
        // Builds a punch holding the employee, the display data, an empty last response and a
        // metadata block naming the url, the request method and the headers; the sync test checks
        // that only the employee payload, plus offlineDuration, is sent.
        return new JSONObject("{\"employee\": 7, \"displayData\": {\"time\": \"9:00\"}, \"lastResponse\": {},"
                + "\"metadata\": {\"url\": \"" + url + "\", \"requestType\": \"" + method + "\", \"headers\": " + headers + "}}");
    }

    private JSONObject add(JSONObject punch) throws Exception {
        List<PluginResult> results = call("storage_add", new JSONArray().put(punch).toString());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        // storage_add answers with the stored punch as JSON text, which is parsed here so tests
        // can read punchID and the punch's state.
        return new JSONObject(results.get(0).getMessage());
    }

    private JSONObject addAuthorized() throws Exception {
        return add(punch(server.punchUrl(), "POST", "{\"Authorization\": \"Bearer abc\"}"));
    }

    /** Fires the receiver as process_force does and waits until the run has ended. */
    private void sync() throws Exception {
        // process_listen is registered before process_force, so the listener receives both the
        // true status and the closing false status of the run, even when the run is short.
        List<PluginResult> status = host.exec("BackgroundSync", "process_listen", "[]");
        List<PluginResult> force = host.exec("BackgroundSync", "process_force", "[]");
        // A run has ended once at least two statuses have arrived and the latest one is "false".
        assertTrue("run ended", Host.await(() -> status.size() >= 2 && "false".equals(status.get(status.size() - 1).getMessage())));
        // process_force gives no immediate answer when it starts a run; when a run is already
        // flagged it answers 0 instead, as processForceAndRunningAnswerByTheRunningFlag shows.
        assertTrue(force.isEmpty());
        // The short sleep and the final await give any work that still follows the status change
        // time to finish before the test's assertions run.
        Thread.sleep(300);
        Host.await(() -> true);
    }

    private List<PunchServer.Request> punchRequests() {
        List<PunchServer.Request> sent = new ArrayList<PunchServer.Request>();
        // The loop walks a copy taken with toArray rather than the live collection, and keeps only
        // requests made to PUNCH_PATH.
        for (PunchServer.Request request : server.requests.toArray(new PunchServer.Request[0])) {
            if (PunchServer.PUNCH_PATH.equals(request.path)) {
                sent.add(request);
            }
        }
        return sent;
    }

    private List<String> events() {
        List<String> events = new ArrayList<String>();
        for (PunchGA entry : DBSingleton.getInstance().getPendingAnalytics()) {
            // Keeps only the event name from the stored JSON text: an entry containing
            // "event":"sent" becomes sent, and text that does not match the pattern is kept whole.
            events.add(entry.event.replaceAll(".*\"event\":\"([a-z_]+)\".*", "$1"));
        }
        return events;
    }

    /** Stores a punch with the given state directly, as an earlier run would have left it. */
    private Punch storeDirectly(int statusCode, int tries) throws Exception {
        Punch punch = new Punch();
        // Writes the punch straight into the store, bypassing storage_add, so a test can give it
        // any statusCode and tries; a punch added through storage_add starts at -1 and 0.
        punch.setPunch(punch(server.punchUrl(), "POST", "{\"Authorization\": \"Bearer abc\"}"));
        punch.statusCode = statusCode;
        punch.tries = tries;
        punch.createdAt = System.currentTimeMillis();
        DBSingleton.getInstance().getStore().put(punch);
        return punch;
    }

    private int code(PluginResult result) {
        // The remove and reset actions answer with plain integers, for example "2" for an unknown
        // id.
        return Integer.parseInt(result.getMessage());
    }

    private List<Punch> stored() {
        return DBSingleton.getInstance().find();
    }

    @Test
    public void storageAddAnswersThePunchWithItsStateAndRejectsNonObjects() throws Exception {
        JSONObject added = addAuthorized();
        // A new punch has no status code yet (-1), has zero tries and is not suspended, and its
        // employee field is copied from the punch JSON.
        assertTrue(added.getLong("punchID") > 0);
        assertEquals(-1, added.getInt("currentStatusCode"));
        assertEquals(0, added.getInt("tries"));
        assertFalse(added.getBoolean("isSuspended"));
        assertEquals(7, added.getInt("employee"));
        assertEquals(1, stored().size());

        // An argument that is not an object is refused with the invalid_object message.
        assertEquals("\"invalid_object\"", call("storage_add", "[\"text\"]").get(0).getMessage());
    }

    @Test
    public void syncSendsPunchAndDeletesItOnSuccess() throws Exception {
        // The cookie is set in WebView's CookieManager so the test can check that the send carries
        // the session cookie.
        CookieManager.getInstance().setCookie(server.punchUrl(), "session=s1");
        add(punch(server.punchUrl() + "?site=3", "POST", "{\"Authorization\": \"Bearer abc\"}"));
        sync();

        assertEquals(1, punchRequests().size());
        PunchServer.Request request = punchRequests().get(0);
        assertEquals("POST", request.method);
        assertEquals("Bearer abc", request.header("Authorization"));
        assertTrue(request.header("Cookie").contains("session=s1"));
        // The query string from the stored url is kept, and a _t parameter is appended after it.
        assertTrue(request.query.startsWith("site=3&_t="));
        JSONObject body = new JSONObject(request.body);
        assertEquals(7, body.getInt("employee"));
        // The body keeps the punch payload and adds offlineDuration, while metadata, displayData
        // and lastResponse are stripped out.
        assertTrue(body.has("offlineDuration"));
        assertFalse(body.has("metadata") || body.has("displayData") || body.has("lastResponse"));
        // A successful send deletes the punch and records exactly one analytics event, named sent.
        assertTrue(stored().isEmpty());
        assertTrue(Host.await(() -> events().equals(Arrays.asList("sent"))));
    }

    @Test
    public void getAllAndQueryAnswerStoredPunches() throws Exception {
        addAuthorized();
        long second = addAuthorized().getLong("punchID");

        assertEquals(2, new JSONArray(call("storage_getAll", "[]").get(0).getMessage()).length());
        // storage_query takes a punch id and answers with an array that holds only that punch.
        JSONArray one = new JSONArray(call("storage_query", "[" + second + "]").get(0).getMessage());
        assertEquals(1, one.length());
        assertEquals(second, one.getJSONObject(0).getLong("punchID"));
    }

    @Test
    public void removeAndRemoveAllRefuseWhileRunningAndUnknownIds() throws Exception {
        long id = addAuthorized().getLong("punchID");
        addAuthorized();
        // With the running flag set directly, remove and removeAll both answer 1 and neither
        // empties the store, since two punches remain for the later checks; the flag is cleared
        // afterwards so the following calls go ahead.
        new BackgroundSyncReceiver().setStatus(context, true);
        assertEquals(1, code(call("storage_remove", "[" + id + "]").get(0)));
        assertEquals(1, code(call("storage_removeAll", "[]").get(0)));
        new BackgroundSyncReceiver().setStatus(context, false);

        // An unknown id answers 2, while a known id answers OK and removes only that punch, so one
        // of the two punches stays.
        assertEquals(2, code(call("storage_remove", "[999]").get(0)));
        assertEquals(PluginResult.Status.OK.ordinal(), call("storage_remove", "[" + id + "]").get(0).getStatus());
        assertEquals(1, stored().size());
        assertEquals(PluginResult.Status.OK.ordinal(), call("storage_removeAll", "[]").get(0).getStatus());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void resetMakesFailedPunchesSendableAgain() throws Exception {
        // Stores three punches: one rejected with 401 after one try, one with 404 after ten tries,
        // and one never sent.
        Punch unauthorized = storeDirectly(401, 1);
        storeDirectly(404, 10);
        storeDirectly(-1, 0);

        assertEquals(PluginResult.Status.OK.ordinal(), call("storage_reset", "[" + unauthorized.punchID + "]").get(0).getStatus());
        // storage_reset puts the punch back to status -1 with zero tries.
        Punch reset = DBSingleton.getInstance().find(unauthorized.punchID).get(0);
        assertEquals(-1, reset.statusCode);
        assertEquals(0, reset.tries);
        assertEquals(2, code(call("storage_reset", "[999]").get(0)));

        storeDirectly(401, 1);
        // With failed punches stored, resetAll answers 1 for the arguments 1 and 2 and -2 for 0;
        // each await waits for findSendable to reach the given count, or for the wait to run out,
        // before the next call.
        assertEquals(1, code(call("storage_resetAll", "[1]").get(0)));
        Host.await(() -> DBSingleton.getInstance().findSendable().size() == 4);
        assertEquals(1, code(call("storage_resetAll", "[2]").get(0)));
        Host.await(() -> DBSingleton.getInstance().findSendable().size() == 5);
        assertEquals(-2, code(call("storage_resetAll", "[0]").get(0)));

        storeDirectly(401, 1);
        storeDirectly(500, 12);
        new BackgroundSyncReceiver().setStatus(context, true);
        // While a run is flagged, resetAll with 0 answers -1; once the flag is cleared, the same
        // call with two newly failed punches stored answers 2.
        assertEquals(-1, code(call("storage_resetAll", "[0]").get(0)));
        new BackgroundSyncReceiver().setStatus(context, false);
        assertEquals(2, code(call("storage_resetAll", "[0]").get(0)));
    }

    @Test
    public void listenersReceiveEveryChangeAndStatus() throws Exception {
        // Both listeners are registered before any change. The storage check waits for the last
        // message to name the new id, because earlier messages need not, and the kept callback
        // lets later changes reach the same list.
        List<PluginResult> storage = host.exec("BackgroundSync", "storage_listen", "[]");
        List<PluginResult> process = host.exec("BackgroundSync", "process_listen", "[]");
        long id = addAuthorized().getLong("punchID");

        assertTrue(Host.await(() -> !storage.isEmpty() && storage.get(storage.size() - 1).getMessage().contains("\"punchID\":" + id)));
        assertTrue(storage.get(0).getKeepCallback());

        // Each setStatus call pushes its new value to the process listener, first true and then
        // false, and the callback is kept after both.
        new BackgroundSyncReceiver().setStatus(context, true);
        assertTrue(Host.await(() -> process.size() == 1));
        new BackgroundSyncReceiver().setStatus(context, false);
        assertTrue(Host.await(() -> process.size() == 2));
        assertEquals("true", process.get(0).getMessage());
        assertEquals("false", process.get(1).getMessage());
        assertTrue(process.get(1).getKeepCallback());
    }

    @Test
    public void analyticsEntriesOfASyncReachTheListenerAndCanBeRemoved() throws Exception {
        addAuthorized();
        sync();
        // The analytics listener is registered only after the run, yet its first message still
        // holds the entry already queued, sent as a JSON array; the wait here is longer, at 12
        // seconds.
        List<PluginResult> analytics = host.exec("BackgroundSync", "analytics_listen", "[]");
        assertTrue(Host.await(() -> !analytics.isEmpty(), 12000));
        JSONArray entries = new JSONArray(analytics.get(0).getMessage());
        assertEquals(1, entries.length());
        assertEquals("sent", entries.getJSONObject(0).getString("event"));
        assertEquals(201, entries.getJSONObject(0).getInt("statusCode"));

        long id = entries.getJSONObject(0).getLong("id");
        // analytics_remove answers 2 for an unknown id, as storage_remove does, and deletes the
        // entry when the id is known.
        assertEquals(2, code(call("analytics_remove", "[999]").get(0)));
        assertEquals(PluginResult.Status.OK.ordinal(), call("analytics_remove", "[" + id + "]").get(0).getStatus());
        assertTrue(DBSingleton.getInstance().getPendingAnalytics().isEmpty());
    }

    @Test
    public void processStartAndBootSetTheRepeatingAlarmThatRunsASync() throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Takes and discards any alarm already scheduled, so the next read returns the alarm that
        // process_start sets.
        shadowOf(alarms).getNextScheduledAlarm();
        host.exec("BackgroundSync", "process_start", "[]");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm repeats every five minutes (5 × 60 × 1000 = 300000 ms) and targets
        // BackgroundSyncReceiver.
        assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(BackgroundSyncReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The earlier alarm has already been taken, so a non-null peek shows that the boot
        // broadcast scheduled a new one.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, BackgroundSyncReceiver.class));
        assertTrue(Host.await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null));

        addAuthorized();
        // Firing the alarm's PendingIntent runs a sync, which sends the stored punch and then
        // deletes it.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        assertTrue(Host.await(() -> punchRequests().size() == 1 && stored().isEmpty()));
    }

    @Test
    public void unauthorizedPunchIsKeptAndNextRunNotifiesInsteadOfSending() throws Exception {
        // PUT: the JVM's HttpURLConnection (Android's is another) drops the answer to a streamed POST that gets 401
        add(punch(server.punchUrl(), "PUT", "{}"));
        sync();
        assertEquals(1, punchRequests().size());
        // The 401 answer is stored as the punch's statusCode, the punch is kept, and no analytics
        // event is recorded.
        assertTrue(Host.await(() -> stored().get(0).statusCode == 401));
        assertTrue(events().isEmpty());

        // On the second run the punch is not sent again, so the request count stays at one;
        // instead the notification with id 99 is posted and aborted_no_session is recorded.
        sync();
        assertEquals(1, punchRequests().size());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(99));
        assertTrue(Host.await(() -> events().equals(Arrays.asList("aborted_no_session"))));
    }

    @Test
    public void failedPunchCountsTriesKeepsResponseAndIsSuspendedAtTheTenth() throws Exception {
        // Replacing /punch with /missing sends the punch to a path the server answers with 404.
        add(punch(server.punchUrl().replace("/punch", "/missing"), "POST", "{\"Authorization\": \"Bearer abc\"}"));
        sync();
        assertTrue(Host.await(() -> stored().get(0).tries == 1));
        Punch failed = stored().get(0);
        assertEquals(404, failed.statusCode);
        // The failed response is kept inside the punch JSON under lastResponse, with its status
        // code and an error body.
        assertEquals(404, failed.getPunch().getJSONObject("lastResponse").getInt("statusCode"));
        assertTrue(failed.getPunch().getJSONObject("lastResponse").getJSONObject("response").has("error"));
        assertTrue(Host.await(() -> events().equals(Arrays.asList("failure"))));

        // Setting tries to 9 directly means the next failure brings the count to 10, at which
        // point the punch is suspended and the suspended event is recorded.
        failed.tries = 9;
        DBSingleton.getInstance().getStore().put(failed);
        sync();
        assertTrue(Host.await(() -> stored().get(0).tries == 10 && events().contains("suspended")));
        assertTrue(BackgroundSyncReceiver.isSuspended(stored().get(0)));
    }

    @Test
    public void failuresWithoutAJsonBodyAreCountedWithTheirStatus() throws Exception {
        // A separate plain http server gives answers that have no JSON body: a 503 HTML page and a
        // 401 with no content.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/html", exchange -> {
            byte[] page = "<html><body>Service Unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(503, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        plain.createContext("/empty", exchange -> {
            // A response length of -1 tells HttpServer to send no body at all.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        plain.start();
        try {
            String base = "http://localhost:" + plain.getAddress().getPort();
            long html = add(punch(base + "/html", "PUT", "{}")).getLong("punchID");
            long empty = add(punch(base + "/empty", "PUT", "{}")).getLong("punchID");
            sync();
            // The HTML failure counts one try with status 503, and the empty 401 is stored with
            // status 401; exactly one failure event results, so the 401 adds no failure event of
            // its own.
            assertTrue(Host.await(() -> DBSingleton.getInstance().find(html).get(0).tries == 1
                    && DBSingleton.getInstance().find(empty).get(0).statusCode == 401));
            assertEquals(503, DBSingleton.getInstance().find(html).get(0).statusCode);
            assertTrue(Host.await(() -> events().equals(Arrays.asList("failure"))));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            plain.stop(0);
        }
    }

    @Test
    public void noConnectivityNotifiesAndRecordsTheAbort() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the run sends nothing, keeps the punch, posts the notification
        // with id 98 and records aborted_no_connectivity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        addAuthorized();
        sync();
        assertTrue(punchRequests().isEmpty());
        assertEquals(1, stored().size());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(98));
        assertTrue(Host.await(() -> events().equals(Arrays.asList("aborted_no_connectivity"))));
    }

    @Test
    public void processForceAndRunningAnswerByTheRunningFlag() throws Exception {
        // When no run is flagged, process_running answers 0; once the flag is set it answers OK,
        // and process_force answers 0 instead of starting a run.
        assertEquals(0, code(call("process_running", "[]").get(0)));
        new BackgroundSyncReceiver().setStatus(context, true);
        assertEquals(PluginResult.Status.OK.ordinal(), call("process_running", "[]").get(0).getStatus());
        assertEquals(0, code(call("process_force", "[]").get(0)));
    }

    @Test
    public void aRunSendsAtMostSixSendablePunches() throws Exception {
        // Stores eight punches with status -1 that alternate between 0 and 9 tries, then one with
        // 10 tries and one that failed with 500 after 3 tries. That makes ten punches in all: six
        // are sent and deleted, and four are left.
        for (int i = 0; i < 8; i++) {
            storeDirectly(-1, i % 2 == 0 ? 0 : 9);
        }
        storeDirectly(-1, 10);
        storeDirectly(500, 3);
        sync();
        assertEquals(6, punchRequests().size());
        assertTrue(Host.await(() -> stored().size() == 4));
    }

    @Test
    public void suspendedPunchesAreNeverSent() throws Exception {
        // A punch at 10 tries is skipped while the new punch beside it is sent, so only the
        // suspended punch remains afterwards.
        Punch suspended = storeDirectly(404, 10);
        storeDirectly(-1, 0);
        sync();
        assertEquals(1, punchRequests().size());
        assertTrue(Host.await(() -> stored().size() == 1));
        assertEquals(suspended.punchID, stored().get(0).punchID);
    }

    @Test
    public void aRunningFlagOlderThanAMinuteIsCleared() throws Exception {
        addAuthorized();
        BackgroundSyncReceiver receiver = new BackgroundSyncReceiver();
        // With the running flag set and the last run recorded just now, a broadcast starts no run
        // and no request is sent.
        receiver.setStatus(context, true);
        receiver.setLastRun(context);
        context.sendBroadcast(new Intent(context, BackgroundSyncReceiver.class));
        Host.await(() -> true);
        Thread.sleep(500);
        assertTrue(punchRequests().isEmpty());

        // Moving the last-run time back by 61 seconds (61000 ms) makes the flag stale, so the next
        // broadcast runs and sends the punch.
        context.getSharedPreferences("BG_SYNC_STATUS", Context.MODE_PRIVATE).edit()
                .putLong(BackgroundSyncReceiver.LASTRUN_KEY, System.currentTimeMillis() - 61000).commit();
        context.sendBroadcast(new Intent(context, BackgroundSyncReceiver.class));
        assertTrue(Host.await(() -> punchRequests().size() == 1));
    }
}
