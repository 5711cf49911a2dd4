// Stand-in for the servers VFPreNetworkModule calls (the URLs come from JS): on StandInServer under the
// host name "localhost" (the one name of the stand-in certificate that no other stand-in answers for).
// GET /vfpre/echo answers the method, path and Cookie header; POST /vfpre/echo echoes the body;
// /vfpre/status/{code} answers that code; /vfpre/cookie sets the cookie vfpre=1.
package stubs;

public final class VFPreStandIn {
    public static final String HOST = "localhost";
    public static final String BASE = "https://" + HOST + "/vfpre";

    private VFPreStandIn() {}

    public static void start() {
        StandInServer.register(HOST, VFPreStandIn::answer);
    }

    private static StandInServer.Reply answer(StandInServer.Request request) {
        String path = request.path;
        if (path.equals("/vfpre/echo") && request.method.equals("POST")) {
            return StandInServer.Reply.json(200, request.text());
        }
        if (path.equals("/vfpre/echo")) {
            return StandInServer.Reply.json(200, "{\"method\":" + quote(request.method) + ",\"path\":" + quote(path)
                    + ",\"cookie\":" + quote(request.header("Cookie")) + "}");
        }
        if (path.startsWith("/vfpre/status/")) {
            int code = Integer.parseInt(path.substring("/vfpre/status/".length()));
            return StandInServer.Reply.json(code, "{\"status\":" + code + "}");
        }
        if (path.equals("/vfpre/cookie")) {
            return StandInServer.Reply.json(200, "{}").header("Set-Cookie", "vfpre=1; Path=/");
        }
        return StandInServer.Reply.json(404, "{\"error\":\"not found\"}");
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
