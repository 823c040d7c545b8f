// Stand-in for the web services wear/cloud talks to — Strava (www.strava.com), TrainingPeaks
// (oauth.trainingpeaks.com, api.trainingpeaks.com) and FinalSurge (log.finalsurge.com) — which can't
// be had here. One HTTPS server answers for the four names: it signs in with authorization codes and
// tokens it makes itself, checks each request (form fields, tokens, multipart parts, JSON, that the file
// is a TCX or a gzip of one), keeps the uploads it accepted and answers their ids. A run points the names
// at this machine (-Djdk.net.hosts.file) and trusts the server's certificate (-Djavax.net.ssl.trustStore).
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudServices {
    public static final String REDIRECT = "https://www.android.com/wear/3p_auth/org.ralverex.sportygo";
    private static final String BOUNDARY = "foo_bar_baz";

    /** An upload the server accepted. */
    public static class Upload {
        public final String service, sport, fileName, description;
        public final boolean trainer;
        public final byte[] tcx;
        public final long id;

        Upload(String service, String sport, boolean trainer, String fileName, String description, byte[] tcx, long id) {
            this.service = service;
            this.sport = sport;
            this.trainer = trainer;
            this.fileName = fileName;
            this.description = description;
            this.tcx = tcx;
            this.id = id;
        }
    }

    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    /** Each request, as its method, host and path. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Requests that were refused, with the reason. */
    public final List<String> refused = Collections.synchronizedList(new ArrayList<>());
    /** Lifetime of the tokens the server gives, in seconds. */
    public volatile long tokenLifetime = 6 * 3600;
    private final Map<String, String> mCodes = new ConcurrentHashMap<>();
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final Map<String, String> mRefreshTokens = new ConcurrentHashMap<>();
    private final AtomicLong mIds = new AtomicLong(1000);
    private final HttpsServer mServer;

    public CloudServices(String keyStore, String password, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManager.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManager.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** A request the server refuses, with the status to answer. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private static void check(boolean ok, String reason) throws Refused {
        if (!ok) {
            throw new Refused(400, reason);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        requests.add(exchange.getRequestMethod() + " " + host + path);
        try {
            // Routes on host and path alone and never checks the method, so a GET to a token or
            // upload endpoint is served, where the real services require POST there.
            switch (host + path) {
                case "www.strava.com/oauth/authorize":
                    // Only the exact scope activity:write passes, while Strava also accepts other
                    // scopes, comma-separated.
                    check("activity:write".equals(query.get("scope")), "scope");
                    authorize(exchange, "strava", query, "client_id", "response_type", "redirect_uri");
                    break;
                case "oauth.trainingpeaks.com/oauth/authorize":
                    check("file:write athlete:profile workouts:wod".equals(query.get("scope")), "scope");
                    authorize(exchange, "trainingpeaks", query, "client_id", "response_type", "redirect_uri");
                    break;
                case "log.finalsurge.com/oauth/authorize":
                    authorize(exchange, "finalsurge", query, "client-id", "response-type", "redirect-uri");
                    break;
                case "www.strava.com/oauth/token":
                    token(exchange, "strava", form(new String(body, StandardCharsets.UTF_8)), "client_id", "client_secret");
                    break;
                case "oauth.trainingpeaks.com/oauth/token":
                    token(exchange, "trainingpeaks", form(new String(body, StandardCharsets.UTF_8)), "client_id", "client_secret");
                    break;
                case "log.finalsurge.com/oauth/token":
                    token(exchange, "finalsurge", form(new String(body, StandardCharsets.UTF_8)), "client-id", "client-secret");
                    break;
                case "www.strava.com/oauth/deauthorize":
                    deauthorize(exchange, "strava", query.get("access_token"));
                    break;
                case "oauth.trainingpeaks.com/oauth/deauthorize":
                    deauthorize(exchange, "trainingpeaks", query.get("token"));
                    break;
                case "log.finalsurge.com/oauth/deauthorize":
                    deauthorize(exchange, "finalsurge", query.get("token"));
                    break;
                case "www.strava.com/api/v3/uploads":
                    uploadStrava(exchange, query.get("access_token"), body);
                    break;
                case "api.trainingpeaks.com/v3/file":
                    uploadTrainingPeaks(exchange, body);
                    break;
                case "log.finalsurge.com/api/v1/uploads":
                    uploadFinalSurge(exchange, body);
                    break;
                default:
                    if (host.equals("api.trainingpeaks.com") && path.startsWith("/v2/workouts/wod/")) {
                        plannedWorkouts(exchange, path.substring("/v2/workouts/wod/".length()), query);
                    } else {
                        throw new Refused(404, "no such endpoint: " + host + path);
                    }
            }
        } catch (Refused e) {
            refused.add(host + path + ": " + e.getMessage());
            send(exchange, e.status, "{\"message\":\"" + e.getMessage() + "\"}");
        } catch (Exception e) {
            refused.add(host + path + ": " + e);
            send(exchange, 400, "{\"message\":\"bad request\"}");
        }
    }

    private void authorize(HttpExchange exchange, String service, Map<String, String> query,
                           String clientId, String responseType, String redirectUri) throws Exception {
        check(!query.getOrDefault(clientId, "").isEmpty(), clientId);
        check("code".equals(query.get(responseType)), responseType);
        check(REDIRECT.equals(query.get(redirectUri)), redirectUri);
        check(!query.getOrDefault("state", "").isEmpty(), "state");
        String code = UUID.randomUUID().toString();
        mCodes.put(code, service);
        // The code is issued and redirected to at once, while the real services first show their
        // sign-in and consent page.
        exchange.getResponseHeaders().add("Location", REDIRECT + "?state=" + query.get("state") + "&code=" + code);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange, String service, Map<String, String> form,
                       String clientId, String clientSecret) throws Exception {
        check(!form.getOrDefault(clientId, "").isEmpty(), clientId);
        check(!form.getOrDefault(clientSecret, "").isEmpty(), clientSecret);
        String grant = service.equals("finalsurge") ? "authorization_code" : form.get("grant_type");
        if ("refresh_token".equals(grant)) {
            check(service.equals(mRefreshTokens.remove(form.get("refresh_token"))), "refresh_token");
        } else {
            check("authorization_code".equals(grant), "grant_type");
            check(service.equals(mCodes.remove(form.getOrDefault("code", ""))), "code");
            check(!service.equals("trainingpeaks") || REDIRECT.equals(form.get("redirect_uri")), "redirect_uri");
        }
        String token = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        mTokens.put(token, service);
        mRefreshTokens.put(refresh, service);
        JSONObject answer = new JSONObject().put("access_token", token);
        if (!service.equals("finalsurge")) {
            answer.put("token_type", "Bearer").put("refresh_token", refresh);
            if (service.equals("strava")) {
                // Strava's own answer also holds expires_in beside expires_at.
                answer.put("expires_at", System.currentTimeMillis() / 1000 + tokenLifetime);
            } else {
                answer.put("expires_in", tokenLifetime);
            }
        }
        send(exchange, 200, answer.toString());
    }

    private void deauthorize(HttpExchange exchange, String service, String token) throws Exception {
        checkToken(service, token);
        mTokens.remove(token);
        send(exchange, 200, "{}");
    }

    private void checkToken(String service, String token) throws Refused {
        if (token == null || !service.equals(mTokens.get(token))) {
            throw new Refused(401, "not signed in");
        }
    }

    private String bearer(HttpExchange exchange, String service) throws Refused {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        check(authorization != null && authorization.startsWith("Bearer "), "Authorization");
        String token = authorization.substring("Bearer ".length());
        checkToken(service, token);
        return token;
    }

    private void uploadStrava(HttpExchange exchange, String token, byte[] body) throws Exception {
        checkToken("strava", token);
        Map<String, String> parts = multipart(exchange, body);
        // Only tcx.gz passes, while Strava also takes fit, gpx and tcx files, gzipped or not.
        check("tcx.gz".equals(parts.get("data_type")), "data_type");
        String sport = parts.get("activity_type");
        check(List.of("run", "ride", "hike", "walk", "swim", "alpineski", "nordicski", "snowboard", "rowing", "workout")
                .contains(sport), "activity_type");
        check(List.of("0", "1").contains(parts.get("trainer")), "trainer");
        check(!parts.getOrDefault("description", "").isEmpty(), "description");
        long id = accept("strava", sport, parts.get("trainer").equals("1"), parts.get("filename"), parts.get("description"),
                gunzip(parts.get("file").getBytes(StandardCharsets.ISO_8859_1)));
        send(exchange, 201, new JSONObject().put("id", id).put("status", "Your activity is still being processed.").toString());
    }

    private void uploadTrainingPeaks(HttpExchange exchange, byte[] body) throws Exception {
        bearer(exchange, "trainingpeaks");
        String json = new String(body, StandardCharsets.UTF_8);
        checkJsonStrings(json);
        JSONObject upload = new JSONObject(json);
        check("Sporty Go".equals(upload.optString("UploadClient")), "UploadClient");
        check(upload.optString("Filename").endsWith(".tcx.gz"), "Filename");
        String sport = upload.optString("Type");
        check(List.of("run", "bike", "walk", "swim", "xc-ski", "rowing", "other").contains(sport), "Type");
        byte[] gzip;
        try {
            gzip = Base64.getDecoder().decode(upload.getString("Data"));
        } catch (IllegalArgumentException e) {
            throw new Refused(400, "Data is not base64");
        }
        long id = accept("trainingpeaks", sport, false, upload.getString("Filename"), null, gunzip(gzip));
        send(exchange, 200, new JSONArray().put(new JSONObject().put("Id", id)).toString());
    }

    private void uploadFinalSurge(HttpExchange exchange, byte[] body) throws Exception {
        bearer(exchange, "finalsurge");
        check(exchange.getRequestHeaders().getFirst("client-id") != null, "client-id");
        Map<String, String> parts = multipart(exchange, body);
        check(parts.getOrDefault("workout-id", "").matches("\\d+"), "workout-id");
        byte[] tcx = parts.get("file").getBytes(StandardCharsets.ISO_8859_1);
        checkTcx(tcx);
        accept("finalsurge", null, false, parts.get("filename"), null, tcx);
        send(exchange, 201, "{}");
    }

    private void plannedWorkouts(HttpExchange exchange, String rest, Map<String, String> query) throws Exception {
        bearer(exchange, "trainingpeaks");
        if (rest.startsWith("file/")) {
            check("json".equals(query.get("format")), "format");
            // Echoes the id taken from the path instead of answering that workout's details.
            send(exchange, 200, new JSONObject().put("Id", Long.parseLong(rest.split("/")[1])).toString());
        } else {
            check(rest.matches("\\d{4}-\\d{2}-\\d{2}") && "2".equals(query.get("numberOfDays")), "date");
            // One fixed id for any date, where TrainingPeaks answers the athlete's own planned
            // workouts.
            send(exchange, 200, new JSONArray().put(new JSONObject().put("Id", 4711)).toString());
        }
    }

    private long accept(String service, String sport, boolean trainer, String fileName, String description, byte[] tcx) throws Refused {
        checkTcx(tcx);
        long id = mIds.incrementAndGet();
        uploads.add(new Upload(service, sport, trainer, fileName, description, tcx, id));
        return id;
    }

    private static void checkTcx(byte[] tcx) throws Refused {
        String text = new String(tcx, StandardCharsets.UTF_8);
        // A text search for the root's opening and closing tags with no XML parsing, so a
        // malformed file holding both passes where the services would fail to read it.
        check(text.contains("<TrainingCenterDatabase") && text.contains("</TrainingCenterDatabase>"), "not a TCX file");
    }

    private static byte[] gunzip(byte[] gzip) throws Refused {
        try {
            return new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes();
        } catch (IOException e) {
            throw new Refused(400, "file is not gzip");
        }
    }

    /** JSON strings may not hold raw control characters such as line breaks. */
    private static void checkJsonStrings(String json) throws Refused {
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString && c == '\\') {
                i++;
            } else if (c == '"') {
                inString = !inString;
            } else if (inString && c < 0x20) {
                throw new Refused(400, "control character in a JSON string");
            }
        }
    }

    /** The parts of a multipart/form-data body by name; a file's name under "filename". */
    private static Map<String, String> multipart(HttpExchange exchange, byte[] body) throws Refused {
        // Only the boundary foo_bar_baz is accepted, where a real server takes any boundary the
        // Content-Type names.
        check(("multipart/form-data; boundary=" + BOUNDARY).equals(exchange.getRequestHeaders().getFirst("Content-Type")), "Content-Type");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String closing = "--" + BOUNDARY + "--";
        check(text.startsWith("--" + BOUNDARY + "\r\n") && text.endsWith(closing), "multipart body");
        Map<String, String> parts = new HashMap<>();
        for (String part : text.substring(0, text.length() - closing.length()).split("--" + BOUNDARY + "\r\n")) {
            if (part.isEmpty()) {
                continue;
            }
            int split = part.indexOf("\r\n\r\n");
            check(split > 0 && part.endsWith("\r\n"), "multipart part");
            String headers = part.substring(0, split);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(headers);
            check(name.find(), "part name");
            parts.put(name.group(1), part.substring(split + 4, part.length() - 2));
            if (name.group(3) != null) {
                parts.put("filename", name.group(3));
            }
        }
        return parts;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String field : encoded == null ? new String[0] : encoded.split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
