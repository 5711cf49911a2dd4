/*
 * Exposes crash reporting to JavaScript as the native module RNSecLibCrashReport. Each method
 * hands its arguments to CrashReportHelper together with the package name that selects the SecLib
 * instance. invokeNC raises a native exception on demand.
 */
package com.dormeria;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

public class CrashReportModule extends ReactContextBaseJavaModule {
    public static final String NAME = "RNSecLibCrashReport";

    // Deliberately throws an ArithmeticException.
    @ReactMethod
    public void invokeNC() {
        int result = 1 / Integer.valueOf(0).intValue();
    }

    CrashReportModule(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public static void setCrashReportEnabled(boolean enabled, String packageName) {
        // Static because it reads no module state.
        CrashReportHelper.setReportingEnabled(enabled, packageName);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /*
      Data Structure:
      {
        message: string,
        frames: {
          file: string
          fn: string
          line: number
        }[]
      }
    * */
    @ReactMethod
    public void logExceptionEvent(ReadableMap data,String packageName) {
        // frames must be present and each frame must be a map, or the helper throws
        // NullPointerException.
        CrashReportHelper.logException(data,packageName);
    }

    @ReactMethod
    public void setWhiteList(ReadableArray whiteList,String packageName){
        // The whitelist entries are read as strings before they reach SecLib.
        CrashReportHelper.setWhiteList(whiteList,packageName);
    }
}
