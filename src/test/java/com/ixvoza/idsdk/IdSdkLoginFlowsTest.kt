package com.ixvoza.idsdk

import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
    fun tokenSharedCodeNeedsALogin() {
        t.sdk.getTokenSharedCode(t.host, "other-client", "openid", t.callback)
        assertEquals(ErrorCode.NOT_AUTHENTICATED_MSG, t.next().message)
        webLogin()
        t.sdk.getTokenSharedCode(t.host, "other-client", "openid", t.callback)
        val r = t.next()
        assertEquals(r.message, 200, r.code)
        assertNotNull(r.tokenSharedCode)
    }

    @Test
    fun logoutDropsTheTokens() {
        webLogin()
        t.sdk.logoutSdk(t.host, t.callback)
        assertEquals(200, t.next().code)
        assertEquals("", AppSharedPreference.getInstance(t.host).accessToken.orEmpty())
    }

    @Test
    fun resetSdkCallsTheServerAndClearsTheSetup() {
        webLogin()
        t.sdk.resetSdk(t.host, t.callback)
        assertEquals("Reset SDK success", t.next().message)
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
