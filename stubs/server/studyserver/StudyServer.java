/*
 * A stand-in for the study server, for running and testing the app on this machine. It serves only
 * the four calls the app makes (its Retrofit interface in open.menthal.communication) and keeps all state
 * in memory while it runs:
 *
 *   POST /api/v3/menthal_participants/   new participant with a fresh random code (201)
 *   PUT  /onboarding/{code}/accept/      stores the e-mail, marks the participant joined and issues
 *                                        an access and a refresh token (200; 404 unknown code;
 *                                        403 e-mail already taken by another participant)
 *   POST /api/v3/events/                 stores a batch of events for the bearer of the access token
 *                                        (201; 400 with one error object per event; 401 bad token)
 *   POST /api/v3/token/refresh/          new access token for a known refresh token (200; 401)
 *
 * Access tokens expire after the lifetime given to the constructor; refresh tokens do not expire.
 * Each request is logged as one line on System.out.
 */
package studyserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StudyServer {

    /**
     * The event types the app writes to its events table: 134 (usage statistics),
     * 1008 (installed apps), 1011 (mood), 1013 (shutdown), 1015 (upgrade), 1021 (device features),
     * 1023 (timezone), 1111 (registration steps), 1200 (questionnaire), 3333 (heartbeat), and the
     * tracked screen events 1005, 1006 and 1014.
     */
    public static final Set<Integer> EVENT_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            134, 1005, 1006, 1008, 1011, 1013, 1014, 1015, 1021, 1023, 1111, 1200, 3333)));

    /** A participant as the server holds it at the time of the call. */
    public static final class Participant {
        public final String code;
        public final int inStudyId;
        /** ISO-8601 time the participant was created. */
        public final String created;
        /** Null until the participant has accepted. */
        public final String email;
        /** ISO-8601 time of the last accept, null until the participant has accepted. */
        public final String joined;
        /** The last access token issued, null until the participant has accepted. */
        public final String accessToken;
        /** The last refresh token issued, null until the participant has accepted. */
        public final String refreshToken;

        Participant(String code, int inStudyId, String created, String email, String joined,
                    String accessToken, String refreshToken) {
            this.code = code;
            this.inStudyId = inStudyId;
            this.created = created;
            this.email = email;
            this.joined = joined;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }

        Participant with(String email, String joined, String accessToken, String refreshToken) {
            return new Participant(code, inStudyId, created, email, joined, accessToken, refreshToken);
        }
    }

    /** A stored event. */
    public static final class Event {
        public final String participantCode;
        public final int type;
        public final long time;
        /** Unmodifiable; elements may be null. */
        public final List<String> data;
        public final long phoneBasedId;
        /** The "sent" field of the request (device time of sending); may be null. */
        public final String sent;

        Event(String participantCode, int type, long time, List<String> data, long phoneBasedId, String sent) {
            this.participantCode = participantCode;
            this.type = type;
            this.time = time;
            this.data = Collections.unmodifiableList(data);
            this.phoneBasedId = phoneBasedId;
            this.sent = sent;
        }
    }

    private static final class Reply {
        final int status;
        final JsonElement body;
        final String facts;

        Reply(int status, JsonElement body, String facts) {
            this.status = status;
            this.body = body;
            this.facts = facts;
        }
    }

    private static final Pattern ACCEPT_PATH = Pattern.compile("/onboarding/([^/]+)/accept/");
    private static final Pattern INTEGER = Pattern.compile("-?\\d{1,18}");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final int port;
    private final long accessTokenLifetimeMillis;

    // In-memory state, guarded by this.
    private final Map<String, Participant> participants = new LinkedHashMap<>();
    private final Map<String, Map<Long, Event>> events = new LinkedHashMap<>();
    private final Map<String, String> accessTokenOwners = new HashMap<>();
    private final Map<String, Long> accessTokenExpiry = new HashMap<>();
    private final Map<String, String> refreshTokenOwners = new HashMap<>();

    private HttpServer server;
    private ExecutorService executor;

    public StudyServer(int port, long accessTokenLifetimeMillis) {
        this.port = port;
        this.accessTokenLifetimeMillis = accessTokenLifetimeMillis;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** All participants in the order they were created. */
    public synchronized List<Participant> participants() {
        return new ArrayList<>(participants.values());
    }

    /** All stored events, grouped by participant in the order participants were created. */
    public synchronized List<Event> events() {
        List<Event> all = new ArrayList<>();
        for (Map<Long, Event> perParticipant : events.values()) {
            all.addAll(perParticipant.values());
        }
        return all;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        long lifetimeSeconds = args.length > 1 ? Long.parseLong(args[1]) : 3600;
        new StudyServer(port, lifetimeSeconds * 1000).start();
        System.out.println("Study server listening on http://localhost:" + port
                + "/ (access tokens live " + lifetimeSeconds + " s)");
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            reply = route(exchange, method, path);
        } catch (JsonParseException e) {
            reply = new Reply(400, detail("JSON parse error - " + e.getMessage()), "malformed JSON");
        } catch (RuntimeException e) {
            reply = new Reply(500, detail("Server error."), e.toString());
        }
        byte[] bytes = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (reply.status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"api\"");
        }
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(method + " " + path + " " + reply.status
                + (reply.facts.isEmpty() ? "" : " " + reply.facts));
    }

    private Reply route(HttpExchange exchange, String method, String path) throws IOException {
        Matcher accept = ACCEPT_PATH.matcher(path);
        if (path.equals("/api/v3/menthal_participants/")) {
            return method.equals("POST") ? createParticipant() : notAllowed(method);
        } else if (accept.matches()) {
            return method.equals("PUT") ? accept(accept.group(1), readJson(exchange)) : notAllowed(method);
        } else if (path.equals("/api/v3/events/")) {
            return method.equals("POST")
                    ? storeEvents(exchange.getRequestHeaders().getFirst("Authorization"), readJson(exchange))
                    : notAllowed(method);
        } else if (path.equals("/api/v3/token/refresh/")) {
            return method.equals("POST") ? refresh(readJson(exchange)) : notAllowed(method);
        }
        return new Reply(404, detail("Not found."), "");
    }

    private static JsonElement readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static Reply notAllowed(String method) {
        return new Reply(405, detail("Method \"" + method + "\" not allowed."), "");
    }

    private static JsonObject detail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", message);
        return o;
    }

    private static JsonObject fieldError(String field, String message) {
        JsonObject o = new JsonObject();
        o.add(field, messages(message));
        return o;
    }

    private static JsonArray messages(String message) {
        JsonArray list = new JsonArray();
        list.add(message);
        return list;
    }

    // ---- the four calls

    private synchronized Reply createParticipant() {
        String code;
        do {
            code = randomCode();
        } while (participants.containsKey(code));
        Participant p = new Participant(code, participants.size() + 1, Instant.now().toString(),
                null, null, null, null);
        participants.put(code, p);
        return new Reply(201, participantJson(p), "participant=" + code + " in_study_id=" + p.inStudyId);
    }

    private synchronized Reply accept(String code, JsonElement body) {
        Participant p = participants.get(code);
        if (p == null) {
            return new Reply(404, detail("Not found."), "participant=" + code + " unknown");
        }
        JsonElement emailElement = body.isJsonObject() ? body.getAsJsonObject().get("email") : null;
        if (emailElement == null || !emailElement.isJsonPrimitive() || emailElement.getAsString().trim().isEmpty()) {
            return new Reply(400, fieldError("email", "This field is required."), "participant=" + code + " no e-mail");
        }
        String email = emailElement.getAsString().trim();
        for (Participant other : participants.values()) {
            if (!other.code.equals(code) && other.email != null && other.email.equalsIgnoreCase(email)) {
                return new Reply(403, detail("This e-mail address is already used by another participant."),
                        "participant=" + code + " email=" + email + " taken by " + other.code);
            }
        }
        String access = issueAccessToken(code);
        String refresh = newToken();
        refreshTokenOwners.put(refresh, code);
        p = p.with(email, Instant.now().toString(), access, refresh);
        participants.put(code, p);

        JsonObject json = participantJson(p);
        json.addProperty("email", email);
        JsonObject token = new JsonObject();
        token.addProperty("access", access);
        token.addProperty("refresh", refresh);
        json.add("token", token);
        return new Reply(200, json, "participant=" + code + " email=" + email
                + " access=" + access + " refresh=" + refresh);
    }

    private synchronized Reply storeEvents(String authorization, JsonElement body) {
        String owner = null;
        String token = null;
        if (authorization != null && authorization.startsWith("Bearer ")) {
            token = authorization.substring("Bearer ".length()).trim();
            Long expiry = accessTokenExpiry.get(token);
            if (expiry != null && System.currentTimeMillis() < expiry) {
                owner = accessTokenOwners.get(token);
            }
        }
        if (owner == null) {
            if (token == null) {
                return new Reply(401, detail("Authentication credentials were not provided."), "no bearer token");
            }
            String why = accessTokenExpiry.containsKey(token) ? "expired" : "unknown";
            return new Reply(401, detail("Given token not valid for any token type"), "access token " + why);
        }
        if (!body.isJsonArray()) {
            return new Reply(400, fieldError("non_field_errors", "Expected a list of items but got type \""
                    + jsonType(body) + "\"."), "participant=" + owner + " body is not a list");
        }

        JsonArray items = body.getAsJsonArray();
        JsonArray errors = new JsonArray();
        List<Event> valid = new ArrayList<>();
        int rejected = 0;
        for (JsonElement item : items) {
            JsonObject error = new JsonObject();
            Event event = parseEvent(owner, item, error);
            if (event == null) {
                rejected++;
            } else {
                valid.add(event);
            }
            errors.add(error);
        }
        if (rejected > 0) {
            return new Reply(400, errors, "participant=" + owner + " rejected=" + rejected
                    + " of " + items.size() + " stored=0");
        }

        Map<Long, Event> stored = events.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        JsonArray result = new JsonArray();
        for (Event e : valid) {
            stored.put(e.phoneBasedId, e);
            result.add(eventJson(e));
        }
        return new Reply(201, result, "participant=" + owner + " stored=" + valid.size()
                + " held=" + stored.size());
    }

    private synchronized Reply refresh(JsonElement body) {
        JsonElement refreshElement = body.isJsonObject() ? body.getAsJsonObject().get("refresh") : null;
        if (refreshElement == null || !refreshElement.isJsonPrimitive()) {
            return new Reply(400, fieldError("refresh", "This field is required."), "no refresh token");
        }
        String refresh = refreshElement.getAsString();
        String owner = refreshTokenOwners.get(refresh);
        if (owner == null) {
            JsonObject json = detail("Token is invalid or expired");
            json.addProperty("code", "token_not_valid");
            return new Reply(401, json, "refresh token unknown");
        }
        String access = issueAccessToken(owner);
        Participant p = participants.get(owner);
        participants.put(owner, p.with(p.email, p.joined, access, p.refreshToken));

        JsonObject json = new JsonObject();
        json.addProperty("access", access);
        json.addProperty("refresh", refresh);
        return new Reply(200, json, "participant=" + owner + " access=" + access);
    }

    // ---- helpers

    /** Returns the event, or null after filling {@code error} with one message list per bad field. */
    private static Event parseEvent(String owner, JsonElement item, JsonObject error) {
        if (!item.isJsonObject()) {
            error.add("non_field_errors", messages("Invalid data. Expected a dictionary, but got "
                    + jsonType(item) + "."));
            return null;
        }
        JsonObject o = item.getAsJsonObject();

        Integer type = null;
        JsonElement typeElement = o.get("event_type");
        Long typeValue = integer(typeElement);
        if (isMissing(typeElement)) {
            error.add("event_type", messages("This field is required."));
        } else if (typeValue == null) {
            error.add("event_type", messages("Incorrect type. Expected pk value, received "
                    + jsonType(typeElement) + "."));
        } else if (!EVENT_TYPES.contains(typeValue.intValue()) || typeValue != typeValue.intValue()) {
            error.add("event_type", messages("Invalid pk \"" + typeValue + "\" - object does not exist."));
        } else {
            type = typeValue.intValue();
        }

        JsonElement timeElement = o.get("time");
        Long time = integer(timeElement);
        if (isMissing(timeElement)) {
            error.add("time", messages("This field is required."));
        } else if (time == null) {
            error.add("time", messages("A valid integer is required."));
        } else if (time <= 0) {
            error.add("time", messages("Ensure this value is greater than 0."));
        }

        JsonElement dataElement = o.get("data");
        List<String> data = null;
        if (isMissing(dataElement)) {
            error.add("data", messages("This field is required."));
        } else if (!dataElement.isJsonArray()) {
            error.add("data", messages("Expected a list of items but got type \""
                    + jsonType(dataElement) + "\"."));
        } else {
            data = new ArrayList<>();
            for (JsonElement d : dataElement.getAsJsonArray()) {
                data.add(d.isJsonNull() ? null : d.isJsonPrimitive() ? d.getAsString() : d.toString());
            }
        }

        JsonElement idElement = o.get("phone_based_id");
        Long phoneBasedId = integer(idElement);
        if (isMissing(idElement)) {
            error.add("phone_based_id", messages("This field is required."));
        } else if (phoneBasedId == null) {
            error.add("phone_based_id", messages("A valid integer is required."));
        }

        JsonElement sentElement = o.get("sent");
        String sent = sentElement != null && sentElement.isJsonPrimitive() ? sentElement.getAsString() : null;

        if (error.size() > 0) {
            return null;
        }
        return new Event(owner, type, time, data, phoneBasedId, sent);
    }

    private static boolean isMissing(JsonElement e) {
        return e == null || e.isJsonNull();
    }

    /** The value of a JSON integer (or a string holding one), null for anything else. */
    private static Long integer(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean() || !INTEGER.matcher(p.getAsString()).matches()) {
            return null;
        }
        return Long.parseLong(p.getAsString());
    }

    private static String jsonType(JsonElement e) {
        if (e.isJsonArray()) return "list";
        if (e.isJsonObject()) return "dict";
        if (e.isJsonNull()) return "NoneType";
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? "bool" : p.isNumber() ? "number" : "str";
    }

    private JsonObject participantJson(Participant p) {
        JsonObject study = new JsonObject();
        study.addProperty("id", 1);
        study.addProperty("name", "Local study");
        JsonObject json = new JsonObject();
        json.add("study", study);
        json.addProperty("in_study_id", p.inStudyId);
        json.addProperty("code", p.code);
        json.addProperty("created", p.created);
        json.addProperty("joined", p.joined);
        json.add("finished", null);
        return json;
    }

    private static JsonObject eventJson(Event e) {
        JsonObject json = new JsonObject();
        JsonArray data = new JsonArray();
        for (String d : e.data) {
            data.add(d);
        }
        json.add("data", data);
        json.addProperty("time", e.time);
        json.addProperty("event_type", e.type);
        json.addProperty("phone_based_id", e.phoneBasedId);
        json.addProperty("sent", e.sent);
        return json;
    }

    private String issueAccessToken(String code) {
        String token = newToken();
        accessTokenOwners.put(token, code);
        accessTokenExpiry.put(token, System.currentTimeMillis() + accessTokenLifetimeMillis);
        return token;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String randomCode() {
        String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }
}
