/*
 * Answers the SDK's HTTP calls from in-memory maps: handle reads each request and runs route under
 * the server's lock, and every outcome, error or not, travels as a Reply that carries the status,
 * whether the handled header is set, and the body.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * A small working stand-in for the WAON point API, for the tests and the start on this machine.
 * It is NOT the WAON operator's server and not a licence server: it checks no licence (only that
 * the X-WP-API-KEY header is sent). Written from the SDK's own calls (WaonPointClient, ApiClient,
 * WaonPointWebviewActivity, NativeMethods); it answers only the endpoints the SDK calls and keeps
 * members, points, authorisation requests, codes and tokens in memory.
 * It listens at the SDK's `domain` string (src/main/res/values/wpsdk_strings.xml), under `/api`
 * (API foundation) and `/apigee` (gateway). Answers of the API behind the gateway carry the
 * X-WP-API-HANDLED header; the gateway's own answers (OAuth, bearer 401) do not.
 */
public final class WaonApiServer {
    public static final String CSRF_HEADER = "X-CSRF-TOKEN";
    private static final String HANDLED = "X-WP-API-HANDLED";
    private static WaonApiServer running;

    /** Settings check_app answers; tests may change them (reset() restores these defaults). */
    public volatile Integer authLimitNumber = 5;
    public volatile Integer clubOrgCooperationType = 1;
    public volatile Boolean policySkipFlag = true;

    private final String domain;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final SecretKey cardKey;
    private final Map<String, Member> members = new HashMap<>();       // by card number
    private final Map<String, String> states = new HashMap<>();        // check_app state -> issued
    private final Map<String, AuthRequest> authRequests = new HashMap<>(); // by csrf token
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private long transactions;

    private static final class Member {
        String card, birthDate, barcode, gender, zipCode, authDate;
        long points;
        boolean withdrawn;
    }
    private record AuthRequest(String clientId, String redirectUri, String state, String challenge) {}
    private record Code(AuthRequest request, Member member, String spmId) {}
    private static final class Grant {
        String clientId, spmId, access, refresh;
        Member member;
        boolean expired;
    }
    private static final class Reply extends Exception {
        final int code; final boolean handled; final String body;
        Reply(int code, boolean handled, String body) { super(body, null, false, false); this.code = code; this.handled = handled; this.body = body; }
    }

    private WaonApiServer(String domain) throws Exception {
        this.domain = domain;
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        cardKey = generator.generateKey();
    }

    /** Starts the server once per JVM at the SDK's domain and returns the running one. */
    public static synchronized WaonApiServer start() {
        if (running != null) return running;
        try {
            String xml = Files.readString(Path.of("src/main/res/values/wpsdk_strings.xml"));
            Matcher m = Pattern.compile("name=\"domain\"[^>]*>([^<]+)<").matcher(xml);
            if (!m.find()) throw new IllegalStateException("no domain string");
            WaonApiServer server = new WaonApiServer(m.group(1).trim());
            URI uri = URI.create(server.domain);
            HttpServer http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "waon-api"); t.setDaemon(true); return t; }));
            http.start();
            return running = server;
        } catch (Exception e) {
            throw new IllegalStateException("WAON API stand-in failed to start", e);
        }
    }

    public static void main(String[] args) {
        System.out.println("WAON point API stand-in listening at " + start().domain);
    }

    /** Forgets every member, request, code and token and restores the default settings. */
    public synchronized void reset() {
        members.clear(); states.clear(); authRequests.clear(); codes.clear();
        accessTokens.clear(); refreshTokens.clear();
        authLimitNumber = 5; clubOrgCooperationType = 1; policySkipFlag = true;
    }

    /** Makes every access token issued so far expired (their refresh tokens stay valid). */
    public synchronized void expireAccessTokens() {
        accessTokens.values().forEach(g -> g.expired = true);
    }

    /** Registers the member properties of the member of a card (the API has them from elsewhere). */
    public synchronized void setUserProperties(String cardNumber, String gender, String zipCode) {
        Member m = members.get(cardNumber);
        m.gender = gender;
        m.zipCode = zipCode;
    }

    /** The member of a card leaves WAON elsewhere (e.g. at a shop): the API then answers 410 for them. */
    public synchronized void withdraw(String cardNumber) {
        members.get(cardNumber).withdrawn = true;
    }

    /** How many live (not ended) access tokens the member of a card has. */
    public synchronized long liveTokens(String cardNumber) {
        return accessTokens.values().stream().filter(g -> g.member.card.equals(cardNumber)).count();
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply reply;
        try {
            synchronized (this) { reply = route(ex, ex.getRequestURI().getPath(), body); }
        } catch (Reply r) {
            reply = r;
        } catch (Exception e) {
            reply = new Reply(500, true, json("status", String.valueOf(e)));
        }
        if (reply.handled) ex.getResponseHeaders().add(HANDLED, "1");
        boolean html = reply.body.startsWith("<");
        ex.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Reply route(HttpExchange ex, String path, String body) throws Exception {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String op = ex.getRequestMethod() + " " + path;
        if (op.equals("GET /apigee/oauth/authorize")) return authorizePage(query);
        if (header(ex, "X-WP-API-KEY") == null || !header(ex, "X-WP-API-KEY").startsWith("lic="))
            throw api(401, "no api key");
        switch (op) {
            case "GET /api/v1/check_app": {
                String state = token();
                states.put(state, query.getOrDefault("syoriKbn", "0"));
                JsonObject o = new JsonObject();
                o.addProperty("state", state);
                o.addProperty("authLimitNumber", authLimitNumber);
                o.addProperty("clubOrgCooperationType", clubOrgCooperationType);
                o.addProperty("policySkipFlag", policySkipFlag);
                return api(200, gson.toJson(o));
            }
            case "POST /api/v1/auth/encrypt": {
                String clientId = basicClient(ex, true);
                JsonObject card = gson.fromJson(body, JsonObject.class);
                String number = str(card, "cardNumber"), birth = str(card, "birthDate");
                if (number == null || !number.matches("\\d{16}") || birth == null || !birth.matches("\\d{8}")) throw api(400, "bad card data");
                byte[] iv = new byte[12];
                random.nextBytes(iv);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, cardKey, new GCMParameterSpec(128, iv));
                c.updateAAD(clientId.getBytes(StandardCharsets.UTF_8));
                byte[] sealed = c.doFinal((number + ":" + birth).getBytes(StandardCharsets.UTF_8));
                byte[] all = new byte[12 + sealed.length];
                System.arraycopy(iv, 0, all, 0, 12);
                System.arraycopy(sealed, 0, all, 12, sealed.length);
                return api(200, json("encryptedCardInfo", Base64.getUrlEncoder().withoutPadding().encodeToString(all)));
            }
            case "POST /api/v1/auth/card_info": return cardAuth(ex, query, body);
            case "POST /apigee/oauth/token": return tokenGrant(ex, form(body));
            case "POST /apigee/oauth/revoke": {
                String clientId = basicClient(ex, false);
                Grant g = accessTokens.get(form(body).get("token"));
                if (g == null) g = refreshTokens.get(form(body).get("token"));
                if (g != null && !g.clientId.equals(clientId)) throw gateway(400, "invalid_client", "client does not own the token");
                if (g != null) end(g);
                return new Reply(200, false, "");
            }
            case "GET /apigee/v1/point": return api(200, "{\"totalPoint\":" + bearer(ex).member.points + "}");
            case "GET /apigee/v1/barcode": {
                Member m = bearer(ex).member;
                return api(200, "{\"value\":\"" + m.barcode + "\",\"totalPoint\":" + m.points + "}");
            }
            case "GET /apigee/v1/member_properties": return memberProperties(bearer(ex), query);
            case "POST /apigee/v1/point_grant_and_use": {
                Member m = bearer(ex).member;
                Map<String, String> f = form(body);
                long amount;
                try { amount = Long.parseLong(f.getOrDefault("transactionInfo", "").trim()); }
                catch (NumberFormatException e) { throw api(400, "transactionInfo is not a point amount"); }
                if (f.getOrDefault("signatureInfo", "").isBlank()) throw api(400, "no signature");
                if (m.points + amount < 0) throw api(400, "not enough points");
                m.points += amount;
                return api(200, "{\"transactionId\":\"T" + (++transactions) + "\",\"totalPoint\":" + m.points + "}");
            }
            case "POST /apigee/v1/discontinue":
            case "POST /apigee/v1/club_org_member_quit": {
                Grant g = bearer(ex);
                if (!g.spmId.equals(str(gson.fromJson(body, JsonObject.class), "smartPhoneManagementId"))) throw api(400, "unknown smartPhoneManagementId");
                accessTokens.values().stream().filter(t -> t.member == g.member).toList().forEach(this::end);
                if (path.endsWith("quit")) members.remove(g.member.card);
                return api(200, json("status", "ok"));
            }
            default: throw new Reply(404, false, "{\"error\":\"not found\"}");
        }
    }

    /** The authorisation page: remembers the request (client, redirect, state, S256 challenge) under a new csrf token. */
    private Reply authorizePage(Map<String, String> q) throws Reply {
        if (!"code".equals(q.get("response_type")) || !"S256".equals(q.get("code_challenge_method"))
                || q.get("client_id") == null || q.get("code_challenge") == null || q.get("redirect_uri") == null)
            throw gateway(400, "invalid_request", "bad authorization request");
        if (q.get("state") != null && !states.containsKey(q.get("state"))) throw gateway(400, "invalid_request", "unknown state");
        String csrf = token();
        authRequests.put(csrf, new AuthRequest(q.get("client_id"), q.get("redirect_uri"), q.get("state"), q.get("code_challenge")));
        return new Reply(200, true, "<!DOCTYPE html>\n<html><head>\n<meta name=\"_csrf_header\" content=\"" + CSRF_HEADER + "\">\n"
                + "<meta name=\"_csrf\" content=\"" + csrf + "\">\n</head><body>WAON card authentication</body></html>\n");
    }

    /** Card authentication: csrf of an authorise request, its state, the card sealed by auth_encrypt for that client. */
    private Reply cardAuth(HttpExchange ex, Map<String, String> query, String body) throws Exception {
        AuthRequest req = authRequests.remove(String.valueOf(header(ex, CSRF_HEADER)));
        if (req == null) throw api(403, "invalid csrf token");
        if (req.state != null && !req.state.equals(query.get("state"))) throw api(400, "state does not match");
        String[] card;
        try {
            byte[] all = Base64.getUrlDecoder().decode(str(gson.fromJson(body, JsonObject.class), "encryptedCardInfo"));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, cardKey, new GCMParameterSpec(128, all, 0, 12));
            c.updateAAD(req.clientId.getBytes(StandardCharsets.UTF_8));
            card = new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8).split(":");
        } catch (Exception e) {
            throw api(400, "invalid card info");
        }
        Member m = members.get(card[0]);
        if (m == null) {
            m = new Member();
            m.card = card[0];
            m.birthDate = card[1];
            m.barcode = String.format("%013d", Math.floorMod(random.nextLong(), 10_000_000_000_000L));
            members.put(m.card, m);
        } else if (!m.birthDate.equals(card[1])) {
            throw api(400, "card and birth date do not match");
        }
        m.authDate = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).substring(0, 19);
        String code = token(), spmId = "spm-" + token();
        codes.put(code, new Code(req, m, spmId));
        JsonObject o = new JsonObject();
        o.addProperty("authorizationCode", code);
        o.addProperty("smartPhoneManagementId", spmId);
        return api(200, gson.toJson(o));
    }

    private Reply tokenGrant(HttpExchange ex, Map<String, String> f) throws Exception {
        String clientId = basicClient(ex, false);
        Grant g = new Grant();
        g.clientId = clientId;
        if ("authorization_code".equals(f.get("grant_type"))) {
            Code code = codes.remove(String.valueOf(f.get("code")));
            if (code == null || !code.request.clientId.equals(clientId)) throw gateway(400, "invalid_grant", "authorization code is invalid");
            if (!code.request.redirectUri.equals(f.get("redirect_uri"))) throw gateway(400, "invalid_grant", "redirect_uri does not match");
            String verifier = String.valueOf(f.get("code_verifier"));
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            if (!challenge.equals(code.request.challenge)) throw gateway(400, "invalid_grant", "code verifier does not match");
            g.member = code.member;
            g.spmId = code.spmId;
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            Grant old = refreshTokens.get(String.valueOf(f.get("refresh_token")));
            if (old == null || !old.clientId.equals(clientId)) throw gateway(400, "invalid_grant", "refresh token is invalid");
            end(old);
            g.member = old.member;
            g.spmId = old.spmId;
        } else {
            throw gateway(400, "unsupported_grant_type", "unsupported grant type");
        }
        g.access = token();
        g.refresh = token();
        accessTokens.put(g.access, g);
        refreshTokens.put(g.refresh, g);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", g.access);
        o.addProperty("refresh_token", g.refresh);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3600);
        return new Reply(200, false, gson.toJson(o));
    }

    private Reply memberProperties(Grant g, Map<String, String> q) throws Exception {
        Member m = g.member;
        if (q.get("birthDate") != null) {
            if (!q.get("birthDate").replace("-", "").equals(m.birthDate)) throw api(400, "birth date does not match");
            if (m.gender == null && m.zipCode == null) throw api(403, "会員属性が未登録です");
            JsonObject p = new JsonObject();
            p.addProperty("gender", m.gender);
            p.addProperty("zipCode", m.zipCode);
            JsonObject o = new JsonObject();
            o.add("userProperties", p);
            return api(200, gson.toJson(o));
        }
        String date = String.valueOf(q.get("requestDate"));
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest((date + g.spmId).getBytes(StandardCharsets.UTF_8)));
        if (!hash.equals(q.get("xHash"))) throw api(400, "xHash does not match");
        JsonObject s = new JsonObject();
        s.addProperty("maskedCardNumber", "*".repeat(12) + m.card.substring(12));
        s.addProperty("authDate", m.authDate);
        JsonObject o = new JsonObject();
        o.add("authCardSummary", s);
        return api(200, gson.toJson(o));
    }

    /** The grant of a live bearer access token; else the gateway's 401 (no handled header), so the SDK refreshes. */
    private Grant bearer(HttpExchange ex) throws Reply {
        String auth = String.valueOf(header(ex, "Authorization"));
        Grant g = auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (g == null || g.expired) throw gateway(401, "invalid_token", "access token is invalid or expired");
        if (g.member.withdrawn) throw api(410, "member withdrawn");
        return g;
    }

    /** The client id of the Basic credentials (Base64 of "client_id:secret"); the secret is not checked. */
    private String basicClient(HttpExchange ex, boolean handled) throws Reply {
        String auth = String.valueOf(header(ex, "Authorization"));
        String[] pair = {};
        try {
            if (auth.startsWith("Basic ")) pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException ignored) { }
        if (pair.length != 2 || pair[0].isEmpty() || pair[1].isEmpty())
            throw handled ? api(401, "client authentication failed") : gateway(400, "invalid_client", "client authentication failed");
        return pair[0];
    }

    private void end(Grant g) {
        accessTokens.remove(g.access);
        refreshTokens.remove(g.refresh);
    }

    private Reply api(int code, String body) {
        return new Reply(code, true, code == 200 ? body : json("status", body));
    }

    private Reply gateway(int code, String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return new Reply(code, false, gson.toJson(o));
    }

    private String json(String name, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(name, value);
        return gson.toJson(o);
    }

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    private static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
