package com.ixvoza.lib.seclibng.analytics

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import java.time.Duration
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The process-wide lifecycle loggers attach to the first application SecLib starts with, while
 * Robolectric makes a new application per test: the own instrumented package gives this class a
 * sandbox of its own, where the instance below is the first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.ixvoza.lib.seclibng.analytics.loggers"])
class AnalyticsLifeCycleTest {

    @After
    fun resetCollector() = AnalyticsRun.reset()

    @Test
    fun activityAndAppLifecycleGivePageAndApplicationEvents() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val run = AnalyticsRun(FLUSH_SOON)
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the process lifecycle's stop delay

        fun sentPage(element: String) = run.awaitSent(element) {
            it.getString("event-type") == "PAGE" && it.element() == element && it.getString("page-name") == "Activity"
        }
        sentPage("Load Time")
        sentPage("Stay Time")
        fun sentApp(description: String) = run.awaitSent(description) {
            it.getString("event-type") == "APPLICATION" && it.getString("event-description") == description
        }
        sentApp("App launched")
        sentApp("Application send to Foreground")
        sentApp("Application send to Background")
    }
}
