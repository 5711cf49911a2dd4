/*
 * Tests the ways SecLib gets set up: in code with a SecLibConfiguration, by the content provider
 * from the app's asset, from the asset with a context other than the application, and with no
 * asset at all. It checks which components the configuration creates, that the home document and
 * settings requests go to the pre-production or production host, and that a second setup under the
 * same trace source or package throws IllegalStateException.
 */
package com.ixvoza.lib.seclibng

import android.app.Application
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import com.ixvoza.lib.seclibng.SecLibTestSupport.app
import com.ixvoza.lib.seclibng.SecLibTestSupport.awaitHomeDoc
import com.ixvoza.lib.seclibng.SecLibTestSupport.setUp
import com.ixvoza.lib.seclibng.core.interfaces.CoreComponent
import com.ixvoza.lib.seclibng.crashreporter.components.CrashReporterComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubs.Collector

@RunWith(RobolectricTestRunner::class)
class SecLibSetupTest {

    @Test
    fun setupByCodeFetchesHomeDocAndSettingsAndASecondSetupThrows() {
        val trace = "setup-by-code"
        val secLib = setUp(trace, SecLibConfiguration.Builder().setIsProductionEnvironment(false).build())

        // The core component is present even with an otherwise empty configuration.
        assertNotNull(secLib.getComponent(CoreComponent::class.java))
        // no crash_reporting configuration: no crash reporter
        assertNull(secLib.getComponent(CrashReporterComponent::class.java))
        awaitHomeDoc(trace)
        // A non-production setup sends every request to the pre-production host.
        assertTrue(SecLibTestSupport.requests(trace).all { it["host"] == "seclib-pre.example" })
        assertThrows(IllegalStateException::class.java) {
            // A second setup under a trace source that is already in use throws.
            SecLib.setup(app, SecLibConfiguration.Builder().build(), trace)
        }
    }

    @Test
    fun productionIsTheDefaultEnvironment() {
        val trace = "setup-production"
        // The builder is used without setIsProductionEnvironment, so requests go to the production
        // host.
        setUp(trace, SecLibConfiguration.Builder().build())

        awaitHomeDoc(trace)
        assertTrue(SecLibTestSupport.requests(trace).all { it["host"] == "seclib-prod.example" })
    }

    @Test
    fun providerSetsUpTheDefaultInstanceFromTheAsset() {
        Collector.register()
        // The platform attaches SecLibProvider once per process, at its start.
        if (runCatching { SecLib.getInstance(app.packageName) }.isFailure) {
            // The provider is only set up when no instance exists for the package yet, because a
            // second setup for the same package throws.
            Robolectric.setupContentProvider(SecLibProvider::class.java, "com.ixvoza.idsdk.seclibprovider")
        }

        val secLib = SecLib.getInstance(app.packageName)
        // smapi-config.json's crash_reporting object configures the crash reporter
        assertNotNull(secLib.getComponent(CrashReporterComponent::class.java))
        awaitHomeDoc(app.packageName)
        // The provider has already set up this package, so setting it up again throws.
        assertThrows(IllegalStateException::class.java) { SecLib.setup(app) }
    }

    @Test
    fun setupFromTheAssetTakesAContextOtherThanTheApplication() {
        Collector.register()
        // an activity's or a service's context of the app, under a package name of its own
        val context = object : ContextWrapper(app) { override fun getPackageName() = "setup-by-context" }

        // awaitHomeDoc under "setup-by-context" shows that the instance is keyed by the wrapper's
        // package name, and getInstance() with no argument finds that same instance.
        SecLib.setup(context)

        assertNotNull(SecLib.getInstance().getComponent(CrashReporterComponent::class.java))
        awaitHomeDoc("setup-by-context")
    }

    @Test
    fun aMissingAssetOnlyLogs() {
        // The assets of this Application are the system's, which hold no SecLib config file; setup
        // must then log exactly one message starting with SMAPI.
        val withoutAsset = object : Application() {
            override fun getApplicationContext() = this
            override fun getAssets(): AssetManager = Resources.getSystem().assets
        }

        SecLib.setup(withoutAsset)

        assertEquals(
            listOf("SMAPI can not be intilized please add your config file"),
            ShadowLog.getLogsForTag("SecLib:").map { it.msg }.filter { it.startsWith("SMAPI") }
        )
    }
}
