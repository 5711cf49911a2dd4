// Stand-in for the Tealium event collector (https://collect.tealiumiq.com/event, TealiumConst.TEALIUM_POST_URL),
// on StandInServer under collect.tealiumiq.com: it takes the JSON object POSTed to /event, whatever its fields,
// keeps each event for tests and the example to read, and answers 200.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;

public final class TealiumStandIn {
    public static final String HOST = "collect.tealiumiq.com";
    /** Kept in the JVM's system properties under JDK types, so every Robolectric sandbox sees one list. */
    private static final String EVENTS = "stubs.TealiumStandIn.events";

    private TealiumStandIn() {}

    public static void start() {
        StandInServer.register(HOST, TealiumStandIn::answer);
    }

    /** The JSON of every event received, oldest first. */
    public static List<String> events() {
        synchronized (list()) {
            return new ArrayList<>(list());
        }
    }

    private static List<String> list() {
        return StandInServer.sharedList(EVENTS);
    }

    private static StandInServer.Reply answer(StandInServer.Request request) {
        if (!"POST".equals(request.method) || !"/event".equals(request.path)) return StandInServer.Reply.json(404, "{}");
        JsonElement event;
        try {
            event = JsonParser.parseString(request.text());
        } catch (JsonParseException e) {
            event = null;
        }
        if (event == null || !event.isJsonObject()) return StandInServer.Reply.json(400, "{\"error\":\"the body is not a JSON object\"}");
        list().add(request.text());
        return new StandInServer.Reply(200, null, null);
    }
}
