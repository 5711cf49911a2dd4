/*
 * Drives the React Native analytics bridge the way JavaScript would. After CoreModule.setup starts
 * analytics for the trace rn-analytics, each static AnalyticsModule call is made with that trace.
 * The test then waits until the collector's /events bodies for this trace contain a text from
 * every call. Values handed back to JavaScript are caught in JsResult objects.
 */
package com.talmetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.core.CoreModule;
import com.facebook.react.bridge.JavaOnlyMap;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Collector;
import stubs.JsResult;
import stubs.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class RNSecLibAnalyticsTest {
    private static final String TRACE = "rn-analytics";

    @Test
    public void bridgeCallsBecomeEventsAtTheCollector() {
        ReactHost host = ReactHost.start();
        CoreModule core = host.module(CoreModule.NAME);
        core.setup(JavaOnlyMap.of("trace_source", TRACE, "analytics", JavaOnlyMap.of("enabled", true)));
        // Setup counts as done once the JS side has received an event, within 20 s.
        assertTrue(host.idleUntil(() -> !host.js.events.isEmpty(), 20_000));

        AnalyticsModule.appDidLaunch((double) System.currentTimeMillis(), TRACE);
        JsResult launch = new JsResult("getAppLaunchTime");
        AnalyticsModule.getAppLaunchTime(launch);
        assertTrue((Double) launch.value > 0);

        AnalyticsModule.logEvent("UIControl", "Button", "Tap", "Buy", "cart", JavaOnlyMap.of("sku", "42"), TRACE);
        AnalyticsModule.logCustomEvent("Checkout", "Add", "Item", "cart", null, TRACE);
        AnalyticsModule.logForegroundEvent("Home", TRACE);
        AnalyticsModule.startTimer("Checkout", 11, (double) System.currentTimeMillis(), TRACE);
        AnalyticsModule.stopTimer(11, (double) System.currentTimeMillis() + 300, TRACE);
        AnalyticsModule.requestMetricsStart(7, "https://api.example/orders", "POST", null, TRACE);
        AnalyticsModule.requestMetricsEnd(7, 201, null, null, TRACE);
        JsResult components = new JsResult("logComponents");
        AnalyticsModule.logComponents(JavaOnlyMap.of("react-native", "0.73.6"), TRACE, components);
        assertEquals("resolve true", components.line);

        AnalyticsModule.setUIHangMonitor(true, TRACE);
        // the monitor samples frames on the main looper's clock: 300 ms of it, whatever the machine's load
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A task that blocks the main thread for 400 ms runs during the second idle, so
        // getHangDuration must then report at least 400.
        new Handler(Looper.getMainLooper()).post(() -> SystemClock.sleep(400));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        JsResult hang = new JsResult("getHangDuration");
        AnalyticsModule.getHangDuration(TRACE, hang);
        assertTrue(hang.line, hang.value instanceof Double && (Double) hang.value >= 400);
        AnalyticsModule.logStayTime("Home", 3.5, TRACE);

        // Each entry is a text that one call above puts into its event. For example, logStayTime's
        // 3.5 is expected as 3.5 sec, and the manual request appears as its URL.
        String[] expected = {"App launched", "Tap", "Add", "Application send to Foreground", "Checkout",
                "https://api.example/orders", "react-native", "3.5 sec"};
        // the events may reach the collector in more than one flush, in any order
        host.idleUntil(() -> Arrays.stream(expected).allMatch(String.join("", events())::contains), 40_000);
        // The idleUntil result above is ignored. The loop asserts each text with its own message,
        // so a failure names the missing event.
        String sent = String.join("", events());
        for (String event : expected) {
            assertTrue(event, sent.contains(event));
        }
    }

    private static List<String> events() {
        List<String> bodies = new ArrayList<>();
        for (Map<String, String> request : Collector.received()) {
            // Only event posts from this trace are counted, identified by the trace-source header
            // android:rn-analytics.
            if (("android:" + TRACE).equals(request.get("trace-source")) && "/events".equals(request.get("path"))) {
                bodies.add(request.get("body"));
            }
        }
        return bodies;
    }
}
