/*
 * React Native module, registered as RNSecLibAnalytics, that exposes the analytics calls to
 * JavaScript. Each @ReactMethod is a static pass-through to AnalyticsHelper, so the module keeps
 * no state of its own. Native code calls launch early in startup to start the launch timer, and
 * JavaScript later calls appDidLaunch with the end time to report it once. Methods taking a
 * Promise answer asynchronously, and the rest return nothing to JavaScript.
 */
package com.talmetec;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class AnalyticsModule extends ReactContextBaseJavaModule {
    /**
     * Must match the name JavaScript uses and the key under which AnalyticsPackage registers the
     * module.
     */
    public static final String NAME = "RNSecLibAnalytics";

    AnalyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public static void launch() { AnalyticsHelper.markLaunchStart(); }

    @ReactMethod
    public static void appendSession(String url, String licenseKey, Promise promise) throws InterruptedException {
        AnalyticsHelper.appendSession(url, licenseKey, promise);
    }

    @ReactMethod
    public static void appDidLaunch(Double endTime, String licenseKey) {
        AnalyticsHelper.reportAppLaunch(endTime, licenseKey);
    }

    @ReactMethod
    public static void configureNetworkMonitoring(Boolean enabled, String licenseKey) {
        AnalyticsHelper.configureNetworkMonitoring(enabled, licenseKey);
    }

    @ReactMethod
    public static void endUITrace(String licenseKey) {
        AnalyticsHelper.endUITrace(licenseKey);
    }

    /**
     * Converts the stored milliseconds to seconds, so 2500 gives 2.5. The value is 0.0 until
     * appDidLaunch has been reported.
     */
    @ReactMethod
    public static void getAppLaunchTime(Promise promise) {
        promise.resolve(AnalyticsHelper.launchDuration / 1000.0);
    }

    @ReactMethod
    public static void getHangDuration(String licenseKey, Promise promise) {
        AnalyticsHelper.getHangDuration(licenseKey, promise);
    }

    @ReactMethod
    public static void logComponents(ReadableMap components, String licenseKey, Promise promise) {
        AnalyticsHelper.logComponents(components, licenseKey, promise);
    }

    /**
     * Arguments are passed by position, so JavaScript's action, name and label arrive in
     * AnalyticsHelper.logCustomEvent as its object, action and name.
     */
    @ReactMethod
    public static void logCustomEvent(String category, String action, String name, String label, ReadableMap customValues, String licenseKey) {
        AnalyticsHelper.logCustomEvent(category, action, name, label, customValues, licenseKey);
    }

    @ReactMethod
    public static void logEvent(String type, String category, String action, String name, String label, ReadableMap customValues, String licenseKey) {
        AnalyticsHelper.logEvent(type, category, action, name, label, customValues, licenseKey);
    }

    @ReactMethod
    public static void logForegroundEvent(String name, String licenseKey) {
        AnalyticsHelper.logForegroundEvent(name, licenseKey);
    }

    @ReactMethod
    public static void logStayTime(String name, Double stayTime, String licenseKey) {
        AnalyticsHelper.logStayTime(name, stayTime, licenseKey);
    }

    /**
     * Logs a whole request in one call under an id generated natively. In the requestMetricsStart
     * and requestMetricsEnd pair, JavaScript supplies the id that links the two calls instead.
     */
    @ReactMethod
    public static void requestMetrics(String url, String method, ReadableMap headers, int transferDuration, ReadableMap response, String rxHeaders, String licenseKey) {
        AnalyticsHelper.logNetworkRequest(url, method, headers, transferDuration, response, rxHeaders, licenseKey);
    }

    @ReactMethod
    public static void requestMetricsEnd(int id, int statusCode, ReadableMap headers, String error, String licenseKey) {
        AnalyticsHelper.logNetworkEnd(id, statusCode, headers, error, licenseKey);
    }

    @ReactMethod
    public static void requestMetricsStart(int id, String url, String method, ReadableMap headers, String licenseKey) {
        AnalyticsHelper.startNetworkRequest(id, url, method, headers, licenseKey);
    }

    @ReactMethod
    public static void resetUIHangMonitor(String licenseKey) {
        AnalyticsHelper.resetUIHangMonitor(licenseKey);
    }

    @ReactMethod
    public static void setTraceIdKey(String traceId, String licenseKey) throws InterruptedException {
        AnalyticsHelper.setTraceIdKey(traceId, licenseKey);
    }

    /**
     * The Boolean is unboxed on the way into AnalyticsHelper, so a null from JavaScript throws
     * NullPointerException.
     */
    @ReactMethod
    public static void setUIHangMonitor(Boolean enabled, String licenseKey) {
        AnalyticsHelper.setUIHangMonitor(enabled, licenseKey);
    }

    /**
     * startTimer and stopTimer are linked by the id that JavaScript passes to both.
     */
    @ReactMethod
    public static void startTimer(String name, Integer id, Double timeStamp, String licenseKey) {
        AnalyticsHelper.startTimer(name, id, timeStamp, licenseKey);
    }

    @ReactMethod
    public static void startUITrace(String name, String licenseKey) {
        AnalyticsHelper.startUITrace(name, licenseKey);
    }

    @ReactMethod
    public static void stopTimer(Integer id, Double stopTime, String licenseKey) {
        AnalyticsHelper.stopTimer(id, stopTime, licenseKey);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
