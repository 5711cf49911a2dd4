package com.ixvoza.core.digiopcocz.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.ixvoza.idsdk.IDSdk;
import com.ixvoza.idsdk.IdSdkHost;
import com.ixvoza.idsdk.ui.biometric.BiometricAuthScreenActivity;
import com.ixvoza.idsdk.utils.EnvironmentType;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.CryptoKeepingShadowBiometricPrompt;
import stubs.JsResult;
import stubs.JsSide;
import stubs.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class RBIdSdkTest {
    @Test
    @Config(shadows = CryptoKeepingShadowBiometricPrompt.class)
    public void approveAuthorizationChallengeAfterAnEarlierSessionsLogin() throws Exception {
        // an earlier session logged in, enabled biometrics and left an authorization challenge pending
        IdSdkHost t = new IdSdkHost("XX");
        t.getSdk().authenticate(t.authConfig(false), t.getHost(), t.getCallback());
        // The edit step passes the redirect through unchanged, and the then step does nothing.
        assertEquals(200, t.login("alice", "secret", page -> page, () -> kotlin.Unit.INSTANCE).code);
        t.getSdk().enableBiometrics(t.authConfig(false), t.getHost(), t.getCallback());
        // The prompt only exists after the looper has run, so the test waits for it before
        // answering.
        t.pump(() -> CryptoKeepingShadowBiometricPrompt.getCurrentPrompt() != null);
        CryptoKeepingShadowBiometricPrompt.succeed();
        assertEquals("Biometrics enabled", t.next().message);
        t.getSdk().getAuthorizationDetails(t.getHost(), null, null, null, t.getCallback());
        // Waits for the first challenge screen; counting screens keeps it apart from the second
        // one awaited below.
        t.pump(() -> prompts(t) == 1);
        CryptoKeepingShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        assertEquals(5006, t.next().code);

        // this session's bridge: initSdkBridge, then the approval
        RBIdSdk idSdk = new RBIdSdk(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        idSdk.initSdkBridge(JavaOnlyMap.of("environment", "staging"));
        JsResult approve = new JsResult("approveAuthorizationChallenge");
        idSdk.approveAuthorizationChallenge(approve);
        t.pump(() -> prompts(t) == 2);
        CryptoKeepingShadowBiometricPrompt.succeed();
        t.pump(approve::settled);
        // The callback's first argument is the result map.
        ReadableMap result = (ReadableMap) ((List<?>) approve.value).get(0);
        assertEquals(200, result.getInt("code"));
        // Only the login type inside the token's JSON text is checked, and it must be biometrics.
        assertTrue(result.getString("accessToken").contains("\"loginType\":\"biometrics\""));
    }

    /**
     * Counts the challenge screens the host's pump has built so far. The test waits for 1 and then
     * for 2, so each prompt it answers belongs to a new screen.
     */
    private static long prompts(IdSdkHost t) {
        return t.getStarted().stream().filter(a -> a instanceof BiometricAuthScreenActivity).count();
    }

    @Test
    public void initFromJsAnswersTheCallbackAndSendsTheSdkEventsToJs() throws Exception {
        ReactHost host = ReactHost.start();
        new IDSdk(host.activity, EnvironmentType.STAGING, true, r -> {}).clearData(""); // the SDK's state is process-wide
        RBIdSdk idSdk = host.module("IDSdk");
        idSdk.initSdkBridge(JavaOnlyMap.of("environment", "staging"));
        // Tracking is turned on before initialize; the loop below expects an INIT_COMPLETE event
        // among those JS received.
        idSdk.enableEventTracking();
        JsResult init = new JsResult("initialize");
        idSdk.initialize(JavaOnlyMap.of("scopes", JavaOnlyArray.of("openid"), "channelId", "rn", "market", "gb"), init);
        // The callback must settle within 30 000 ms or the test fails here.
        assertTrue(host.await(init, 30_000));

        ReadableMap result = (ReadableMap) ((List<?>) init.value).get(0);
        assertEquals(200, result.getInt("code"));
        assertEquals("Init Completed", result.getString("message"));
        assertTrue(idSdk.initStatus());
        JsResult sdkId = new JsResult("getSdkId");
        idSdk.getSdkId(sdkId);
        // The SDK id comes back in the message field, and the loop below matches it against the
        // event payload.
        String id = ((ReadableMap) ((List<?>) sdkId.value).get(0)).getString("message");
        boolean completeEvent = false;
        for (JsSide.Event event : host.js.events) {
            String json = ((ReadableMap) event.data).getString("idsdkEvent");
            // The |= keeps the flag true once any event matches. A match needs the name
            // onIDSdkEventListener and a payload holding both INIT_COMPLETE and this SDK id.
            completeEvent |= event.name.equals("onIDSdkEventListener") && json.contains("INIT_COMPLETE") && json.contains(id);
        }
        assertTrue(completeEvent);

        // JS may leave out cookieCategories: the SDK's failure answer, not an exception
        JsResult login = new JsResult("authenticate");
        idSdk.authenticate(JavaOnlyMap.of("clientId", "rn", "isForceAuthenticate", false, "isAutoOtpFlow", false,
                "isShowBiometricOnAppLaunch", false), login);
        assertTrue(host.await(login, 30_000));
        assertEquals("Illegal argument. CookieCategories cannot be empty",
                ((ReadableMap) ((List<?>) login.value).get(0)).getString("message"));
    }
}
