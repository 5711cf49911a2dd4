// Stand-in for the JS side of one bridge call: the Promise or Callback that React Native hands to a
// @ReactMethod. It prints and keeps what the call settles with, checks the values as the bridge does on a
// device (only null, Boolean, Integer, Double, Float, String, ReadableMap and ReadableArray cross it) and
// reports a second settle, which React Native does not allow.
package stubs;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class JsResult implements Promise, Callback {
    public final String label;
    /** The first settle as printed: "resolve …", "reject <code> <message>", "callback …" or "error …". */
    public volatile String line;
    /** The resolved value, the reject code, or the callback's arguments. */
    public volatile Object value;

    public JsResult(String label) {
        this.label = label;
    }

    public boolean settled() {
        return line != null;
    }

    @Override
    public void resolve(Object value) {
        settle(crosses(value) ? "resolve " + show(value) : bridgeError(value), value);
    }

    @Override
    public void invoke(Object... args) {
        for (Object arg : args) {
            if (!crosses(arg)) {
                settle(bridgeError(arg), args);
                return;
            }
        }
        List<String> shown = new ArrayList<>();
        for (Object arg : args) shown.add(show(arg));
        settle("callback " + String.join(" ", shown), Arrays.asList(args));
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        if (code == null) code = "EUNSPECIFIED";
        if (message == null) message = throwable != null ? throwable.getMessage() : "Error not specified.";
        settle("reject " + code + " " + message, code);
    }

    @Override public void reject(String code, String message) { reject(code, message, null, null); }
    @Override public void reject(String code, Throwable throwable) { reject(code, null, throwable, null); }
    @Override public void reject(String code, String message, Throwable throwable) { reject(code, message, throwable, null); }
    @Override public void reject(Throwable throwable) { reject(null, null, throwable, null); }
    @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(null, null, throwable, userInfo); }
    @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
    @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, null, throwable, userInfo); }
    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
    @Override public void reject(String message) { reject(null, message, null, null); }

    private synchronized void settle(String settled, Object value) {
        if (line != null) {
            System.out.println(label + " -> error: settled again (" + settled + ")");
            return;
        }
        this.value = value;
        line = settled;
        System.out.println(label + " -> " + settled);
    }

    private static boolean crosses(Object v) {
        return v == null || v instanceof Boolean || v instanceof Integer || v instanceof Double || v instanceof Float
                || v instanceof String || v instanceof ReadableMap || v instanceof ReadableArray;
    }

    private static String bridgeError(Object v) {
        return "error Cannot convert argument of type " + v.getClass();
    }

    /** A value as JS would see it: maps and arrays through their Java form. */
    static String show(Object v) {
        if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap().toString();
        if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList().toString();
        return String.valueOf(v);
    }
}
