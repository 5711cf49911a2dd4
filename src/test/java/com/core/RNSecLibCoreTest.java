/*
 * Drives the React core module through a stubbed host and checks the session across setup. Before
 * setup the session id resolves to null. After setup, the module has fetched "/" and "/settings"
 * from the pre-production host and sent an onSessionIdChanged event carrying the same id that
 * getSessionId returns. The test then checks that setUserId resolves and that switching SMAPI off
 * is reported.
 */
package com.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Collector;
import stubs.JsResult;
import stubs.JsSide;
import stubs.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class RNSecLibCoreTest {
    private static final String TRACE = "rn-core";

    @Test
    public void setupStartsTheNamedInstanceWhoseSessionReachesJs() {
        ReactHost host = ReactHost.start();
        CoreModule core = host.module(CoreModule.NAME);
        JsResult before = new JsResult("getSessionId");
        // No setup has run yet for this trace source, so the promise resolves with null.
        CoreModule.getSessionId(TRACE, before);
        assertEquals("resolve null", before.line);

        // With production_environment set to false, fetched expects the requests to arrive on
        // seclib-pre.example.
        core.setup(JavaOnlyMap.of("production_environment", false, "trace_source", TRACE));
        // Waits up to 20,000 ms for the first JS event and the settings request; the "/" request
        // is then checked without waiting.
        assertTrue(host.idleUntil(() -> !host.js.events.isEmpty() && fetched("/settings"), 20_000));
        assertTrue(fetched("/"));
        JsSide.Event event = host.js.events.get(0);
        JsResult session = new JsResult("getSessionId");
        CoreModule.getSessionId(TRACE, session);
        assertEquals("onSessionIdChanged", event.name);
        assertEquals(session.value, ((ReadableMap) event.data).getString("sessionId"));

        JsResult user = new JsResult("setUserId");
        CoreModule.setUserId("user-42", TRACE, user);
        assertNotNull(user.value);
        JsResult status = new JsResult("getSMAPIStatus");
        CoreModule.turnSMAPIOnOff(false, TRACE);
        CoreModule.getSMAPIStatus(TRACE, status);
        assertEquals("resolve false", status.line);
    }

    private static boolean fetched(String path) {
        for (Map<String, String> request : Collector.received()) {
            // A request counts only if its trace source, path and host all match, so requests from
            // other tests' instances are ignored.
            if (("android:" + TRACE).equals(request.get("trace-source")) && path.equals(request.get("path"))
                    && "seclib-pre.example".equals(request.get("host"))) return true;
        }
        return false;
    }
}
