/*
 * Exercises turning biometrics on and off, the authorization challenge, and the key-refresh
 * workers through an IdSdkHost with market ie. A shadow BiometricPrompt lets the test answer each
 * prompt by hand. Most tests begin with enable(), which logs in on the web page, turns biometrics
 * on and accepts a fingerprint. They then make an SDK call, wait through the host's pump for its
 * prompt or screen, answer it, and read the next callback result. Some checks read
 * AppSharedPreference directly, or run the workers with runBlocking, to see stored keys and ids
 * change.
 */
package com.ixvoza.idsdk

import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import com.ixvoza.idsdk.id.biometric.BiometricKeyChallengeWorker
import com.ixvoza.idsdk.id.biometric.BiometricRefreshKeyWorker
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.network.resbody.AuthorizationDetails
import com.ixvoza.idsdk.id.setupsdk.SetupAgainWorker
import com.ixvoza.idsdk.id.setupsdk.SymmetricKeyExpiryWorker
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.utils.InitSemaphore
import com.ixvoza.idsdk.ui.biometric.BiometricAuthScreenActivity
import com.ixvoza.idsdk.ui.biometric.OnBoardBiometricActivity
import com.ixvoza.idsdk.utils.AuthConfig
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AdobeIdStandIn
import stubs.CryptoKeepingShadowBiometricPrompt
import stubs.IdentityStandIn
import stubs.TealiumStandIn

/** Issue 9: biometrics on and off, the authorization challenge and the key-refresh workers, through the real classes. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CryptoKeepingShadowBiometricPrompt::class])
class IdSdkBiometricFlowsTest {
    private val t = IdSdkHost(market = "ie") // a market with its own Adobe org id

    private fun fingerprint() {
        // Waits for the prompt to exist first, since there is nothing to answer until the looper
        // shows it.
        t.pump { CryptoKeepingShadowBiometricPrompt.getCurrentPrompt() != null }
        CryptoKeepingShadowBiometricPrompt.succeed()
    }

    /** The prompt that is up fails with hardware that is not available. */
    private fun sensorUnavailable() {
        t.pump { CryptoKeepingShadowBiometricPrompt.getCurrentPrompt() != null }
        CryptoKeepingShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, "unavailable")
    }

    /**
     * The given config goes only to authenticate; enableBiometrics always gets a default config.
     */
    private fun enable(config: AuthConfig = t.authConfig()) {
        t.sdk.authenticate(config, t.host, t.callback) // no stored token: the web login
        assertEquals(200, t.login().code)
        t.sdk.enableBiometrics(t.authConfig(), t.host, t.callback)
        // Waits for the onboarding screen to be built before its prompt is answered.
        t.activity<OnBoardBiometricActivity>()
        fingerprint()
        assertEquals("Biometrics enabled", t.next().message)
    }

    @Test
    fun enableBiometricsWithAFingerprint() {
        enable()
        assertTrue(t.sdk.biometricStatus())
    }

    @Test
    fun cancelledFingerprintLeavesBiometricsOff() {
        t.sdk.authenticate(t.authConfig(force = true), t.host, t.callback)
        t.login()
        t.sdk.enableBiometrics(t.authConfig(), t.host, t.callback)
        t.activity<OnBoardBiometricActivity>()
        t.pump { CryptoKeepingShadowBiometricPrompt.getCurrentPrompt() != null }
        CryptoKeepingShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel")
        // A cancelled prompt answers 5006, and biometrics stay off.
        assertEquals(5006, t.next().code)
        assertFalse(t.sdk.biometricStatus())
    }

    @Test
    fun approveAuthorizationChallengeWithAFingerprint() {
        enable()
        t.sdk.getAuthorizationDetails(t.host, null, null, null, t.callback)
        val screen = t.activity<BiometricAuthScreenActivity>() // with the details the server sent
        // The challenge in the screen's intent must equal the one the SDK stored.
        assertEquals(AppSharedPreference.getInstance(t.host).getBiometricAuthChallenge(),
            screen.intent.getParcelableExtra<AuthorizationDetails>("authorizationDetails")!!.biometricAuthChallenge)
        fingerprint()
        val r = t.next()
        assertEquals("Authenticate success via biometric", r.message)
        // The returned access token is the one now stored.
        assertEquals(r.accessToken!!.accessToken, AppSharedPreference.getInstance(t.host).accessToken)
    }

    @Test
    fun approvalWithoutTheSensorOrOfflineEndsWithAResult() {
        enable()
        t.sdk.getAuthorizationDetails(t.host, null, null, null, t.callback)
        val noSensor = t.activity<BiometricAuthScreenActivity>()
        t.pump { CryptoKeepingShadowBiometricPrompt.getCurrentPrompt() != null }
        // An unavailable sensor on the challenge screen answers 5006 and finishes that screen.
        CryptoKeepingShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, "busy")
        assertEquals(5006, t.next().code)
        assertTrue(noSensor.isFinishing)
        t.sdk.getAuthorizationDetails(t.host, null, null, null, t.callback)
        val offline = t.activity<BiometricAuthScreenActivity>()
        // With no active network, the fingerprint that follows is answered with the no-internet
        // message.
        shadowOf(t.host.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        fingerprint()
        assertEquals(Const.NO_INTERNET_CONNECTION, t.next().message)
        assertTrue(offline.isFinishing)
    }

    @Test
    fun approvedChallengeEventsReachTealiumWithTheLoginsVisitorIds() {
        enable(t.authConfig().apply { tealiumDataMap = mapOf("page_type" to "login") }) // the login page gets Adobe ids
        val pref = AppSharedPreference.getInstance(t.host)
        // Waits until the group visitor id is stored, because the event lookup below matches on
        // it.
        t.pump { !pref.aecIdGroup.isNullOrEmpty() }
        t.sdk.getAuthorizationDetails(t.host, null, null, null, t.callback)
        t.activity<BiometricAuthScreenActivity>()
        fingerprint()
        assertEquals(200, t.next().code)
        // Parses each recorded event as JSON and finds the login-complete event carrying the
        // stored group id. It is re-run inside the pump because events arrive later.
        val complete = { TealiumStandIn.events().map(::JSONObject).firstOrNull {
            it.optString("event_name") == "visitor_login_complete" && it.optString("visitor_id_aecid_group") == pref.aecIdGroup } }
        t.pump { complete() != null }
        assertEquals(pref.aecIdMarket, complete()!!.getString("visitor_id_aecid"))
        val made = AdobeIdStandIn.requests().map { it[1] }
        assertTrue(pref.aecIdMarket in made && pref.aecIdGroup in made)
    }

    @Test
    fun storedTokenOnAppLaunchTakesAFingerprint() {
        enable()
        // With a stored token and showBiometricOnApplaunch set, authenticate asks for a
        // fingerprint instead of a web login.
        t.sdk.authenticate(t.authConfig().apply { showBiometricOnApplaunch = true }, t.host, t.callback)
        fingerprint()
        assertEquals("Valid access token", t.next().message)
    }

    @Test
    fun anUnavailableSensorEndsTheLoginPrompts() {
        enable()
        t.sdk.authenticate(t.authConfig().apply { showBiometricOnApplaunch = true }, t.host, t.callback)
        sensorUnavailable() // the stored session is dropped for a web login
        assertEquals(200, t.login().code)
        assertFalse(t.sdk.biometricStatus())
        // After the fallback login, biometrics are turned on again through a forced web login.
        enable(t.authConfig(force = true))
        t.sdk.authenticate(t.authConfig(force = true).apply { showBiometricOnApplaunch = true }, t.host, t.callback)
        // login's then step fails the sensor after the redirect, and the result is the cancelled
        // message.
        assertEquals("Request cancelled, perform authenticate again.", t.login(then = ::sensorUnavailable).message)
    }

    @Test
    fun disableBiometricsWithAFingerprint() {
        enable()
        t.sdk.disableBiometrics(t.host, t.callback)
        fingerprint()
        assertEquals("Biometric disabled", t.next().message)
        assertFalse(t.sdk.biometricStatus())
        // the server has dropped the biometric key: a refresh reports its refusal
        val refused = runBlocking { BiometricRefreshKeyWorker(t.host).start() }
        // The server's 400 and error text come back as the result's code and message.
        assertEquals(400, refused.code)
        assertEquals("invalid_request", refused.message)
    }

    @Test
    fun disableBiometricsEndsOnAnUnavailableSensorAndLetsAMissedFingerTryAgain() {
        enable()
        t.sdk.disableBiometrics(t.host, t.callback)
        sensorUnavailable()
        // An unavailable sensor ends the disable with the cancelled message.
        assertEquals(ErrorCode.INIT_CANCELLED_MSG, t.next().message)
        t.sdk.disableBiometrics(t.host, t.callback)
        t.pump { CryptoKeepingShadowBiometricPrompt.getCurrentPrompt() != null }
        // A finger that is not recognised keeps the prompt up, so the next fingerprint can still
        // complete the disable.
        CryptoKeepingShadowBiometricPrompt.notRecognised()
        fingerprint()
        assertEquals("Biometric disabled", t.next().message)
    }

    @Test
    fun disableBiometricsRefusedByTheServerKeepsThem() {
        enable()
        AppSharedPreference.getInstance(t.host).setSDKId("unknown-sdk") // the server refuses an SDK it does not know
        t.sdk.disableBiometrics(t.host, t.callback)
        fingerprint()
        // The refusal answers FAILURE_CODE, and biometrics stay on.
        assertEquals(ErrorCode.FAILURE_CODE, t.next().code)
        assertTrue(t.sdk.biometricStatus())
    }

    @Test
    fun keyRefreshWorkersCalledDirectly() {
        enable()
        val pref = AppSharedPreference.getInstance(t.host)
        val symmetric = pref.serverSymmetricKey
        assertEquals(200, runBlocking { SymmetricKeyExpiryWorker(t.host).start() }.code)
        // The symmetric key refresh stores a new key.
        assertNotEquals(symmetric, pref.serverSymmetricKey)
        val biometric = pref.biometricServerSymmetricKey
        Const.callBackMap!![Const.INIT_KEY] = t.callback // the listener init registers
        t.results.clear()
        assertEquals("Refresh key success", runBlocking { BiometricRefreshKeyWorker(t.host).start() }.message)
        assertEquals(listOf("Refresh key success"), t.results.map { it.message }) // told once
        assertNotEquals(biometric, pref.biometricServerSymmetricKey)
        val sdkId = pref.sdkId
        assertTrue(InitSemaphore.getInstance(1).tryAcquire()) // held, as by an init, until setup again ends
        assertEquals(5012, runBlocking { SetupAgainWorker(t.host).start() }.code)
        // Setup again ends with 5012 and stores a new SDK id.
        assertNotEquals(sdkId, pref.sdkId)
        t.results.clear()
        BiometricKeyChallengeWorker(t.host).start() // BiometricSymmetricKeyWorker sends the login's challenge, spent by enable()
        // The worker's answer arrives through the callback, with code 400.
        assertEquals(400, t.next().code)
        assertTrue(IdentityStandIn.received().last().contains("/biometricKey "))
    }
}
