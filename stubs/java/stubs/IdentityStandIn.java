// Stand-in for the ID SDK's identity server (a sign-in service), on StandInServer under auth-dev.example,
// auth-stagingref.example, auth-prod.example (443) and gateway-local.example (8084). It answers the IApiService
// endpoints the flows call, with payloads made through the project's own JwtHelper: RSA JWEs during setup,
// then direct AES JWEs under the symmetric key it issued (or the biometric one). It serves the login page
// (/login, whose submit redirects to redirect_uri?code&state) and keeps what it issued in memory.
package stubs;

import com.google.gson.GsonBuilder;
import com.ixvoza.idsdk.id.constants.Loa;
import com.ixvoza.idsdk.id.network.resbody.JwtHelper;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps its clients, issued values, outages and log in maps held in the system properties, so
 * every sandbox shares them, and finds each issued value by a prefix such as "code:", "refresh:"
 * or "bac:", removing codes, refresh tokens and challenges once used. Any non-empty username and
 * password yield a code, unlike a sign-in service that checks credentials, and access tokens never
 * expire here: tokenLifetime only fills expires_in and is never checked.
 */
public final class IdentityStandIn implements StandInServer.Handler {
    public static final String[] HOSTS = {"auth-dev.example", "auth-stagingref.example", "auth-prod.example", "gateway-local.example"};
    public static final String LOA_GOLD = Loa.ACR_GOLD;
    private static final long YEAR_MS = 365L * 24 * 3600 * 1000;
    /** Robolectric loads this class once per sandbox: the server's memory lives in the system properties. */
    private static final String STATE = "stubs.IdentityStandIn.state";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Seconds an issued access token lives. */
    public static volatile long tokenLifetime = 3600;

    private IdentityStandIn() {}

    /** Registers the identity server for its host names (once per run is enough; its memory is kept). */
    public static void start() {
        IdentityStandIn server = new IdentityStandIn();
        for (String host : HOSTS) StandInServer.register(host, server);
    }

    /**
     * The next request whose path ends in {@code path} (such as "/setup/" or "/complete/") is answered with
     * {@code status} and {@code text} as a plain-text body (no body when null), as the gateway in front of the
     * server answers while the service is down.
     */
    public static void unavailable(String path, int status, String text) {
        IdentityStandIn.<Map<String, Object>>table("outages").put(path, new Object[] {status, text});
    }

    /** Every request received, with its decrypted payload where it had one. */
    public static List<String> received() {
        return table("received-log");
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T> T table(String name) {
        Map<String, Object> state = (Map<String, Object>) System.getProperties().get(STATE);
        if (state == null) {
            state = new ConcurrentHashMap<>();
            System.getProperties().put(STATE, state);
        }
        return (T) state.computeIfAbsent(name, k -> k.endsWith("-log")
                ? Collections.synchronizedList(new ArrayList<String>()) : new ConcurrentHashMap<String, Object>());
    }

    /** sdkId → the client's record (keys, refresh states, market). */
    private static Map<String, Map<String, Object>> clients() {
        return table("clients");
    }

    /** Issued values (codes, tokens, challenges, login transactions) → what they stand for. */
    private static Map<String, Map<String, Object>> issued() {
        return table("issued");
    }

    @Override
    public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
        String path = request.path;
        for (String end : IdentityStandIn.<Map<String, Object>>table("outages").keySet()) {
            Object[] outage = path.endsWith(end) ? (Object[]) IdentityStandIn.<Map<String, Object>>table("outages").remove(end) : null;
            if (outage != null) {
                log(request, null);
                return new StandInServer.Reply((Integer) outage[0], outage[1] == null ? null : "text/plain; charset=utf-8", (String) outage[1]);
            }
        }
        Map<String, String> query = query(request.query);
        if (path.equals("/login")) return loginPage(query);
        if (path.equals("/login/submit")) return loginSubmit(query);
        if (path.equals("/v1/sdk/setup/") && request.method.equals("POST")) return setup(request);
        String[] parts = path.split("/");
        if (parts.length < 5 || !parts[1].equals("v1") || !parts[2].equals("sdk")) return error(404, "not_found", path);
        String sdkId = parts[3];
        String call = request.method + " " + path.substring(("/v1/sdk/" + sdkId).length()).replaceAll("/$", "");
        Map<String, Object> client = clients().get(sdkId);
        if (client == null) return error(404, "unknown_sdk", "no SDK with id " + sdkId);
        if (call.equals("GET /complete")) return complete(request, sdkId, client);
        if (call.equals("GET /logout")) {
            log(request, null);
            clients().remove(sdkId);
            return StandInServer.Reply.json(200, "{}");
        }
        if (!authorized(request.header("Authorization"), sdkId, client)) return error(401, "unauthorized", "bad Authorization");
        switch (call) {
            case "GET /authorize-url": return authorizeUrl(request, sdkId, client, query);
            case "POST /code": return code(request, sdkId, client);
            case "POST /refresh": return refresh(request, sdkId, client);
            case "POST /token/share-code": return shareCode(request, sdkId, client);
            case "POST /biometricKey": return biometricKey(request, sdkId, client);
            case "POST /biometricKey/refresh": return biometricKeyRefresh(request, client);
            case "POST /channelKey/refresh": return channelKeyRefresh(request, client);
            case "DELETE /biometricKey":
                log(request, null);
                client.remove("bio");
                return new StandInServer.Reply(204, null, null);
            case "GET /auth/details": return authDetails(request, sdkId, client);
            case "POST /auth/challenge": return approve(request, sdkId, client);
            default: return error(404, "not_found", call);
        }
    }

    // ---- setup: RSA layer ----

    private StandInServer.Reply setup(StandInServer.Request request) throws Exception {
        Map<String, Object> body = JSONObjectUtils.parse(request.text());
        log(request, null);
        Map<String, Object> jwk = JSONObjectUtils.getJSONObject(body, "publicKey");
        if (jwk == null || !JwtHelper.rsaJweAlgorithm.equals(body.get("encAlg")) || !JwtHelper.rsaJweMethod.equals(body.get("encMethod"))) {
            return error(400, "invalid_request", "publicKey, encAlg and encMethod are required");
        }
        if (isEmpty(body.get("market"))) return error(400, "invalid_request", "market is required");
        RSAPublicKey clientKey = new RSAKey.Builder(new Base64URL((String) jwk.get("n")), new Base64URL((String) jwk.get("e")))
                .build().toRSAPublicKey();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        KeyPair serverKeys = generator.generateKeyPair();
        String sdkId = "sdk-" + token(12);
        Map<String, Object> client = new ConcurrentHashMap<>();
        client.put("clientKey", clientKey);
        client.put("serverKeys", serverKeys);
        client.put("market", body.get("market"));
        clients().put(sdkId, client);
        RSAKey serverJwk = new RSAKey.Builder((RSAPublicKey) serverKeys.getPublic()).build();
        Map<String, Object> publicKey = object("n", serverJwk.getModulus().toString(), "e", serverJwk.getPublicExponent().toString());
        return ok(JwtHelper.rsaEncryptJson(clientKey, json(object("sdkId", sdkId, "publicKey", publicKey))).serialize());
    }

    private StandInServer.Reply complete(StandInServer.Request request, String sdkId, Map<String, Object> client) throws Exception {
        KeyPair serverKeys = (KeyPair) client.get("serverKeys");
        Map<String, Object> claims;
        try {
            claims = JSONObjectUtils.parse(JwtHelper.getJwtMsg(JwtHelper.rsaDecrypt(serverKeys.getPrivate(), request.header("Authorization"))));
        } catch (Exception e) {
            return error(401, "unauthorized", "Authorization is not a JWE for the server key");
        }
        log(request, json(claims));
        if (!sdkId.equals(claims.get("sdkId"))) return error(401, "unauthorized", "sdkId mismatch");
        String k = newKey();
        client.put("sym", k);
        String refreshState = token(16);
        client.put("refreshState", refreshState);
        long now = System.currentTimeMillis();
        Map<String, Object> reply = object("keyExpDate", now + YEAR_MS, "refreshState", refreshState, "refreshStateExpDate", now + YEAR_MS,
                "certificates", new ArrayList<>(), "symmetricKey", object("k", k));
        return ok(JwtHelper.rsaEncryptJson((RSAPublicKey) client.get("clientKey"), json(reply)).serialize());
    }

    // ---- after setup: AES layer ----

    private StandInServer.Reply authorizeUrl(StandInServer.Request request, String sdkId, Map<String, Object> client,
            Map<String, String> query) throws Exception {
        log(request, null);
        String base = base(request.host);
        String trx = token(12), state = token(12), nonce = token(12);
        issued().put("trx:" + state, object("trx", trx, "sdkId", sdkId));
        String url = base + "/login?redirect_uri=" + enc(base + "/callback") + "&state=" + state + "&nonce=" + nonce;
        return ok(JwtHelper.aesEncryptJson(key(client, "sym"), json(object("sdkId-auth-trx-id", trx, "url", url))));
    }

    private StandInServer.Reply code(StandInServer.Request request, String sdkId, Map<String, Object> client) throws Exception {
        Map<String, Object> body = decryptBody(request, client, "sym");
        Map<String, Object> login = issued().remove("code:" + body.get("code"));
        if (login == null || !sdkId.equals(login.get("sdkId")) || !login.get("trx").equals(body.get("sdkId-auth-trx-id"))) {
            return error(400, "invalid_grant", "unknown code");
        }
        return ok(JwtHelper.aesEncryptJson(key(client, "sym"), tokens(sdkId, (String) login.get("sub"), LOA_GOLD, true)));
    }

    private StandInServer.Reply refresh(StandInServer.Request request, String sdkId, Map<String, Object> client) throws Exception {
        Map<String, Object> body = decryptBody(request, client, "sym");
        Map<String, Object> grant = issued().remove("refresh:" + body.get("refresh_token"));
        if (grant == null || !sdkId.equals(grant.get("sdkId"))) return error(400, "invalid_grant", "unknown refresh token");
        return ok(JwtHelper.aesEncryptJson(key(client, "sym"), tokens(sdkId, (String) grant.get("sub"), (String) grant.get("acr"), false)));
    }

    private StandInServer.Reply shareCode(StandInServer.Request request, String sdkId, Map<String, Object> client) throws Exception {
        Map<String, Object> body = decryptBody(request, client, "sym");
        Map<String, Object> grant = issued().get("access:" + body.get("access_token"));
        if (grant == null || !sdkId.equals(grant.get("sdkId"))) return error(401, "invalid_token", "unknown access token");
        String shareCode = token(16);
        issued().put("share:" + shareCode, object("sub", grant.get("sub"), "targetClientId", body.get("target_client_id")));
        Map<String, Object> reply = object("market", body.get("market"),
                "shareCode", object("shareCode", shareCode, "tokenType", "share_code", "expiresIn", "300",
                        "issuedAt", String.valueOf(System.currentTimeMillis() / 1000)),
                "exchangeType", body.get("exchange_type"), "targetClientId", body.get("target_client_id"));
        return ok(JwtHelper.aesEncryptJson(key(client, "sym"), json(reply)));
    }

    private StandInServer.Reply biometricKey(StandInServer.Request request, String sdkId, Map<String, Object> client) throws Exception {
        Map<String, Object> body = decryptBody(request, client, "sym");
        Map<String, Object> challenge = issued().remove("bkc:" + body.get("biometric_key_challenge"));
        if (challenge == null || !sdkId.equals(challenge.get("sdkId"))) return error(400, "invalid_request", "unknown biometric key challenge");
        client.put("sub", challenge.get("sub"));
        client.put("bio", newKey());
        return ok(JwtHelper.aesEncryptJson(key(client, "sym"), biometricKeys(client)));
    }

    private StandInServer.Reply biometricKeyRefresh(StandInServer.Request request, Map<String, Object> client) throws Exception {
        if (!client.containsKey("bio")) {
            log(request, null);
            return error(400, "invalid_request", "biometrics not enabled");
        }
        Map<String, Object> body = decryptBody(request, client, "bio");
        if (!body.get("refreshState").equals(client.get("bioRefreshState"))) return error(400, "invalid_request", "unknown refresh state");
        SecretKey current = key(client, "bio");
        client.put("bio", newKey());
        return ok(JwtHelper.aesEncryptJson(current, biometricKeys(client)));
    }

    private StandInServer.Reply channelKeyRefresh(StandInServer.Request request, Map<String, Object> client) throws Exception {
        Map<String, Object> body = decryptBody(request, client, "sym");
        if (!body.get("refreshState").equals(client.get("refreshState"))) return error(400, "invalid_request", "unknown refresh state");
        SecretKey current = key(client, "sym");
        String k = newKey(), refreshState = token(16);
        client.put("sym", k);
        client.put("refreshState", refreshState);
        long now = System.currentTimeMillis();
        return ok(JwtHelper.aesEncryptJson(current, json(object("keyExpDate", now + YEAR_MS, "refreshState", refreshState,
                "refreshStateExpDate", now + YEAR_MS, "symmetricKey", object("k", k)))));
    }

    private StandInServer.Reply authDetails(StandInServer.Request request, String sdkId, Map<String, Object> client) throws Exception {
        log(request, null);
        if (!client.containsKey("bio")) return error(400, "invalid_request", "biometrics not enabled");
        String challenge = token(16);
        issued().put("bac:" + challenge, object("sdkId", sdkId));
        long now = System.currentTimeMillis();
        Map<String, Object> details = object("biometric_auth_challenge", challenge,
                "serviceDetails", object("client_name", "Stand-in service"), "id", token(8), "loaRequired", LOA_GOLD,
                "nonce", token(8), "message", "Approve the sign-in", "created", String.valueOf(now),
                "expires_at", String.valueOf(now + 300_000), "serviceName", "Stand-in service", "remoteDevice", "browser",
                "scopes", new ArrayList<>(), "authId", token(8));
        return ok(JwtHelper.aesEncryptJson(key(client, "bio"), json(details)));
    }

    private StandInServer.Reply approve(StandInServer.Request request, String sdkId, Map<String, Object> client) throws Exception {
        Map<String, Object> body = decryptBody(request, client, "bio");
        Map<String, Object> challenge = issued().remove("bac:" + body.get("biometric_auth_challenge"));
        if (challenge == null || !sdkId.equals(challenge.get("sdkId"))) return error(400, "invalid_request", "unknown auth challenge");
        return ok(JwtHelper.aesEncryptJson(key(client, "bio"), tokens(sdkId, (String) client.get("sub"), LOA_GOLD, false)));
    }

    // ---- login page ----

    private StandInServer.Reply loginPage(Map<String, String> query) {
        String state = query.getOrDefault("state", ""), redirect = query.getOrDefault("redirect_uri", "");
        String hidden = "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirect + "\">"
                + "<input type=\"hidden\" name=\"state\" value=\"" + state + "\">"
                + "<input type=\"hidden\" name=\"nonce\" value=\"" + query.getOrDefault("nonce", "") + "\">";
        String html = "<html><body><form method=\"get\" action=\"/login/submit\">" + hidden
                + "<input name=\"username\"><input name=\"password\" type=\"password\"><button type=\"submit\">Log in</button></form>"
                + "<a href=\"/login/submit?cancel=1&state=" + state + "&redirect_uri=" + enc(redirect) + "\">Cancel</a></body></html>";
        return new StandInServer.Reply(200, "text/html; charset=utf-8", html);
    }

    private StandInServer.Reply loginSubmit(Map<String, String> query) {
        String state = query.getOrDefault("state", ""), redirect = query.get("redirect_uri");
        Map<String, Object> trx = issued().get("trx:" + state);
        if (trx == null || redirect == null) return new StandInServer.Reply(400, "text/plain", "unknown login");
        received().add("LOGIN " + query.getOrDefault("username", "") + (query.containsKey("cancel") ? " cancel" : ""));
        String target;
        if (query.containsKey("cancel")) {
            target = redirect + "?error=cancel&state=" + state;
        } else if (isEmpty(query.get("username")) || isEmpty(query.get("password"))) {
            target = redirect + "?error=access_denied&error_description=" + enc("Wrong username or password") + "&state=" + state;
        } else {
            issued().remove("trx:" + state);
            String code = token(16);
            issued().put("code:" + code, object("trx", trx.get("trx"), "sdkId", trx.get("sdkId"), "sub", query.get("username")));
            target = redirect + "?code=" + code + "&state=" + state;
        }
        return new StandInServer.Reply(302, null, null).header("Location", target);
    }

    // ---- helpers ----

    /** The token reply of the code, refresh and approve calls; a login also hands out a biometric key challenge. */
    private static String tokens(String sdkId, String sub, String acr, boolean withChallenge) {
        String access = token(24), refresh = token(24);
        issued().put("access:" + access, object("sdkId", sdkId, "sub", sub, "acr", acr));
        issued().put("refresh:" + refresh, object("sdkId", sdkId, "sub", sub, "acr", acr));
        Map<String, Object> oauth = object("access_token", access, "token_type", "Bearer", "refresh_token", refresh,
                "expires_in", tokenLifetime, "sub", sub, "acr", acr, "id_token", token(24));
        Map<String, Object> reply = object("oauthToken", oauth);
        if (withChallenge) {
            String challenge = token(16);
            issued().put("bkc:" + challenge, object("sdkId", sdkId, "sub", sub));
            reply.put("biometric_key_challenge", challenge);
        }
        return json(reply);
    }

    private static String biometricKeys(Map<String, Object> client) {
        String bioRefreshState = token(16);
        client.put("bioRefreshState", bioRefreshState);
        long now = System.currentTimeMillis();
        String kid = token(8);
        Map<String, Object> loaKey = object("loaName", LOA_GOLD, "kty", "oct", "use", "enc", "alg", "dir", "kid", kid,
                "jwk", object("k", client.get("bio"), "kid", kid, "kty", "oct"));
        List<Object> loaKeys = new ArrayList<>();
        loaKeys.add(loaKey);
        return json(object("keyExpDate", now + YEAR_MS, "loaKeys", loaKeys, "refreshState", bioRefreshState, "refreshStateExpDate", now + YEAR_MS));
    }

    /** After setup, the Authorization header is a JWE of the client's sdkId under one of the keys it holds. */
    private static boolean authorized(String header, String sdkId, Map<String, Object> client) {
        for (String name : new String[] {"sym", "bio"}) {
            if (header == null || !client.containsKey(name)) continue;
            try {
                if (sdkId.equals(JSONObjectUtils.parse(JwtHelper.aesDecryptAuthUrl(key(client, name), header)).get("sdkId"))) return true;
            } catch (Exception ignored) {
                // not under this key
            }
        }
        return false;
    }

    private static Map<String, Object> decryptBody(StandInServer.Request request, Map<String, Object> client, String keyName) throws Exception {
        String data = (String) JSONObjectUtils.parse(request.text()).get("data");
        String plain = JwtHelper.aesDecryptAuthUrl(key(client, keyName), data);
        log(request, plain);
        return JSONObjectUtils.parse(plain);
    }

    private static void log(StandInServer.Request request, String plain) {
        received().add(request.method + " " + request.path + (plain == null ? "" : " " + plain));
    }

    private static SecretKey key(Map<String, Object> client, String name) {
        return new SecretKeySpec(new Base64URL((String) client.get(name)).decode(), "AES");
    }

    private static String newKey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return Base64URL.encode(key).toString();
    }

    private static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64URL.encode(value).toString();
    }

    private static String base(String host) {
        return host.equals("gateway-local.example") ? "http://gateway-local.example:" + StandInServer.HTTP_PORT : "https://" + host;
    }

    private static StandInServer.Reply ok(String data) {
        Map<String, Object> envelope = object("code", "200", "context", "sdk", "data", data, "message", "OK", "reason", "", "status", "success");
        return StandInServer.Reply.json(200, new GsonBuilder().disableHtmlEscaping().create().toJson(envelope));
    }

    private static StandInServer.Reply error(int status, String reason, String message) {
        return StandInServer.Reply.json(status, json(object("reason", reason, "message", message)));
    }

    private static Map<String, Object> object(Object... pairs) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        return object;
    }

    private static String json(Map<String, Object> object) {
        return JSONObjectUtils.toJSONString(object);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) query.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            else query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
