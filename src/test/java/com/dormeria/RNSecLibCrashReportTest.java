/*
 * Runs one crash-reporting instance end to end. A JS exception raised after setup is posted to the
 * collector with the current page. Native crashes are then stored only under a whitelist that
 * covers one of their frames, and stored crashes are posted when a later home-document broadcast
 * arrives. Each step waits for the asynchronous work it depends on, either the preferences file or
 * collector requests, before the next step starts.
 */
package com.dormeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.datastore.preferences.PreferenceDataStoreFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.core.CoreModule;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.Collector;
import stubs.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class RNSecLibCrashReportTest {
    private static final String TRACE = "rn-crash";

    @Test
    public void jsExceptionsReachTheCollectorAndWhitelistedCrashesAreStored() {
        ReactHost host = ReactHost.start();
        CoreModule core = host.module(CoreModule.NAME);
        // setup's own home document uploads what is stored: it is handled before the crashes below
        AtomicBoolean homeDoc = new AtomicBoolean();
        LocalBroadcastManager.getInstance(host.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts from other instances carry a different package-name and are ignored.
                if (TRACE.equals(intent.getStringExtra("package-name"))) homeDoc.set(true);
            }
        }, new IntentFilter("notify-homedoc-received"));
        // Crash reporting starts out disabled and is switched on at runtime below.
        core.setup(JavaOnlyMap.of("trace_source", TRACE, "crash_reporting", JavaOnlyMap.of("enabled", false)));
        // Waits up to 30,000 ms for the first JS event and for the home document to be handled.
        assertTrue(host.idleUntil(() -> !host.js.events.isEmpty() && homeDoc.get(), 30_000));
        CrashReportModule crashes = host.module(CrashReportModule.NAME);
        CrashReportModule.setCrashReportEnabled(true, TRACE);
        // The page name set here appears as current_view in the report.
        core.setPageName("Cart", TRACE);

        crashes.logExceptionEvent(JavaOnlyMap.of("message", "total of undefined", "frames", JavaOnlyArray.of(
                JavaOnlyMap.of("fn", "renderCart", "file", "Cart.js", "line", 42.0))), TRACE);
        assertTrue(host.idleUntil(() -> crashes().size() == 1, 20_000));
        assertTrue(crashes().get(0).contains("\"symbol\":\".renderCart(Cart.js:42)\""));
        assertTrue(crashes().get(0).contains("\"current_view\":\"Cart\""));

        // only crashes with a frame of a whitelisted module are stored
        crashes.setWhiteList(JavaOnlyArray.of("com.talmetec"), TRACE);
        // The whitelist is saved asynchronously, so the crash is raised only after the file shows
        // it. This crash is then expected not to be stored.
        assertTrue(host.idleUntil(() -> preferences().contains("com.talmetec"), 20_000));
        invokeNC(crashes);
        crashes.setWhiteList(JavaOnlyArray.of("com.dormeria"), TRACE);
        // Also waits for the old entry to disappear, so the next crash sees only com.dormeria, the
        // package of CrashReportModule.
        assertTrue(host.idleUntil(() -> !preferences().contains("com.talmetec") && preferences().contains("com.dormeria"), 20_000));
        invokeNC(crashes);
        // the next start's home document sends what was stored
        LocalBroadcastManager.getInstance(host.context)
                .sendBroadcast(new Intent("notify-homedoc-received").putExtra("package-name", TRACE));
        // Only the crash stored under the com.dormeria whitelist is sent, which brings the total
        // to two.
        assertTrue(host.idleUntil(() -> crashes().size() == 2, 20_000));
        // Idling another 500 ms and still counting two shows that the com.talmetec crash was never
        // stored.
        host.idle(500);
        assertEquals(2, crashes().size());
        assertTrue(crashes().get(1).contains("\"name\":\"java.lang.ArithmeticException\""));
    }

    /** As on a device, the exception leaves the native modules thread and reaches the crash handler. */
    private static void invokeNC(CrashReportModule crashes) {
        try {
            crashes.invokeNC();
            // invokeNC is expected to throw, so returning normally fails the test.
            fail();
        } catch (ArithmeticException e) {
            // Hands the exception to the installed default handler on this thread, which is the
            // path an uncaught exception takes.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }

    /** The instance's preferences file, where the whitelist is written asynchronously. */
    private static String preferences() {
        File file = PreferenceDataStoreFile.preferencesDataStoreFile(RuntimeEnvironment.getApplication(), "config_" + TRACE);
        try {
            // ISO-8859-1 maps every byte to one char, so the binary file decodes without errors
            // and the ASCII package names can be searched for.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static List<String> crashes() {
        List<String> bodies = new ArrayList<>();
        for (Map<String, String> request : Collector.received()) {
            // Only this instance's /crash posts count, in arrival order, so get(0) is the JS
            // exception and get(1) is the native crash.
            if (("android:" + TRACE).equals(request.get("trace-source")) && "/crash".equals(request.get("path"))) {
                bodies.add(request.get("body"));
            }
        }
        return bodies;
    }
}
