package com.ixvoza.idsdk

import android.net.ConnectivityManager
import com.google.gson.Gson
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.utils.Lock
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.ui.IdGatewayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.IdentityStandIn

/** Issue 8: authenticate (web login, stored, refreshed), token shared code, logout and reset, through IDSdk. */
@RunWith(RobolectricTestRunner::class)
class IdSdkLoginFlowsTest {
    private val t = IdSdkHost()

    private fun webLogin(): String {
        t.sdk.authenticate(t.authConfig(force = true), t.host, t.callback)
        val r = t.login()
        assertEquals(200, r.code)
        assertTrue(r.message!!.startsWith("AccessToken generated"))
        return r.accessToken!!.accessToken!!
    }

    @Test
    fun webLoginStoresTheTokenAndClosesTheLoginScreen() {
        val token = webLogin()
        assertEquals(token, AppSharedPreference.getInstance(t.host).accessToken)
        t.pump { t.started.last().isFinishing }
    }

    @Test
    fun storedTokenIsReusedAndAnExpiredOrInvalidatedOneRefreshed() {
        val token = webLogin()
        t.sdk.authenticate(t.authConfig(), t.host, t.callback)
        assertEquals("Valid access token", t.next().message)
        AppSharedPreference.getInstance(t.host)[Prefs.ACCESS_TOKEN_EXPIRE_TIME_MS] = System.currentTimeMillis()
        t.sdk.authenticate(t.authConfig(), t.host, t.callback)
        val r = t.next()
        assertTrue(r.message, r.message!!.startsWith("AccessToken generated via Refresh"))
        assertTrue(token != r.accessToken!!.accessToken)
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
        t.sdk.authenticate(t.authConfig(), t.host, t.callback)
        assertEquals("Valid access token", t.next().message)
    }

    @Test
    fun tokenSharedCodeNeedsALogin() {
        t.sdk.getTokenSharedCode(t.host, "other-client", "openid", t.callback)
        assertEquals(ErrorCode.NOT_AUTHENTICATED_MSG, t.next().message)
        webLogin()
        t.sdk.getTokenSharedCode(t.host, "other-client", "openid", t.callback)
        val r = t.next()
        assertEquals(r.message, 200, r.code)
        assertNotNull(r.tokenSharedCode)
        assertEquals(200, Gson().fromJson(Gson().toJson(r), Result::class.java).code)
    }

    @Test
    fun tokenSharedCodeReportsAServerErrorWithoutAReason() {
        webLogin()
        IdentityStandIn.outage(1, "")
        t.sdk.getTokenSharedCode(t.host, "other-client", "openid", t.callback)
        assertEquals(ErrorCode.FAILURE_CODE, t.next().code)
        AppSharedPreference.getInstance(t.host)[Prefs.ACCESS_TOKEN_EXPIRE_TIME_MS] = System.currentTimeMillis() // refresh first
        for (page in listOf("", "Service Unavailable")) {
            IdentityStandIn.outage(1, page)
            t.sdk.getTokenSharedCode(t.host, "other-client", "openid", t.callback)
            assertEquals(page, ErrorCode.FAILURE_CODE, t.next().code)
        }
        t.sdk.getTokenSharedCode(t.host, "other-client", "openid", t.callback)
        assertEquals(200, t.next().code)
    }

    @Test
    fun logoutDropsTheTokens() {
        webLogin()
        t.sdk.logoutSdk(t.host, t.callback)
        assertEquals(200, t.next().code)
        assertEquals("", AppSharedPreference.getInstance(t.host).accessToken.orEmpty())
    }

    @Test
    fun clearDataForAnEnvironmentChangeKeepsOnlyTheProofId() {
        webLogin()
        val pref = AppSharedPreference.getInstance(t.host)
        val proofId = pref.proofId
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
        t.sdk.authenticate(t.authConfig(force = true), t.host, t.callback)
        t.activity<IdGatewayActivity>() // the login screen holds the auth lock
        IdentityStandIn.outage(1, "")
        t.sdk.resetSdk(t.host, t.callback)
        assertTrue(Lock.isAuthLocked(t.host)) // while the logout call runs
        assertEquals("Reset SDK failed", t.next().message)
        assertTrue(!Lock.isAuthLocked(t.host))
        assertTrue(!t.sdk.initStatus())
    }

    @Test
    fun badStateAndBackPressAreAnsweredWithTheirCodes() {
        t.sdk.authenticate(t.authConfig(force = true), t.host, t.callback)
        val r = t.login(edit = { it.replace("state=", "state=x") })
        assertEquals(5001, r.code)
        assertTrue(r.message!!.startsWith("Redirect error: State"))
        t.sdk.authenticate(t.authConfig(force = true), t.host, t.callback)
        t.activity<com.ixvoza.idsdk.ui.IdGatewayActivity>().onBackPressed()
        assertEquals(5005, t.next().code)
    }
}
