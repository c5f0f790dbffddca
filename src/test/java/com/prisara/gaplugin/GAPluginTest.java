/*
 * Checks the GAPlugin actions against the list of sent hits kept by the GoogleAnalytics instance;
 * setUp clears that list so each test reads only its own hits, each a map from field name to
 * value. initGA installs a default uncaught exception handler, so the handler present when the
 * test object is built is put back after every test.
 */
package com.prisara.gaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.prisara.paychextlo.Host;

import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GAPluginTest {
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private Host host;
    private List<Map<String, String>> hits;

    @Before
    public void setUp() {
        host = new Host();
        hits = GoogleAnalytics.getInstance(host.activity).getSentHits();
        hits.clear();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    private PluginResult call(String action, String args) throws Exception {
        return host.exec("GAPlugin", action, args).get(0);
    }

    private static boolean ok(PluginResult result) {
        return result.getStatus() == PluginResult.Status.OK.ordinal();
    }

    @Test
    public void initGAMakesTrackerAndReportsUncaughtExceptions() throws Exception {
        // initGA given only an id, with no interval, fails.
        assertFalse(ok(call("initGA", "[\"UA-1\"]")));

        final Throwable[] handedOn = new Throwable[1];
        // A recording handler is installed first so the test can see that the handler installed by
        // initGA passes the exception on to the handler it replaced.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn[0] = error);
        hits.clear();
        assertEquals("\"initGA - id = UA-1; interval = 30 seconds\"", call("initGA", "[\"UA-1\", 30]").getMessage());

        RuntimeException boom = new RuntimeException("boom");
        // Calling the now-default handler directly sends an exception hit carrying the tracking id
        // and the message, then hands the same throwable on.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertSame(boom, handedOn[0]);
        assertEquals("exception", hits.get(0).get("hitType"));
        assertEquals("UA-1", hits.get(0).get("trackingId"));
        assertTrue(hits.get(0).get("description").contains("boom"));
    }

    @Test
    public void trackEventSendsEventAndTimingHitsWithKeptVariables() throws Exception {
        // trackEvent fails when initGA has not been called.
        assertFalse(ok(call("trackEvent", "[\"event\", \"c\", \"a\", \"l\", 7]")));
        call("initGA", "[\"UA-1\", 30]");
        // Dimension and metric values set here are added to every later hit: dimension3 exactly as
        // given, and metric2 as a number written 5.0.
        call("setVariable", "[\"dimension\", \"3\", \"x\"]");
        call("setVariable", "[\"metric\", \"2\", \"5\"]");

        assertTrue(ok(call("trackEvent", "[\"event\", \"cat\", \"act\", \"lab\", 7, {\"screen\": \"home\"}]")));
        Map<String, String> event = hits.get(0);
        assertEquals("event", event.get("hitType"));
        assertEquals("cat", event.get("category"));
        assertEquals("act", event.get("action"));
        assertEquals("lab", event.get("label"));
        assertEquals("7", event.get("value"));
        assertEquals("home", event.get("screen"));
        assertEquals("x", event.get("dimension3"));
        assertEquals("5.0", event.get("metric2"));
        // dimension45 is filled with "Watch not supported" even though no setVariable call sets
        // it.
        assertEquals("Watch not supported", event.get("dimension45"));

        // A blank dimension value and an empty metric value clear the kept values, so the timing
        // hit carries neither.
        call("setVariable", "[\"dimension\", \"3\", \" \"]");
        call("setVariable", "[\"metric\", \"2\", \"\"]");
        // For a timing hit, the action becomes the variable field and the number becomes the
        // value.
        assertTrue(ok(call("trackEvent", "[\"timing\", \"cat\", \"load\", \"lab\", 120]")));
        Map<String, String> timing = hits.get(1);
        assertEquals("timing", timing.get("hitType"));
        assertEquals("load", timing.get("variable"));
        assertEquals("120", timing.get("value"));
        assertNull(timing.get("dimension3"));
        assertNull(timing.get("metric2"));

        assertEquals("\"exitGA\"", call("exitGA", "[]").getMessage());
    }

    @Test
    public void nonNumericMetricFailsTheHitAndSendsNothing() throws Exception {
        call("initGA", "[\"UA-1\", 30]");
        // A metric value that is not a number makes trackEvent fail, and no hit is sent.
        call("setVariable", "[\"metric\", \"1\", \"many\"]");
        assertFalse(ok(call("trackEvent", "[\"event\", \"cat\", \"act\", \"lab\", 1]")));
        assertTrue(hits.isEmpty());
    }
}
