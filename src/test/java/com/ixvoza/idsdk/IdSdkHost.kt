package com.ixvoza.idsdk

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.ui.IdGatewayActivity
import com.ixvoza.idsdk.ui.SplashScreenActivity
import com.ixvoza.idsdk.ui.biometric.BiometricAuthScreenActivity
import com.ixvoza.idsdk.ui.biometric.OnBoardBiometricActivity
import com.ixvoza.idsdk.utils.AuthConfig
import com.ixvoza.idsdk.utils.EnvironmentType
import com.ixvoza.idsdk.utils.InitConfig
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AdobeIdStandIn
import stubs.AndroidKeyStoreProvider
import stubs.IdentityStandIn
import stubs.TealiumStandIn
import java.net.HttpURLConnection
import java.net.URL

/**
 * Test plumbing of the ID SDK flow tests: the host activity, the pump loop that runs the main looper and builds
 * the SDK's activities as they are started, init, and the web login played as a browser would.
 */
class IdSdkHost(market: String = "XX") {
    val host: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val started = mutableListOf<Activity>()
    val results = mutableListOf<Result>()
    val callback = ISdkResult { results.add(it) }
    val sdk: IDSdk

    init {
        AndroidKeyStoreProvider.install()
        IdentityStandIn.start()
        TealiumStandIn.start()
        AdobeIdStandIn.start()
        sdk = IDSdk(host, EnvironmentType.STAGING, true, callback)
        sdk.clearData("") // the SDK's state is process-wide
        sdk.initializeSdk(InitConfig().apply { context = host; this.market = market }, host, callback)
        assertEquals("Init Completed", next().message)
    }

    fun authConfig(force: Boolean = false) = AuthConfig().apply {
        clientId = "test-client"; uiLocale = "en"; pageLook = "default"; cookieCategoriesMap = emptyMap()
        isForceAuthenticate = force
    }

    /** Runs the main looper (Retrofit's callbacks, EventBus) and builds each SDK activity started, until [done]. */
    fun pump(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out; results so far: ${results.map { it.code }}" }
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            val cls = intent?.component?.className?.let { Class.forName(it) }
            if (cls in SDK_ACTIVITIES) started.add(Robolectric.buildActivity(cls as Class<out Activity>, intent).setup().get())
            else Thread.sleep(10)
        }
    }

    fun next(): Result {
        pump { results.isNotEmpty() }
        return results.removeAt(0)
    }

    var handedOut = 0

    /** The next SDK activity of type [A] started since the last one handed out. */
    inline fun <reified A : Activity> activity(): A {
        pump { started.drop(handedOut).any { it is A } }
        val a = started.drop(handedOut).first { it is A }
        handedOut = started.indexOf(a) + 1
        return a as A
    }

    /** The user signs in on the page the login WebView holds (its start and redirect go to its WebViewClient), then [then]. */
    fun login(user: String = "alice", password: String = "secret", edit: (String) -> String = { it }, then: () -> Unit = {}): Result {
        val webView = activity<IdGatewayActivity>().findViewById<FrameLayout>(R.id.frame_layout).getChildAt(0) as WebView
        shadowOf(webView).webViewClient.onPageStarted(webView, shadowOf(webView).lastLoadedUrl, null) // the page starts loading
        val page = fetch(shadowOf(webView).lastLoadedUrl).second
        val form = Regex("<form[^>]*action=\"([^\"]*)\"").find(page)!!.groupValues[1]
        val fields = Regex("<input[^>]*>").findAll(page).mapNotNull { tag ->
            val name = Regex("name=\"([^\"]*)\"").find(tag.value)?.groupValues?.get(1) ?: return@mapNotNull null
            name to when (name) {
                "username" -> user
                "password" -> password
                else -> Regex("value=\"([^\"]*)\"").find(tag.value)?.groupValues?.get(1).orEmpty()
            }
        }.joinToString("&") { (k, v) -> k + "=" + java.net.URLEncoder.encode(v, "UTF-8") }
        val location = fetch(URL(URL(shadowOf(webView).lastLoadedUrl), form).toString() + "?" + fields).first!!
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, edit(location))
        then()
        return next()
    }

    /** GET without following redirects: (Location, body). */
    private fun fetch(url: String): Pair<String?, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return c.getHeaderField("Location") to (if (c.responseCode < 300) c.inputStream.reader().readText() else "")
    }

    companion object {
        val SDK_ACTIVITIES = setOf(SplashScreenActivity::class.java, IdGatewayActivity::class.java,
            BiometricAuthScreenActivity::class.java, OnBoardBiometricActivity::class.java)
    }
}
