/*
 * Passes crash-reporting calls from JavaScript to SecLib's crash extensions, choosing the instance
 * by package name. logException rebuilds a JavaScript error as a Java Exception whose stack trace
 * holds one element per reported frame. That lets the error be logged like a native crash.
 */
package com.dormeria;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.ixvoza.lib.seclibng.SecLib;
import com.ixvoza.lib.seclibng.crashreporter.CrashExtKt;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class CrashReportHelper {
    private static SecLib getSecLib(String packageName) {
        // Unlike SecLibBridge.getSecLib, this lookup catches nothing, so a failing lookup reaches
        // the caller.
        if (packageName == null ||packageName.length() == 0){
            return SecLib.getInstance();
        } else {
            return SecLib.getInstance(packageName);
        }
    }

    public static void logException(ReadableMap data, String packageName) {
        String message = data.getString("message");
        ReadableArray frames = data.getArray("frames");
        Objects.requireNonNull(frames);

        Exception exception = new Exception(message);
        // Frames keep their JavaScript order; an empty frames array gives an exception with an
        // empty stack trace.
        StackTraceElement[] stackTrace = new StackTraceElement[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            ReadableMap frame = frames.getMap(i);
            Objects.requireNonNull(frame);
            String fnName = frame.getString("fn");
            if (fnName == null) {
                fnName = "unknown";
            }
            String fileName = frame.getString("file");
            if (fileName == null) {
                fileName = "unknown";
            }
            // getInt reads the JavaScript number as an int, so a line of 12.0 becomes 12.
            int lineNumber = frame.getInt("line");
            // JavaScript frames have no declaring class, so an empty string is passed in its
            // place.
            stackTrace[i] = new StackTraceElement("", fnName, fileName, lineNumber);
        }
        exception.setStackTrace(stackTrace);
        CrashExtKt.logException(getSecLib(packageName),exception);
    }

    public static void setReportingEnabled(boolean enabled, String packageName) {
        Log.d("CrashReport", "enableCrashReport: " + enabled);
        CrashExtKt.setCrashReportingStatus(getSecLib(packageName),enabled);
    }

    public static void setWhiteList(ReadableArray whiteList,String packageName) {
        // The set collapses duplicates, so a list of ["a", "a"] becomes one entry.
        Set<String> mappedWhiteList = new HashSet<>();
        for (int i = 0; i < whiteList.size(); i++) {
            mappedWhiteList.add(whiteList.getString(i));
        }
        CrashExtKt.setCrashReportingWhiteList(getSecLib(packageName),mappedWhiteList);
    }
}
