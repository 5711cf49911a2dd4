package com.ixvoza.lib.seclibng.analytics

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.provider.Settings
import androidx.datastore.preferences.preferencesDataStoreFile
import com.ixvoza.lib.seclibng.SecLib
import com.ixvoza.lib.seclibng.SecLibConfiguration
import com.ixvoza.lib.seclibng.SecLibTestSupport
import com.ixvoza.lib.seclibng.SecLibTestSupport.app
import java.lang.reflect.Modifier
import java.util.UUID
import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.reflect.Factory
import org.json.JSONArray
import org.json.JSONObject
import stubs.AndroidKeyStoreProvider
import stubs.Collector

/** Settings that flush stored events a second later, with no retries inside the network layer. */
const val FLUSH_SOON = """{"flush_interval_seconds": 1,
    "network_retry": {"enabled": false, "limited": true, "count": 0, "interval": 0}}"""

/** One SecLib instance with analytics under its own trace source, started against the collector stand-in. */
class AnalyticsRun(settings: String, beforeStart: (trace: String) -> Unit = {}) {
    val trace = "analytics-" + UUID.randomUUID()
    val seclib: SecLib

    init {
        beforeStart(trace)
        AndroidKeyStoreProvider.install()
        Collector.setSettings(settings)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-42")
        seclib = SecLibTestSupport.setUp(
            trace,
            SecLibConfiguration.createFromJsonDataMap(
                mapOf("production_environment" to false, "analytics" to mapOf("enabled" to true))
            )
        )
        // the home document's broadcast waits on the main looper until every key of the settings
        // answer is in the instance's preferences file
        val stored = app.preferencesDataStoreFile("config_$trace")
        val keys = JSONObject(settings).keys().asSequence().toList()
        val end = System.currentTimeMillis() + 30_000
        while (SecLibTestSupport.requests(trace).none { it["path"] == "/settings" } ||
            keys.isNotEmpty() && (!stored.exists() || keys.any { it !in stored.readText(Charsets.ISO_8859_1) })) {
            check(System.currentTimeMillis() < end) { "settings of $trace not stored" }
            Thread.sleep(25)
        }
        SecLibTestSupport.idle()
    }

    fun await(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) =
        SecLibTestSupport.waitUntil(what, timeoutMs, done)

    /** The POSTs of events the collector received, each as its JSON array. */
    fun posts(): List<JSONArray> = SecLibTestSupport.posted(trace, "/events").map { JSONArray(it) }

    fun sent(): List<JSONObject> = posts().flatMap { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun awaitSent(what: String, match: (JSONObject) -> Boolean): JSONObject {
        var found: JSONObject? = null
        await(what) { found = sent().firstOrNull(match); found != null }
        return found!!
    }

    fun storedRows(): Long = runCatching { // no file or table before the first insert
        SQLiteDatabase.openDatabase(app.getDatabasePath("${trace}_analytics-dp").path, null, SQLiteDatabase.OPEN_READONLY)
            .use { DatabaseUtils.queryNumEntries(it, "events") }
    }.getOrDefault(0L)

    companion object {
        fun reset() {
            Collector.setSettings("{}")
            Collector.failEvents(0)
        }
    }
}

fun JSONObject.element(): String = optString("event-element")

/** The join point an aspect's advice gets for a call on [target] with [args] (this build weaves nothing). */
fun joinPoint(target: Any, vararg args: Any?): JoinPoint {
    val factory = Factory("AnalyticsTestSupport.kt", target.javaClass)
    val signature = factory.makeMethodSig(Modifier.PUBLIC, "call", target.javaClass, arrayOf(), arrayOf(), arrayOf(), Void.TYPE)
    return Factory.makeJP(factory.makeSJP(JoinPoint.METHOD_CALL, signature, 0), null, target, arrayOf(*args))
}
