// Stand-in for the Adobe ID service (https://dpm.demdex.net/id, HttpApi.generateAdobeId), on StandInServer
// under dpm.demdex.net: GET /id?d_orgid=…&d_ver=2 answers JSON with a d_mid (a visitor id) made fresh for the
// request, and it keeps the org ids it was asked for with the d_mid it gave each.
package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdobeIdStandIn {
    public static final String HOST = "dpm.demdex.net";
    /** Kept in the JVM's system properties under JDK types, so every Robolectric sandbox sees one list. */
    private static final String REQUESTS = "stubs.AdobeIdStandIn.requests";
    private static final SecureRandom RANDOM = new SecureRandom();

    private AdobeIdStandIn() {}

    public static void start() {
        StandInServer.register(HOST, AdobeIdStandIn::answer);
    }

    /** Every ID made, oldest first: {org id, d_mid}. */
    public static List<String[]> requests() {
        synchronized (list()) {
            return new ArrayList<>(list());
        }
    }

    private static List<String[]> list() {
        return StandInServer.sharedList(REQUESTS);
    }

    private static StandInServer.Reply answer(StandInServer.Request request) {
        if (!"GET".equals(request.method) || !"/id".equals(request.path)) return StandInServer.Reply.json(404, "{}");
        Map<String, String> query = new HashMap<>();
        for (String pair : request.query == null ? new String[0] : request.query.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String orgId = query.get("d_orgid");
        if (orgId == null || orgId.isEmpty() || !"2".equals(query.get("d_ver"))) {
            return StandInServer.Reply.json(400, "{\"error\":{\"msg\":\"d_orgid and d_ver=2 are required\"}}");
        }
        // a d_mid is 38 decimal digits
        String mid = String.format("%019d%019d", RANDOM.nextLong() & Long.MAX_VALUE, RANDOM.nextLong() & Long.MAX_VALUE);
        list().add(new String[] {orgId, mid});
        return StandInServer.Reply.json(200, "{\"d_mid\":\"" + mid + "\"}");
    }
}
