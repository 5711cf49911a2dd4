/*
 * Runs a scripted session against the React Native host under Robolectric. It reads a JSON array
 * of steps and handles each one in turn: a `call` step invokes a native module's `@ReactMethod` by
 * reflection, a `wait` step idles the host, and a `user` step acts out a person (login page,
 * fingerprint, backgrounding, back button, fetch, UI hang). Each `Promise` or `Callback` handed to
 * a call is a `JsResult` kept in `pending`, and `awaitPending` waits on these between steps. After
 * the last step it prints what `Collector`, `TealiumStandIn` and `AdobeIdStandIn` recorded, plus
 * the JavaScript each login `WebView` in `loginPages` was last given. All helpers read `host`, so
 * they work only after `ReactHost.start()` in `run`.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.FrameLayout;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvoza.idsdk.ui.IdGatewayActivity;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.AdobeIdStandIn;
import stubs.CryptoKeepingShadowBiometricPrompt;
import stubs.Collector;
import stubs.JsResult;
import stubs.ReactHost;
import stubs.TealiumStandIn;

/**
 * The program's start: plays the React Native host (MainApplication + the JS side) on Robolectric and runs
 * the script named by -Dexample (examples/*.json), printing one line per step result, per JS event, and at
 * the end what the stand-ins received. Run it with the README's "Start" command; the default test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CryptoKeepingShadowBiometricPrompt.class)
public class HostExample {
    /**
     * Upper bound for every wait in this class: a `JsResult` to settle, the login page or
     * biometric prompt to appear, another activity to come on top.
     */
    private static final long TIMEOUT_MS = 20_000;
    /** The code's OkHttp logging goes to logcat on a device; here it stays off the console. */
    private static final Logger OKHTTP_LOG = Logger.getLogger("okhttp3");
    /**
     * `JsResult`s of calls made since the last `awaitPending`; that method empties the list after
     * waiting on each entry.
     */
    private final List<JsResult> pending = new ArrayList<>();
    /**
     * Every `WebView` `login()` worked on, kept so the end of `run()` can print the last
     * JavaScript each one evaluated.
     */
    private final List<WebView> loginPages = new ArrayList<>();
    /**
     * Set once at the start of `run()`; `call`, `user`, `login` and `loginView` all go through it.
     */
    private ReactHost host;

    @Test
    public void run() throws Exception {
        // The static field keeps this logger strongly referenced; `java.util.logging` holds
        // loggers weakly, so a level set on an unreferenced logger can be lost.
        OKHTTP_LOG.setLevel(Level.WARNING);
        String script = System.getProperty("example", "examples/seclib.json");
        System.out.println("host: start, script " + script);
        host = ReactHost.start();
        System.out.println("host: modules " + host.modules.keySet());
        JsonArray steps;
        try (Reader in = new FileReader(script)) {
            // The script must be a JSON array of objects, e.g.
            // `[{"call":"IDSdk.x","args":[1]},{"wait":500},{"user":"login","username":"u"}]`; a
            // step with none of the three keys is only printed.
            steps = JsonParser.parseReader(in).getAsJsonArray();
        }
        for (int i = 0; i < steps.size(); i++) {
            JsonObject step = steps.get(i).getAsJsonObject();
            System.out.println("> " + step);
            // The keys are tested in the order `call`, `wait`, `user`, so a step with both `call`
            // and `user` is only a call.
            if (step.has("call")) {
                call(step.get("call").getAsString(), step.has("args") ? step.getAsJsonArray("args") : new JsonArray());
            } else if (step.has("wait")) {
                host.idle(step.get("wait").getAsLong());
            } else if (step.has("user")) {
                user(step.get("user").getAsString(), step);
            }
            // a result that waits for the user (login page, fingerprint) settles after the next user step
            boolean userNext = i + 1 < steps.size() && steps.get(i + 1).getAsJsonObject().has("user");
            // Example: steps `[call, user, call]`. After step 0 nothing is awaited because step 1
            // is a user step. After step 1 the result of step 0 is awaited. After step 2 its own
            // result is awaited.
            if (!userNext) awaitPending();
        }
        awaitPending();
        // Gives work still queued on the host one more second before the recorded requests are
        // read.
        host.idle(1000);
        System.out.println("collector received:");
        for (Map<String, String> request : Collector.received()) {
            // Each recorded request is a map with `method`, `host`, `path`, `trace-source` and
            // `body`; an absent key prints as `"null"`.
            String line = "collector " + request.get("method") + " " + request.get("host") + request.get("path") + " " + request.get("trace-source");
            if ("/events".equals(request.get("path"))) {
                // An `/events` body is a JSON array of objects. Each one must carry `event-type`,
                // `event-element`, `event-description` and `page-name`; a missing key throws and
                // ends the run.
                for (JsonElement e : JsonParser.parseString(request.get("body")).getAsJsonArray()) {
                    JsonObject event = e.getAsJsonObject();
                    System.out.println(line + ": " + event.get("event-type").getAsString() + " " + event.get("event-element").getAsString()
                            + " | " + event.get("event-description").getAsString() + " | page " + event.get("page-name").getAsString());
                }
            } else if ("/crash".equals(request.get("path"))) {
                JsonObject crash = JsonParser.parseString(request.get("body")).getAsJsonObject();
                List<String> symbols = new ArrayList<>(); // the JS frames, on the first thread
                // Only the first thread's stack is read, and at most its first three symbols are
                // kept; later frames are walked but dropped.
                for (JsonElement frame : crash.getAsJsonArray("threads").get(0).getAsJsonObject().getAsJsonArray("stack")) {
                    if (symbols.size() < 3) symbols.add(frame.getAsJsonObject().get("symbol").getAsString());
                }
                System.out.println(line + ": " + crash.getAsJsonObject("exception").get("name").getAsString() + " on page "
                        + crash.getAsJsonObject("metadata").getAsJsonObject("application").get("current_view").getAsString() + " " + symbols);
            } else {
                System.out.println(line);
            }
        }
        for (String body : TealiumStandIn.events()) {
            JsonObject event = JsonParser.parseString(body).getAsJsonObject();
            // An event is named by `event_name` when it has one, otherwise by
            // `tealium_event_type`; `login_status` must be present.
            String name = event.has("event_name") ? "event_name" : "tealium_event_type";
            System.out.println("tealium POST " + TealiumStandIn.HOST + "/event: " + event.get(name).getAsString() + " | "
                    + event.get("login_status").getAsString() + visitorId(event, "visitor_id_aecid") + visitorId(event, "visitor_id_aecid_group"));
        }
        for (String[] request : AdobeIdStandIn.requests()) {
            System.out.println("adobe GET " + AdobeIdStandIn.HOST + "/id: d_orgid " + request[0] + " -> d_mid " + request[1]);
        }
        for (WebView page : loginPages) { // the Tealium data the SDK handed the login page, with the ids it stored
            // Returns null for a page that never had JavaScript evaluated, and such pages print
            // nothing.
            String evaluated = shadowOf(page).getLastEvaluatedJavascript();
            if (evaluated != null) System.out.println("login page got: " + evaluated);
        }
    }

    private static String visitorId(JsonObject event, String key) {
        // Example: `{"visitor_id_aecid":"v1"}` with that key gives `" | visitor_id_aecid v1"`;
        // without the key it gives an empty string, so the line simply ends earlier.
        return event.has(key) ? " | " + key + " " + event.get(key).getAsString() : "";
    }

    private void call(String target, JsonArray json) throws Exception {
        // The target has the form `"Module.method"`; text without a dot has no `names[1]` and
        // throws `ArrayIndexOutOfBoundsException`.
        String[] names = target.split("\\.");
        NativeModule module = host.module(names[0]);
        Method method = null;
        // `getMethods` includes inherited public methods, and matching is by name alone, so
        // argument types come from whichever annotated method matched.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(names[1]) && m.isAnnotationPresent(ReactMethod.class)) method = m;
        }
        if (method == null) throw new IllegalArgumentException("no @ReactMethod " + target);
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        JsResult result = null;
        // `i` walks the parameters and `j` walks the JSON args; `Promise`/`Callback` parameters
        // consume no arg. Example: `(String, double, Promise)` with `["a","now"]` gets `"a"`, the
        // current ms as a double, and a new `JsResult`. Missing args become null, and for a
        // primitive parameter `invoke` then throws `IllegalArgumentException`, which leaves
        // `run()`.
        for (int i = 0, j = 0; i < types.length; i++) {
            if (types[i] == Promise.class || types[i] == Callback.class) {
                args[i] = result = new JsResult(target);
            } else {
                args[i] = toJava(j < json.size() ? json.get(j++) : null, types[i]);
            }
        }
        try {
            Object value = method.invoke(module, args);
            // Only blocking synchronous methods hand their value back directly; the others report
            // through the `JsResult`.
            if (method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod()) {
                System.out.println(target + " -> returns " + value);
            }
        } catch (InvocationTargetException e) {
            // On a device the exception leaves the native modules thread: the app's crash handler sees it.
            Throwable thrown = e.getCause();
            System.out.println(target + " -> throws " + thrown);
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // Gives the exception to whatever default handler the app installed, so crash
            // reporting sees it as it would on a device; with no handler it is only printed.
            if (handler != null) handler.uncaughtException(Thread.currentThread(), thrown);
            // A call that threw never settles its promise, so it is not added to `pending`, where
            // it would only run out the timeout.
            result = null;
        }
        if (result != null) pending.add(result);
        // Lets work the call posted to the host run before the next step starts.
        host.idle(200);
    }

    private void awaitPending() {
        for (JsResult result : pending) {
            // An unsettled result is only reported and the loop goes on, so n unsettled results
            // can take up to n × 20 s.
            if (!host.await(result, TIMEOUT_MS)) System.out.println(result.label + " -> no result within " + TIMEOUT_MS + " ms");
        }
        pending.clear();
    }

    private void user(String action, JsonObject step) throws Exception {
        switch (action) {
            case "fetch": // React Native's fetch: a client from OkHttpClientProvider
                Request request = new Request.Builder().url(step.get("url").getAsString()).build();
                // Builds the client through `OkHttpClientProvider`, as the app's own fetch does,
                // so whatever factory the app set there applies; try-with-resources closes the
                // response.
                try (Response response = OkHttpClientProvider.createClient().newCall(request).execute()) {
                    System.out.println("fetch -> " + response.code());
                }
                break;
            case "ui-hang": // the UI thread blocked for ms
                long ms = step.get("ms").getAsLong();
                // Posted rather than run here, so the sleep blocks the main looper when it
                // processes the task, as a hang on the UI thread would.
                new Handler(Looper.getMainLooper()).post(() -> SystemClock.sleep(ms));
                host.idle(500);
                break;
            case "login": // the user signs in on the page the login WebView holds
                login(step.has("username") ? step.get("username").getAsString() : "alice");
                break;
            case "background": // the user leaves the app (home button), and comes back later
                // Pause then stop on leaving, start then resume on return, the order Android uses;
                // the lifecycle and the React context are each told.
                host.hostLifecycle.pause().stop();
                host.context.onHostPause();
                host.idle(1000); // the process lifecycle reports the background after 700 ms
                break;
            case "foreground":
                host.hostLifecycle.start().resume();
                host.context.onHostResume(host.activity);
                break;
            case "back":
                // Waits until a screen other than the host activity is on top, so the back press
                // reaches that screen.
                host.idleUntil(() -> host.top() != host.activity, TIMEOUT_MS);
                host.top().onBackPressed();
                break;
            case "fingerprint": // a matching finger on the sensor of the prompt that is up
            case "fingerprint-fail": // the user cancels the prompt
                // Waits for a prompt to be showing; `fingerprint` then succeeds it, and
                // `fingerprint-fail` ends it with `BIOMETRIC_ERROR_USER_CANCELED`.
                host.idleUntil(() -> CryptoKeepingShadowBiometricPrompt.getCurrentPrompt() != null, TIMEOUT_MS);
                if (action.equals("fingerprint")) CryptoKeepingShadowBiometricPrompt.succeed();
                else CryptoKeepingShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
                break;
            default:
                throw new IllegalArgumentException("unknown user step " + action);
        }
    }

    /** Plays the browser: fetches the login page the WebView holds, submits its form, hands the redirect on. */
    private void login(String username) throws Exception {
        // Waits until the gateway activity is on top and its frame already holds the `WebView`.
        host.idleUntil(() -> host.top() instanceof IdGatewayActivity && loginView() != null, TIMEOUT_MS);
        WebView view = loginView();
        // Robolectric's `WebView` loads nothing itself, so the URL it was told to load is fetched
        // here by hand.
        String pageUrl = shadowOf(view).getLastLoadedUrl();
        loginPages.add(view);
        shadowOf(view).getWebViewClient().onPageStarted(view, pageUrl, null); // the browser starts loading the page
        // `get` does not follow redirects, so this is the login page itself.
        String page = get(pageUrl).body().string();
        // Takes the action of the first form. If the page has no form, `find()` fails and
        // `form.group(1)` below throws `IllegalStateException`.
        Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page);
        form.find();
        StringBuilder query = new StringBuilder();
        Matcher input = Pattern.compile("<input[^>]*>").matcher(page);
        while (input.find()) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(input.group());
            if (!name.find()) continue;
            Matcher value = Pattern.compile("value=\"([^\"]*)\"").matcher(input.group());
            // `username` and `password` inputs get the given name and a fixed password; every
            // other named input keeps its `value` attribute, or an empty string. Example: inputs
            // `username`, `password` and `state` with `value="x1"` give
            // `username=u&password=secret&state=x1`. Inputs without a name are skipped.
            String v = name.group(1).equals("username") ? username : name.group(1).equals("password") ? "secret"
                    : value.find() ? value.group(1) : "";
            query.append(query.length() == 0 ? "" : "&").append(name.group(1)).append('=').append(URLEncoder.encode(v, "UTF-8"));
        }
        String location = get(new URL(new URL(pageUrl), form.group(1)) + "?" + query).header("Location");
        System.out.println("login -> " + username + " signed in");
        // Hands the redirect to the SDK's `WebViewClient` as the browser would when navigating, so
        // the SDK sees the URL the login ended on.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, location);
    }

    private WebView loginView() {
        // Looks in whichever activity is on top; null when it has no such frame or the frame is
        // still empty.
        FrameLayout frame = host.top().findViewById(com.ixvoza.idsdk.R.id.frame_layout);
        return frame == null || frame.getChildCount() == 0 ? null : (WebView) frame.getChildAt(0);
    }

    private static Response get(String url) throws Exception {
        // A new client per call with redirects off, so 3xx replies and their `Location` header
        // reach the caller.
        return new OkHttpClient.Builder().followRedirects(false).build().newCall(new Request.Builder().url(url).build()).execute();
    }

    private static Object toJava(JsonElement json, Class<?> type) {
        // Missing args and JSON null both become null.
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonObject()) {
            JavaOnlyMap map = new JavaOnlyMap();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                Object value = toJava(e.getValue(), Object.class);
                // Nested values are converted with type `Object`, so every number inside a map
                // arrives as a `Double` (`5` becomes `5.0`), as JS numbers do; `"now"` stays a
                // string there.
                if (value instanceof Boolean) map.putBoolean(e.getKey(), (Boolean) value);
                else if (value instanceof Double) map.putDouble(e.getKey(), (Double) value);
                else if (value instanceof String) map.putString(e.getKey(), (String) value);
                else if (value instanceof JavaOnlyMap) map.putMap(e.getKey(), (JavaOnlyMap) value);
                else if (value instanceof JavaOnlyArray) map.putArray(e.getKey(), (JavaOnlyArray) value);
                else map.putNull(e.getKey());
            }
            return map;
        }
        if (json.isJsonArray()) {
            List<Object> items = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) items.add(toJava(item, Object.class));
            // Array items are converted the same way as map values, so numbers become `Double`
            // here too.
            return JavaOnlyArray.from(items);
        }
        if (json.getAsJsonPrimitive().isBoolean()) return json.getAsBoolean();
        if (json.getAsJsonPrimitive().isString()) {
            // "now" stands for JS's Date.now() where a time in ms is due
            boolean time = json.getAsString().equals("now") && (type == Double.class || type == double.class);
            return time ? (Object) (double) System.currentTimeMillis() : json.getAsString();
        }
        // Only an `int`/`Integer` parameter gets an integer; every other numeric parameter gets a
        // double.
        if (type == int.class || type == Integer.class) return json.getAsInt();
        return json.getAsDouble();
    }
}
