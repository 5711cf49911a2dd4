// Stand-in for SecLib's collector (the backend behind seclib-pre.example and seclib-prod.example):
// serves the home document linking to its own settings, submit-crash and submit-events URLs, a
// settings object, and accepts the (gunzipped) JSON POSTs of crashes and events, keeping every
// request it received for tests and the example to read.
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Collector {
    public static final String REL = "http://a42.ixvoza.com/rels/sec";
    /** Kept in the JVM's system properties under JDK types, so every Robolectric sandbox sees one list. */
    private static final String RECEIVED = "stubs.Collector.received";
    private static final String SETTINGS = "stubs.Collector.settings";
    private static final String FAIL_EVENTS = "stubs.Collector.failEvents";

    private Collector() {}

    /** Registers the collector for both SecLib hosts (and starts the stand-in server once). */
    public static void register() {
        for (String host : new String[] {"seclib-pre.example", "seclib-prod.example"}) {
            StandInServer.register(host, Collector::handle);
        }
    }

    /** The settings object GET /settings answers with; "{}" until set. */
    public static void setSettings(String json) {
        System.getProperties().put(SETTINGS, json);
    }

    /** The next n POSTs of events are answered 500, a server error. */
    public static void failEvents(int n) {
        System.getProperties().put(FAIL_EVENTS, n);
    }

    /**
     * Every request received, oldest first: each a map of "method", "host", "path",
     * "trace-source" (the x-vf-trace-source header), "content-encoding" and "body" (gunzipped).
     */
    public static List<Map<String, String>> received() {
        synchronized (list()) {
            return new ArrayList<>(list());
        }
    }

    /** The bodies POSTed to one path ("/crash" or "/events"), oldest first. */
    public static List<String> posted(String path) {
        List<String> bodies = new ArrayList<>();
        for (Map<String, String> request : received()) {
            if ("POST".equals(request.get("method")) && path.equals(request.get("path"))) {
                bodies.add(request.get("body"));
            }
        }
        return bodies;
    }

    public static void clear() {
        synchronized (list()) {
            list().clear();
        }
    }

    private static List<Map<String, String>> list() {
        return StandInServer.sharedList(RECEIVED);
    }

    private static StandInServer.Reply handle(StandInServer.Request request) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("method", request.method);
        entry.put("host", request.host);
        entry.put("path", request.path);
        entry.put("trace-source", request.header("x-vf-trace-source"));
        entry.put("content-encoding", request.header("Content-Encoding"));
        entry.put("body", request.text());
        list().add(entry);
        String self = "https://" + request.host;
        if ("GET".equals(request.method) && "/".equals(request.path)) {
            return StandInServer.Reply.json(200, "{\"links\":{"
                    + link("settings", self + "/settings") + ","
                    + link("submit-crash", self + "/crash") + ","
                    + link("submit-events", self + "/events") + "}}");
        }
        if ("GET".equals(request.method) && "/settings".equals(request.path)) {
            Object settings = System.getProperties().get(SETTINGS);
            return StandInServer.Reply.json(200, settings == null ? "{}" : settings.toString());
        }
        if ("POST".equals(request.method) && "/events".equals(request.path)
                && (int) System.getProperties().getOrDefault(FAIL_EVENTS, 0) > 0) {
            System.getProperties().put(FAIL_EVENTS, (int) System.getProperties().get(FAIL_EVENTS) - 1);
            return new StandInServer.Reply(500, null, null);
        }
        if ("POST".equals(request.method) && ("/crash".equals(request.path) || "/events".equals(request.path))) {
            return new StandInServer.Reply(204, null, null);
        }
        return StandInServer.Reply.json(404, "{}");
    }

    private static String link(String rel, String href) {
        return "\"" + REL + "/" + rel + "\":{\"href\":\"" + href + "\"}";
    }
}
