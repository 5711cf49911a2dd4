/*
 * Exercises the identity SDK's login flows under Robolectric: web login through the gateway
 * screen, reuse and refresh of the stored access token, the token shared code, logout, data
 * clearing and reset, and the codes reported for tampered, cancelled or offline logins. Every test
 * drives `t.sdk` with `t.callback` and reads the outcome back through `t.next()` or `t.login()` as
 * a result carrying a code, a message and tokens. Most tests first run webLogin so that a stored
 * token exists before the flow under test starts. DebugFlagShadowWebView is installed as the
 * WebView shadow so that a test can read its `debugging` flag.
 */
package com.ixvoza.idsdk

import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.gson.Gson
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.utils.Lock
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.webviewelements.IdGatewayWebView
import com.ixvoza.idsdk.ui.IdGatewayActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.IdentityStandIn

/** Issue 8: authenticate (web login, stored, refreshed), token shared code, logout and reset, through IDSdk. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DebugFlagShadowWebView::class])
class IdSdkLoginFlowsTest {
    /**
     * JUnit builds a new test-class instance for each test method, so every test gets its own
     * IdSdkHost and shares no host state with the others.
     */
    private val t = IdSdkHost()

    /**
     * Forces a web login and checks that it ended with 200 and an "AccessToken generated" message.
     * It returns the raw access token string so that callers can compare it with the stored or
     * refreshed token.
     */
    private fun webLogin(): String {
        // force = true sends authenticate to the login screen even when a valid token is already
        // stored, as the later tests that log in twice rely on.
        t.sdk.authenticate(t.authConfig(force = true), t.host, t.callback)
        val r = t.login()
        assertEquals(200, r.code)
        // The `!!` on message and accessToken turns a missing field into a test failure rather
        // than a silent pass.
        assertTrue(r.message!!.startsWith("AccessToken generated"))
        return r.accessToken!!.accessToken!!
    }

    @Test
    fun webLoginStoresTheTokenAndClosesTheLoginScreen() {
        val token = webLogin()
        // The token handed to the callback must be the same one the preference store now holds.
        assertEquals(token, AppSharedPreference.getInstance(t.host).accessToken)
        // The condition given to t.pump is that the most recently started activity is finishing,
        // meaning the login screen closed itself once the token arrived.
        t.pump { t.started.last().isFinishing }
    }

    @Test
    fun theLoginWebViewIsInspectableOnlyInADebuggableAppAndTakesANavigationBeforeItsUrl() {
        // This first view is built while FLAG_DEBUGGABLE is still unset, so debugging must stay
        // off. It is destroyed at once because only the flag value matters here.
        IdGatewayWebView(t.host, t.host, null, null, false, false, 0).destroy()
        assertEquals(false, DebugFlagShadowWebView.debugging)
        // OR-ing the flag in keeps the application's other flag bits as they are.
        t.host.applicationInfo.flags = t.host.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val webView = IdGatewayWebView(t.host, t.host, null, null, false, false, 0)
        // The same constructor, run after the flag is set, must switch debugging on.
        assertEquals(true, DebugFlagShadowWebView.debugging)
        // a page the web view goes to before loadUrl has set the redirect conditions is not the redirect
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://auth-dev.example/login"))
        webView.destroy()
    }

    @Test
    fun aNewIntentReplacesTheLoginPageAndAClosedScreenLeavesTheBus() {
        t.sdk.authenticate(t.authConfig(force = true), t.host, t.callback)
        // Builds its own instance of the gateway activity from the started screen's intent, so
        // that the test can drive newIntent and the pause, stop and destroy steps directly.
        val screen = Robolectric.buildActivity(IdGatewayActivity::class.java, t.activity<IdGatewayActivity>().intent).setup()
        val frame = screen.get().findViewById<FrameLayout>(R.id.frame_layout)
        val first = frame.getChildAt(0) as WebView
        // Altering the state parameter (for example "state=abc" becomes "state=newabc") gives a
        // URL that can be told apart from the first page's URL.
        val url = shadowOf(first).lastLoadedUrl.replace("state=", "state=new")
        screen.newIntent(android.content.Intent(screen.get().intent).putExtra("url", url))
        // The frame still holds exactly one child, so the new web view replaced the old one
        // instead of being added beside it.
        assertEquals(1, frame.childCount)
        val second = frame.getChildAt(0) as WebView
        assertEquals(url, shadowOf(second).lastLoadedUrl)
        // The replaced view's client must be off the EventBus; otherwise it would keep receiving
        // events for a login it no longer shows.
        assertFalse(EventBus.getDefault().isRegistered(shadowOf(first).webViewClient))
        screen.get().onBackPressed()
        // A back press on the new page reports 5005 to the callback.
        assertEquals(5005, t.next().code)
        screen.pause().stop().destroy()
        // Destroying the screen must also unregister the remaining client from the bus.
        assertFalse(EventBus.getDefault().isRegistered(shadowOf(second).webViewClient))
    }

    @Test
    fun storedTokenIsReusedAndAnExpiredOrInvalidatedOneRefreshed() {
        val token = webLogin()
        // Without force, an unexpired stored token is answered with "Valid access token".
        t.sdk.authenticate(t.authConfig(), t.host, t.callback)
        assertEquals("Valid access token", t.next().message)
        // Setting the stored expiry to the current time makes the token count as expired, so the
        // next authenticate takes the refresh path.
        AppSharedPreference.getInstance(t.host)[Prefs.ACCESS_TOKEN_EXPIRE_TIME_MS] = System.currentTimeMillis()
        t.sdk.authenticate(t.authConfig(), t.host, t.callback)
        val r = t.next()
        assertTrue(r.message, r.message!!.startsWith("AccessToken generated via Refresh"))
        assertTrue(token != r.accessToken!!.accessToken)
        // Naming the current token as invalidAccessToken forces another refresh even though that
        // token has not expired, and the refresh must produce a different token.
        t.sdk.authenticate(t.authConfig().apply { invalidAccessToken = r.accessToken!!.accessToken }, t.host, t.callback)
        val again = t.next()
        assertTrue(again.message, again.message!!.startsWith("AccessToken generated via Refresh"))
        assertTrue(r.accessToken!!.accessToken != again.accessToken!!.accessToken)
    }

    @Test
    fun storedTokenIsReusedWhileTheActiveNetworkHasNoCapabilities() {
        webLogin()
        val cm = t.host.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null) // as during a hand-over
        // Even with null capabilities on the active network, authenticate must still return the
        // stored, unexpired token as valid.
        t.sdk.authenticate(t.authConfig(), t.host, t.callback)
        assertEquals("Valid access token", t.next().message)
    }

    @Test
    fun tokenSharedCodeNeedsALogin() {
        // Before any login, asking for a shared code is answered with NOT_AUTHENTICATED_MSG.
        t.sdk.getTokenSharedCode(t.host, "other-client", "openid", t.callback)
        assertEquals(ErrorCode.NOT_AUTHENTICATED_MSG, t.next().message)
        webLogin()
        t.sdk.getTokenSharedCode(t.host, "other-client", "openid", t.callback)
        val r = t.next()
        assertEquals(r.message, 200, r.code)
        assertNotNull(r.tokenSharedCode)
        // Sending the result through Gson and back checks that Result survives serialization with
        // its code intact.
        assertEquals(200, Gson().fromJson(Gson().toJson(r), Result::class.java).code)
    }

    @Test
    fun tokenSharedCodeReportsAServerErrorWithoutAReason() {
        webLogin()
        // The share-code endpoint is marked unavailable with status 503 and an empty page, and the
        // SDK must still report FAILURE_CODE.
        IdentityStandIn.unavailable("/token/share-code", 503, "")
        t.sdk.getTokenSharedCode(t.host, "other-client", "openid", t.callback)
        assertEquals(ErrorCode.FAILURE_CODE, t.next().code)
        AppSharedPreference.getInstance(t.host)[Prefs.ACCESS_TOKEN_EXPIRE_TIME_MS] = System.currentTimeMillis() // refresh first
        // The refresh call is checked with both an empty error page and a non-empty one. The page
        // is passed as the assertion message, so a failure shows which of the two cases broke.
        for (page in listOf("", "Service Unavailable")) {
            IdentityStandIn.unavailable("/refresh", 503, page)
            t.sdk.getTokenSharedCode(t.host, "other-client", "openid", t.callback)
            assertEquals(page, ErrorCode.FAILURE_CODE, t.next().code)
        }
        // A further request, made with no new unavailable call, succeeds with 200.
        t.sdk.getTokenSharedCode(t.host, "other-client", "openid", t.callback)
        assertEquals(200, t.next().code)
    }

    @Test
    fun logoutDropsTheTokens() {
        webLogin()
        t.sdk.logoutSdk(t.host, t.callback)
        assertEquals(200, t.next().code)
        // orEmpty makes a null token and an empty token both count as dropped.
        assertEquals("", AppSharedPreference.getInstance(t.host).accessToken.orEmpty())
    }

    @Test
    fun clearDataForAnEnvironmentChangeKeepsOnlyTheProofId() {
        webLogin()
        val pref = AppSharedPreference.getInstance(t.host)
        // The proof id is read before clearing, so it can be compared afterwards.
        val proofId = pref.proofId
        // Clearing for "changeEnvOrLoa" drops the token and the init status, but the proof id must
        // survive.
        t.sdk.clearData("changeEnvOrLoa")
        assertEquals("", pref.accessToken.orEmpty())
        assertTrue(!t.sdk.initStatus())
        assertEquals(proofId, pref.proofId)
    }

    @Test
    fun resetSdkCallsTheServerAndClearsTheSetup() {
        webLogin()
        t.sdk.resetSdk(t.host, t.callback)
        assertEquals("Reset SDK success", t.next().message)
        assertTrue(!t.sdk.initStatus())
    }

    @Test
    fun resetSdkReportsAServerErrorAndFreesTheAuthLockOnceDone() {
        webLogin()
        // A forced authenticate after the login opens the login screen again.
        t.sdk.authenticate(t.authConfig(force = true), t.host, t.callback)
        t.activity<IdGatewayActivity>() // the login screen holds the auth lock
        IdentityStandIn.unavailable("/logout", 503, "")
        t.sdk.resetSdk(t.host, t.callback)
        assertTrue(Lock.isAuthLocked(t.host)) // while the logout call runs
        // The failed logout call is reported as "Reset SDK failed". Only after that report is the
        // auth lock released and the setup cleared.
        assertEquals("Reset SDK failed", t.next().message)
        assertTrue(!Lock.isAuthLocked(t.host))
        assertTrue(!t.sdk.initStatus())
    }

    @Test
    fun badStateAndBackPressAreAnsweredWithTheirCodes() {
        t.sdk.authenticate(t.authConfig(force = true), t.host, t.callback)
        // Prefixing the state value with "x" makes the redirect's state differ from the one sent,
        // which is reported as 5001 with a "Redirect error: State" message.
        val r = t.login(edit = { it.replace("state=", "state=x") })
        assertEquals(5001, r.code)
        assertTrue(r.message!!.startsWith("Redirect error: State"))
        t.sdk.authenticate(t.authConfig(force = true), t.host, t.callback)
        // Pressing back on the login screen cancels the login, which is reported as 5005.
        t.activity<com.ixvoza.idsdk.ui.IdGatewayActivity>().onBackPressed()
        assertEquals(5005, t.next().code)
    }

    @Test
    fun aBackPressWithinThePageKeepsTheLoginAndOneOfflineClosesTheScreen() {
        t.sdk.authenticate(t.authConfig(force = true), t.host, t.callback)
        val screen = t.activity<IdGatewayActivity>()
        shadowOf(screen.findViewById<FrameLayout>(R.id.frame_layout).getChildAt(0) as WebView).run {
            pushEntryToHistory(lastLoadedUrl)
            pushEntryToHistory("https://auth-dev.example/help") // the user opened a second page
        }
        // With two history entries the back press stays within the page, so the login keeps
        // running.
        screen.onBackPressed()
        t.sdk.authenticate(t.authConfig(force = true), t.host, t.callback)
        assertEquals(5007, t.next().code) // the login still holds the auth lock
        // Clearing the active network info makes the device look offline. A new screen built from
        // the same intent must then report NO_INTERNET_CONNECTION and finish itself.
        shadowOf(t.host.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = Robolectric.buildActivity(IdGatewayActivity::class.java, screen.intent).setup().get()
        assertEquals(Const.NO_INTERNET_CONNECTION, t.next().message)
        assertTrue(offline.isFinishing)
    }
}
