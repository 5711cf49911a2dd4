/*
 * Exposes SecLib operations to JavaScript as the native module RNSecLibCore. Each method forwards
 * to SecLibBridge along with a package name, which selects a named SecLib instance, or the default
 * one when the name is null or empty. Methods that take a Promise report their result through it.
 */
package com.core;

import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class CoreModule extends ReactContextBaseJavaModule {
    public static final String NAME = "RNSecLibCore";
    /**
     * Holds the application context rather than the React context, so setup hands SecLib a context
     * that is not tied to any one activity.
     */
    Context context;

    CoreModule(ReactApplicationContext context) {
        super(context);
        this.context = context.getApplicationContext();
    }

    @ReactMethod
    public static void getSMAPIStatus(String packageName, Promise promise) {
        SecLibBridge.getSmapiStatus(packageName, promise);
    }

    @ReactMethod
    public static void getSessionId(String packageName,Promise promise) {
        // Resolves with the value the bridge returns, so the lookup and the read both run inside
        // this call; getSMAPIStatus instead passes the promise on to the bridge.
        promise.resolve(SecLibBridge.getSessionId(packageName));
    }

    @ReactMethod
    public static void setUserId(String userId, String packageName, Promise promise) {
        SecLibBridge.setUserId(userId, packageName,promise);
    }

    @ReactMethod
    public static void turnSMAPIOnOff(Boolean smapiOn, String packageName) {
        SecLibBridge.setSmapiEnabled(smapiOn, packageName);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void setPageName(String pageName, String packageName) {
        // The activity is read at call time and may be null when none is in the foreground.
        SecLibBridge.setPageName(getReactApplicationContext().getCurrentActivity(), pageName, packageName);
    }

    @ReactMethod
    public void setup(ReadableMap data) {
        SecLibBridge.setup(context,getReactApplicationContext(), data);
    }
}
