/*
 * Static bridge between React Native calls and the SecLib analytics functions in AnalyticsEtxKt.
 * Most public methods look up a SecLib instance from the license key, convert React maps into
 * string maps and forward the event. The class also keeps process-wide state. The launch timing
 * fields are set by markLaunchStart and consumed once by reportAppLaunch. A map of HangMonitor
 * objects, keyed by normalized license key, is filled by setUIHangMonitor and read by
 * getHangDuration and logStayTime.
 */
package com.talmetec;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.ixvoza.lib.seclibng.SecLib;
import com.ixvoza.lib.seclibng.analytics.AnalyticsEtxKt;
import com.ixvoza.lib.seclibng.analytics.enums.EventType;

import okhttp3.Interceptor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {
    /**
     * Becomes true after the first reported launch and is never cleared, so reportAppLaunch then
     * does nothing.
     */
    public static Boolean appLaunched = false;
    /**
     * Milliseconds from markLaunchStart to the reported end time. AnalyticsModule.getAppLaunchTime
     * divides it by 1000 to give seconds.
     */
    public static long launchDuration = 0;
    public static String appVersion = "NA";
    /**
     * Epoch milliseconds taken by markLaunchStart. Zero means no launch is being timed, and
     * reportAppLaunch then skips.
     */
    public static long launchStartTime = 0;
    /**
     * Id shared by the launch timer's start and stop calls. markLaunchStart and reportAppLaunch
     * each replace it with a new random nine-digit id.
     */
    public static int launchTimerId = 987654321;

    /**
     * Keyed by the output of normalizeKey, so a null key and an empty key share the "default"
     * entry.
     */
    public static HashMap<String, HangMonitor> hangMonitors =  new HashMap<>();

    /**
     * Matching is exact and case-sensitive, and any unknown string gives EventType.NA. A null
     * category throws NullPointerException, as a switch on a String does.
     */
    private static EventType parseEventType(String category) {
        switch (category) {
            case "UISwipe":
                return EventType.UI_SWIPE;
            case "Network":
                return EventType.NETWORK;
            case "Crash":
                return EventType.CRASH;
            case "Notification":
                return EventType.NOTIFICATION;
            case "UIControl":
                return EventType.UI_CLICKS;
            case "Component":
                return EventType.COMPONENT;
            case "Page":
                return EventType.PAGE;
            case "Application":
                return EventType.APPLICATION;
            case "UICustom":
                return EventType.UI_CUSTOM;
            case "UIChange":
                return EventType.UI_CHANGE;
            default:
                return EventType.NA;
        }
    }

    /**
     * Runs only after markLaunchStart and only once per process. For example, a start of 1000 and
     * an endTime of 3500.0 give a launchDuration of 2500 ms, and that span is logged as the
     * AppLaunch timer.
     */
    public static void reportAppLaunch(Double endTime, String licenseKey) {
        if (!appLaunched && launchStartTime != 0) {
            long endTimestamp = endTime.longValue();
            launchDuration = endTimestamp - launchStartTime;
            // Start and stop use the same launchTimerId, so it must not change before the
            // stopTimer call below.
            AnalyticsEtxKt.startTimer(getSecLib(licenseKey), "AppLaunch", launchTimerId, launchStartTime);
            AnalyticsEtxKt.stopTimer(getSecLib(licenseKey), launchTimerId, endTimestamp);
            logEvent("Application", "NA", "App launched", appVersion, "NA", null, licenseKey);
            // Clearing launchStartTime and drawing a new id make any later call that has no new
            // markLaunchStart a no-op.
            appLaunched = true;
            launchStartTime = 0;
            launchTimerId = generateId();
        }
    }

    /**
     * Resolves the promise with the string form of what appendSession returns for the parsed URL,
     * or rejects it when the URL cannot be parsed.
     */
    public static void appendSession(String url, String licenseKey, Promise promise) throws InterruptedException {
        try {
            URL address = new URL(url);
            promise.resolve(AnalyticsEtxKt.appendSession(getSecLib(licenseKey), address).toString());
        } catch (MalformedURLException e) {
            promise.reject(e);
        }
    }

    /**
     * Each value is turned into text with toString, so numbers and nested maps become their string
     * forms, and a null entry value throws NullPointerException. A null map gives an empty map.
     */
    private static HashMap<String, String> toStringMap(ReadableMap nativeMap) {
        HashMap<String, String> customValues = new HashMap<>();
        if(nativeMap == null) {
            return customValues;
        }
        HashMap<String, Object> map = nativeMap.toHashMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            customValues.put(entry.getKey(), entry.getValue().toString());
        }
        return customValues;
    }

    /**
     * Resolves the accumulated hang time in milliseconds as a double. It resolves null when the
     * monitor is stopped or has recorded nothing, and the string "N/A" when the key has no
     * monitor.
     */
    public static void getHangDuration(String licenseKey, Promise promise) {
        licenseKey = normalizeKey(licenseKey);
        if(hangMonitors.containsKey(licenseKey)) {
            Long hang = hangMonitors.get(licenseKey).getHangDuration();
            promise.resolve(hang == null ? null : hang.doubleValue());
        } else {
            promise.resolve("N/A");
        }
    }

    /**
     * A null or empty key selects the default instance. Any exception from getInstance is
     * swallowed, and the caller's AnalyticsEtxKt call then receives null.
     */
    private static SecLib getSecLib(String licenseKey) {
        SecLib output = null;
        try {
            output = (licenseKey == null || licenseKey.length() == 0) ? SecLib.getInstance() : SecLib.getInstance(licenseKey);
        } catch(Exception e) {
            // do nothing
        }
        return output;
    }

    /**
     * The new id is drawn before the start time is stored, so this start pairs with the stop that
     * reportAppLaunch sends under the same id.
     */
    public static void markLaunchStart() {
        launchTimerId = generateId();
        launchStartTime = System.currentTimeMillis();
    }

    public static void logCustomEvent(String category, String object, String action, String name, ReadableMap nativeMap, String licenseKey) {
        AnalyticsEtxKt.logCustomEvent(
            getSecLib(licenseKey),
            category,
            object,
            action,
            name,
            toStringMap(nativeMap)
        );
    }

    public static void logEvent(String type, String category, String action, String name, String label, ReadableMap nativeMap, String licenseKey) {
        AnalyticsEtxKt.logEvent(
            getSecLib(licenseKey),
            parseEventType(type),
            category,
            action,
            name,
            label,
            null,
            toStringMap(nativeMap)
        );
    }

    /**
     * Reads and then clears the hang total for the key, so each stay-time event carries only the
     * hangs since the previous event or reset. For example, a stayTime of 12.5 gives the action
     * "12.5 sec".
     */
    public static void logStayTime(String screen, Double stayTime, String licenseKey) {
        String key = normalizeKey(licenseKey);
        Long hangDuration = null;
        if(hangMonitors.containsKey(key)) {
            hangDuration = hangMonitors.get(key).getHangDuration();
            hangMonitors.get(key).reset();
        }
        AnalyticsEtxKt.logEvent(
            getSecLib(licenseKey),
            parseEventType("Page"),
            "Stay Time",
            stayTime + " sec",
            screen,
            "NA",
            hangDuration,
            null
        );
    }

    /**
     * Records a whole request under a fresh random id. startNetworkEvent opens the event with the
     * request headers, and logNetworkEvent closes it at once with transferDuration in its numeric
     * slot.
     */
    public static void logNetworkRequest(String url, String method, ReadableMap headers, int transferDuration, ReadableMap response, String rxHeaders, String licenseKey) {
        int id = generateId();
        AnalyticsEtxKt.startNetworkEvent(
            getSecLib(licenseKey),
            id,
            url,
            method,
            toStringMap(headers)
        );

        AnalyticsEtxKt.logNetworkEvent(
            getSecLib(licenseKey),
            id,
            transferDuration,
            "string",
            null,
            rxHeaders
        );
    }

    /**
     * Closes an event that startNetworkRequest opened under the same id. The headers go over as
     * the string form of the converted map.
     */
    public static void logNetworkEnd(int id, int statusCode, ReadableMap headers, String error, String licenseKey) {
        AnalyticsEtxKt.logNetworkEvent(
            getSecLib(licenseKey),
            id,
            statusCode,
            toStringMap(headers).toString(),
            null,
            error
        );
    }

    public static void startNetworkRequest(int id, String url, String method, ReadableMap headers, String licenseKey) {
        AnalyticsEtxKt.startNetworkEvent(
            getSecLib(licenseKey),
            id,
            url,
            method,
            toStringMap(headers)
        );
    }

    public static void resetUIHangMonitor(String licenseKey) {
        licenseKey = normalizeKey(licenseKey);
        if(hangMonitors.containsKey(licenseKey)) {
            hangMonitors.get(licenseKey).reset();
        }
    }

    /**
     * Creates the monitor for the key on first use, then starts or stops it. A stopped monitor
     * stays in the map, so getHangDuration then resolves null rather than "N/A".
     */
    public static void setUIHangMonitor(boolean enabled, String licenseKey) {
        licenseKey = normalizeKey(licenseKey);
        if (!hangMonitors.containsKey(licenseKey)) {
            hangMonitors.put(licenseKey, new HangMonitor());
        }

        if (enabled) {
            hangMonitors.get(licenseKey).start();
        } else {
            hangMonitors.get(licenseKey).stop();
        }
    }

    /**
     * Makes React Native's networking build its clients through AnalyticsHttpClientFactory, which
     * adds the analytics interceptor.
     */
    public static void installNetworkClient() {
        OkHttpClientProvider.setOkHttpClientFactory(new AnalyticsHttpClientFactory());
    }

    public static void configureNetworkMonitoring(Boolean enabled, String licenseKey) {
        AnalyticsEtxKt.setNetworkMonitoredStatus(getSecLib(licenseKey), enabled);
    }

    public static void endUITrace(String licenseKey) {
        AnalyticsEtxKt.endUITrace(getSecLib(licenseKey));
    }

    private static String normalizeKey(String licenseKey) {
        return (licenseKey == null || licenseKey.length() == 0) ? "default" : licenseKey;
    }

    public static Interceptor getNetworkInterceptor() {
        return AnalyticsEtxKt.getNetworkInterceptor(null);
    }

    /**
     * Math.random lies in [0,1), so the result runs from 100000000 to 999999998 and always has
     * nine digits.
     */
    public static int generateId() {
        return (int)( Math.random() * 899999999 + 100000000);
    }

    public static void logComponents(ReadableMap components, String licenseKey, Promise promise) {
        promise.resolve(AnalyticsEtxKt.logComponents(
            getSecLib(licenseKey),
            toStringMap(components)
        ));
    }

    /**
     * Logged as an Application event, with the screen as its name and no label or custom values.
     */
    public static void logForegroundEvent(String screen, String licenseKey) {
        logEvent("Application", "NA", "Application send to Foreground", screen, null, null, licenseKey);
    }

    public static void setTraceIdKey(String traceId, String licenseKey) throws InterruptedException {
        AnalyticsEtxKt.setTraceIdKey(getSecLib(licenseKey), traceId);
    }

    /**
     * The timestamp arrives from JavaScript as a Double and is truncated to whole milliseconds.
     */
    public static void startTimer(String name, Integer id, Double timeStamp, String licenseKey) {
        AnalyticsEtxKt.startTimer(getSecLib(licenseKey), name, id, timeStamp.longValue());
    }

    public static void startUITrace(String title, String licenseKey) {
        AnalyticsEtxKt.startUITrace(getSecLib(licenseKey), title);
    }

    public static void stopTimer(Integer id, Double stopTime, String licenseKey) {
        AnalyticsEtxKt.stopTimer(getSecLib(licenseKey), id, stopTime.longValue());
    }
}
