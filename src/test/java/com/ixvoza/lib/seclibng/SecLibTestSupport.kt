package com.ixvoza.lib.seclibng

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.ixvoza.lib.seclibng.common.components.basecomponent.SharedComponent
import com.ixvoza.lib.seclibng.common.dp.DatabaseCreator
import com.ixvoza.lib.seclibng.crashreporter.CrashHandler
import com.ixvoza.lib.seclibng.crashreporter.db.CrashDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.Collector

/**
 * Helpers of the SecLib tests. Instances are process-wide (one per trace source), so every test
 * sets up its own trace source; the crash handler's listeners of earlier tests' instances are
 * dropped first, as a fresh process would have none.
 */
internal object SecLibTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun setUp(trace: String, configuration: SecLibConfiguration): SecLib {
        Collector.register()
        CrashHandler.uncaughtExceptionListeners.clear()
        // the sandbox's lifecycle flow would replay earlier tests' activity events to the new instance
        SharedComponent.instance?.lifeCycleFlow?.resetReplayCache()
        SecLib.setup(app, configuration, trace)
        return SecLib.getInstance(trace)
    }

    /** Waits until the instance fetched the home document and the settings from the collector. */
    fun awaitHomeDoc(trace: String) = waitUntil("home document and settings of $trace") {
        requests(trace).map { it["method"] + " " + it["path"] }.containsAll(listOf("GET /", "GET /settings"))
    }

    fun requests(trace: String) = Collector.received().filter { it["trace-source"] == "android:$trace" }

    fun posted(trace: String, path: String) =
        requests(trace).filter { it["method"] == "POST" && it["path"] == path }.map { it["body"]!! }

    /** Throws on a worker thread, uncaught, and waits until the thread (and the crash handler) ended. */
    fun crashOnThread(throwable: Throwable = IllegalStateException("boom")) {
        Thread { throw throwable }.apply { start(); join(30_000) }
    }

    fun storedCrash(trace: String): String? = runBlocking {
        DatabaseCreator(trace).createDatabase(app, CrashDatabase::class.java, "crashes-dp", true)
            .crashDao().getCrash()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.nanoTime() < end)
            idle()
            Thread.sleep(25)
        }
    }
}
