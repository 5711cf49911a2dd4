package com.ixvoza.core.digiopcocz.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.ixvoza.idsdk.IDSdk;
import com.ixvoza.idsdk.utils.EnvironmentType;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.JsResult;
import stubs.JsSide;
import stubs.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class RBIdSdkTest {
    @Test
    public void initFromJsAnswersTheCallbackAndSendsTheSdkEventsToJs() throws Exception {
        ReactHost host = ReactHost.start();
        new IDSdk(host.activity, EnvironmentType.STAGING, true, r -> {}).clearData(""); // the SDK's state is process-wide
        RBIdSdk idSdk = host.module("IDSdk");
        idSdk.initSdkBridge(JavaOnlyMap.of("environment", "staging"));
        idSdk.enableEventTracking();
        JsResult init = new JsResult("initialize");
        idSdk.initialize(JavaOnlyMap.of("scopes", JavaOnlyArray.of("openid"), "channelId", "rn", "market", "gb"), init);
        assertTrue(host.await(init, 30_000));

        ReadableMap result = (ReadableMap) ((List<?>) init.value).get(0);
        assertEquals(200, result.getInt("code"));
        assertEquals("Init Completed", result.getString("message"));
        assertTrue(idSdk.initStatus());
        JsResult sdkId = new JsResult("getSdkId");
        idSdk.getSdkId(sdkId);
        String id = ((ReadableMap) ((List<?>) sdkId.value).get(0)).getString("message");
        boolean completeEvent = false;
        for (JsSide.Event event : host.js.events) {
            String json = ((ReadableMap) event.data).getString("idsdkEvent");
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
