/*
 * Adapts calls from the React modules to the SecLib library. getSecLib resolves a package name to
 * a named instance or the default one, and each public method passes that instance to a CoreExtKt
 * helper. setup builds a configuration from the JavaScript map and creates the instance once. It
 * then attaches a session-id listener that emits onSessionIdChanged events back to JavaScript, and
 * records the current activity.
 */
package com.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixvoza.lib.seclibng.CoreExtKt;
import com.ixvoza.lib.seclibng.SecLib;
import com.ixvoza.lib.seclibng.SecLibConfiguration;

import kotlin.Unit;

import java.util.Map;

public class SecLibBridge {
    public static void getSmapiStatus(String packageName,Promise promise) {
        promise.resolve(CoreExtKt.getSMAPIStatus(getSecLib(packageName)));
    }

    // Returns null when the instance lookup throws.
    private static SecLib getSecLib(String packageName) {
        try {
            // Null and empty names both select the default instance, so callers can use either to
            // mean unnamed.
            if (packageName == null ||packageName.length() == 0){
                return SecLib.getInstance();
            } else {
                return SecLib.getInstance(packageName);
            }
        } catch (Exception e){
            // Swallowing the exception lets setup treat a failed lookup as meaning that no
            // instance exists yet.
            return null;
        }
    }

    public static String getSessionId(String packageName) {
        return CoreExtKt.getSessionId(getSecLib(packageName));
    }

    private static Unit sendSessionIdEvent(ReactContext reactContext, String eventName, String sessionId) {
        WritableMap params = Arguments.createMap();
        // JavaScript listeners receive an object with a single sessionId field.
        params.putString("sessionId", sessionId);

        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
        // Returns Unit so that the lambda in registerSessionIdListener can pass it back as the
        // listener's result.
        return Unit.INSTANCE;
    }

    public static void setPageName(Activity activity,String pageName, String packageName) {
        SecLib secLib = getSecLib(packageName);
        CoreExtKt.setActivityName(secLib,activity,pageName);
        CoreExtKt.setActivity(secLib,activity);
    }

    public static void setUserId(String userId, String packageName,Promise promise) {
        promise.resolve(CoreExtKt.setUserId(getSecLib(packageName),userId));
    }

    public static void setup(Context context,ReactApplicationContext reactContext, ReadableMap configMap) {
        Activity activity = reactContext.getCurrentActivity();
        Map<String, Object> data = MapConverter.toHashMap(configMap);
        SecLibConfiguration config = SecLibConfiguration.Factory.createFromJsonDataMap(data);
        String instanceName = null;
        boolean isSingleton = true;
        // Only a string trace_source names an instance; a missing or non-string value falls back
        // to the default instance.
        if (data.get("trace_source") instanceof String ){
            instanceName = (String) data.get("trace_source");
        }
        // An empty name is turned into null, so trace_source "" and no trace_source both set up
        // the singleton.
        if (instanceName != null && instanceName.length() <=0){
            instanceName = null;
        }
        if (instanceName == null){
            isSingleton = true;
        } else isSingleton = false;
        // Setup runs at most once per name: if the lookup yields an instance, this only logs and
        // returns, leaving the existing configuration and listener in place.
        if (getSecLib(instanceName) != null) {
            Log.e("SecLib","SecLib instance already exists for package name: " + instanceName);
            return;
        }
        if (isSingleton){
            SecLib.setup(context,config);
        } else {
            SecLib.setup(context,config,instanceName);
        }
        // The listener and activity are attached only after SecLib.setup, because getSecLib can
        // return the new instance only once it exists.
        registerSessionIdListener(reactContext,instanceName);
        CoreExtKt.setActivity(getSecLib(instanceName),activity);
    }

    private static void registerSessionIdListener(ReactContext context, String packageName) {
        CoreExtKt.setSessionIdChangeListener(getSecLib(packageName),(sessionId) -> sendSessionIdEvent(context,"onSessionIdChanged",sessionId));
    }

    public static void setSmapiEnabled(Boolean smapiOn, String packageName) {
        CoreExtKt.setSMAPIStatus(getSecLib(packageName),smapiOn);
    }
}
