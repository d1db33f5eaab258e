/*
 * A stand-in for the VSD, the SDN controller's REST server, which commands other machines and is not
 * rebuilt here: a plain in-memory HTTPS server for the library's tests, the README's example and manual
 * runs. It keeps objects in memory and computes every answer from the requests.
 */
package net.evdebex.vsp.acs.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An in-memory HTTPS stand-in for the VSD REST API (v5_0) on 127.0.0.1. */
public final class StandInVsd {
    private static final String ROOT = "/nuage/api/v5_0";
    private static final String VERSIONS = "{\"versions\":[{\"version\":\"v5_0\",\"status\":\"CURRENT\"},"
        + "{\"version\":\"v4_0\",\"status\":\"DEPRECATED\"}]}";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final int RESOURCE_NOT_FOUND = 2001;
    private static final int DUPLICATE_ACL_PRIORITY = 2003;
    private static final String STORE_PASSWORD = "changeit";
    private static final String ALIAS = "stand-in-vsd";
    private static final File DIR = new File("target/stand-in-vsd");
    private static final File KEY_STORE = new File(DIR, "server.p12");
    private static final File CERTIFICATE = new File(DIR, "server.pem");
    private static final File TRUST_STORE = new File(DIR, "truststore.jks");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static boolean certificateReady;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final String user;
    private final String password;
    private final String enterprise;
    private volatile String apiKey = UUID.randomUUID().toString();
    private final String enterpriseId;
    private final String userId;
    /** All objects by ID, in creation order. */
    private final Map<String, JsonObject> objects = new LinkedHashMap<>();
    /** The entity type of each object, by ID. */
    private final Map<String, String> types = new HashMap<>();
    /** Linked object IDs, by parent ID and then child type. */
    private final Map<String, Map<String, Set<String>>> links = new HashMap<>();

    /** Creates the server on the given port, seeds the CMS user's objects and starts serving. */
    private StandInVsd(final int port, final String user, final String password, final String enterprise,
                       final SSLContext ssl) throws IOException {
        this.user = user;
        this.password = password;
        this.enterprise = enterprise;
        enterpriseId = text(store("enterprises", null, null, fields("name", enterprise)), "ID");
        final String groupId = text(store("groups", "enterprises", enterpriseId,
            fields("name", "CMS Group", "role", "CMS")), "ID");
        userId = text(store("users", "enterprises", enterpriseId, fields("userName", user)), "ID");
        linkSet(groupId, "users").add(userId);
        // Without TCP_NODELAY each answer waits out the client's delayed ACK between its header and body.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1:port (0 = a free port) holding the CMS user's enterprise, a group with role CMS
     * and the CMS user in it.
     */
    public static StandInVsd start(final int port, final String user, final String password, final String enterprise)
        throws Exception {
        ensureCertificate();
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, STORE_PASSWORD.toCharArray());
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        return new StandInVsd(port, user, password, enterprise, ssl);
    }

    /** The port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "https://127.0.0.1:&lt;port&gt;" */
    public String getRootUrl() {
        return "https://127.0.0.1:" + getPort();
    }

    /** Copies of the objects of one entity type (the REST path segment, e.g. "subnets"), in creation order. */
    public synchronized List<JsonObject> objects(final String type) {
        final List<JsonObject> result = new ArrayList<>();
        for (final JsonElement object : select(type, o -> true, o -> true)) {
            result.add(object.getAsJsonObject());
        }
        return result;
    }

    /** Stops serving and releases the port and threads. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Expires the API key, as the VSD does after a while: the next /me login gets a new one.
     */
    public void expireApiKey() {
        apiKey = UUID.randomUUID().toString();
    }

    /** The trust store file (JKS or PKCS12, password "changeit") that trusts the server's certificate. */
    public static File trustStore() {
        try {
            ensureCertificate();
        } catch (final IOException | InterruptedException e) {
            throw new IllegalStateException("Cannot make the stand-in VSD certificate", e);
        }
        return TRUST_STORE.getAbsoluteFile();
    }

    /**
     * args: port user password enterprise; defaults 8443 csproot csproot csp. Prints the root URL and the trust
     * store path, then serves until killed.
     */
    public static void main(final String[] args) throws Exception {
        final StandInVsd vsd = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
            args.length > 1 ? args[1] : "csproot", args.length > 2 ? args[2] : "csproot",
            args.length > 3 ? args[3] : "csp");
        System.out.println(vsd.getRootUrl());
        System.out.println(trustStore().getPath());
        System.out.flush();
        Thread.currentThread().join();
    }

    /** Makes the self-signed certificate, its key store and a trust store with keytool, once, unless present. */
    private static synchronized void ensureCertificate() throws IOException, InterruptedException {
        if (certificateReady) {
            return;
        }
        if (!KEY_STORE.isFile() || !TRUST_STORE.isFile()) {
            if (!DIR.isDirectory() && !DIR.mkdirs()) {
                throw new IOException("Cannot create " + DIR.getAbsolutePath());
            }
            for (final File file : Arrays.asList(KEY_STORE, CERTIFICATE, TRUST_STORE)) {
                Files.deleteIfExists(file.toPath());
            }
            keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", KEY_STORE.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", ALIAS, "-storetype", "PKCS12", "-keystore", KEY_STORE.getPath(),
                "-storepass", STORE_PASSWORD, "-file", CERTIFICATE.getPath());
            keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", CERTIFICATE.getPath(), "-storetype", "JKS",
                "-keystore", TRUST_STORE.getPath(), "-storepass", STORE_PASSWORD);
        }
        certificateReady = true;
    }

    /** Runs the JDK's keytool with the given arguments and fails with its output if it fails. */
    private static void keytool(final String... args) throws IOException, InterruptedException {
        final List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(Arrays.asList(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        final String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + output);
        }
    }

    /** Reads a stream to its end. */
    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Answers one exchange and always closes it. */
    private void handle(final HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            try {
                reply = answer(exchange);
            } catch (final Failure failure) {
                reply = failure.reply;
            } catch (final RuntimeException e) {
                reply = new Failure(500, 0, "Internal error", e.toString()).reply;
            }
            if (reply.body != null) {
                exchange.getResponseHeaders().set("Content-Type", JSON);
            }
            if (reply.body == null || "HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                final byte[] bytes = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(reply.status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Checks authentication, reads the request and computes its answer. */
    private Reply answer(final HttpExchange exchange) throws IOException, Failure {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        if ("/nuage".equals(path) && "GET".equals(method)) {
            return ok(JsonParser.parseString(VERSIONS));
        }
        if (!path.startsWith(ROOT + "/")) {
            throw unknown(method, path);
        }
        final List<String> segments = new ArrayList<>();
        for (final String segment : path.substring(ROOT.length() + 1).split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        final String credentials = credentials(exchange);
        if (segments.size() == 1 && "me".equals(segments.get(0)) && "GET".equals(method)) {
            if (!(user + ":" + password).equals(credentials)
                || !enterprise.equals(exchange.getRequestHeaders().getFirst("X-Nuage-Organization"))) {
                return new Reply(401, null);
            }
            return ok(array(fields("ID", userId, "APIKey", apiKey, "enterpriseID", enterpriseId, "userName", user)));
        }
        if (!(user + ":" + apiKey).equals(credentials)) {
            return new Reply(401, null);
        }
        final String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        final String filter = exchange.getRequestHeaders().getFirst("X-Nuage-Filter");
        synchronized (this) {
            return route(method, path, segments, body, filter);
        }
    }

    /** The "user:secret" of a Basic Authorization header, or null. */
    private static String credentials(final HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    /** Dispatches an authenticated request on the path segments after the REST root. */
    private Reply route(final String method, final String path, final List<String> s, final String body,
                        final String filter) throws Failure {
        final String a = s.get(0);
        final String b = s.size() > 1 ? s.get(1) : null;
        final String c = s.size() > 2 ? s.get(2) : null;
        switch (s.size() + method) {
            case "1GET":
                return ok(select(a, Filter.parse(filter), o -> true));
            case "1POST":
                return new Reply(201, array(create(null, null, a, json(body, false).getAsJsonObject())));
            case "2GET":
                return ok(array(view(a, find(a, b))));
            case "2HEAD":
                find(a, b);
                return new Reply(200, null);
            case "2PUT":
                return ok(array(view(a, update(a, b, json(body, false).getAsJsonObject()))));
            case "2DELETE":
                delete(a, b);
                return new Reply(204, null);
            case "3GET":
                find(a, b);
                final Set<String> linked = linkSet(b, c);
                // DHCP options are listed from the object that holds them only, other children at any depth.
                final boolean own = "dhcpoptions".equals(c);
                return ok(select(c, Filter.parse(filter), o -> own ? b.equals(text(o, "parentID"))
                    : under(o, b) || linked.contains(text(o, "ID")) || references(o, b)));
            case "3POST":
                return new Reply(201, array(create(a, b, c, json(body, false).getAsJsonObject())));
            case "3PUT":
                link(a, b, c, json(body, true).getAsJsonArray());
                return ok(new JsonArray());
            default:
                throw unknown(method, path);
        }
    }

    /** Creates an object of a type, under a parent if given, with the VM interfaces of a VM as its children. */
    private JsonObject create(final String parentType, final String parentId, final String type,
                              final JsonObject body) throws Failure {
        if (parentId != null) {
            find(parentType, parentId);
        }
        final JsonElement interfaces = "vms".equals(type) ? body.remove("vmInterfaces") : null;
        final String priority = text(body, "priority");
        for (final JsonObject entry : objects.values()) {
            if (type.endsWith("aclentrytemplates") && priority != null && priority.equals(text(entry, "priority"))
                && parentId != null && parentId.equals(text(entry, "parentID"))
                && types.get(text(entry, "ID")).endsWith("aclentrytemplates")) {
                throw new Failure(409, DUPLICATE_ACL_PRIORITY, "Duplicate ACL priority",
                    "An ACL entry with priority " + priority + " already exists under " + parentType + " " + parentId);
            }
        }
        final JsonObject created = store(type, parentType, parentId, body);
        if (interfaces != null && interfaces.isJsonArray()) {
            for (final JsonElement element : interfaces.getAsJsonArray()) {
                if (element.isJsonObject()) {
                    store("vminterfaces", "vms", text(created, "ID"), element.getAsJsonObject());
                }
            }
        }
        return view(type, created);
    }

    /** Stores a copy of the fields with a fresh ID and the given parent, and returns the stored object. */
    private JsonObject store(final String type, final String parentType, final String parentId,
                             final JsonObject fields) {
        final JsonObject object = new JsonObject();
        final String id = UUID.randomUUID().toString();
        object.addProperty("ID", id);
        if (parentId != null) {
            object.addProperty("parentID", parentId);
            object.addProperty("parentType", parentType);
        }
        for (final Map.Entry<String, JsonElement> field : fields.entrySet()) {
            if (!isIdentity(field.getKey())) {
                object.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        decodeDhcpType(type, object);
        objects.put(id, object);
        types.put(id, type);
        return object;
    }

    /** Like the VSD, reads a DHCP option's code from its hex type when only the raw form is given. */
    private static void decodeDhcpType(final String type, final JsonObject object) {
        if ("dhcpoptions".equals(type) && object.has("type") && !object.has("actualType")) {
            object.addProperty("actualType", Integer.parseInt(object.get("type").getAsString(), 16));
        }
    }

    /** Merges fields into a stored object (a JSON null removes the field) and returns it. */
    private JsonObject update(final String type, final String id, final JsonObject fields) throws Failure {
        final JsonObject object = find(type, id);
        for (final Map.Entry<String, JsonElement> field : fields.entrySet()) {
            final String key = field.getKey();
            if (isIdentity(key) || "vms".equals(type) && "vmInterfaces".equals(key)) {
                continue;
            }
            if (field.getValue().isJsonNull()) {
                object.remove(key);
            } else {
                object.add(key, field.getValue().deepCopy());
            }
        }
        decodeDhcpType(type, object);
        return object;
    }

    /** Replaces the set of objects of a child type linked to a parent with the IDs of a JSON array. */
    private void link(final String parentType, final String parentId, final String childType, final JsonArray ids)
        throws Failure {
        find(parentType, parentId);
        final Set<String> set = linkSet(parentId, childType);
        set.clear();
        for (final JsonElement id : ids) {
            set.add(id.getAsString());
        }
    }

    /**
     * Removes an object, everything under it, what was instantiated from it (a domain from its template)
     * and what lies under that, and every link to or from them.
     */
    private void delete(final String type, final String id) throws Failure {
        find(type, id);
        final Set<String> doomed = new LinkedHashSet<>(Collections.singleton(id));
        for (boolean grown = true; grown; ) {
            grown = false;
            for (final JsonObject object : objects.values()) {
                if ((doomed.contains(text(object, "parentID")) || doomed.contains(text(object, "templateID")))
                    && doomed.add(text(object, "ID"))) {
                    grown = true;
                }
            }
        }
        for (final String gone : doomed) {
            objects.remove(gone);
            types.remove(gone);
            links.remove(gone);
        }
        for (final Map<String, Set<String>> byType : links.values()) {
            for (final Set<String> set : byType.values()) {
                set.removeAll(doomed);
            }
        }
    }

    /** Views of the objects of a type that pass both predicates, in creation order. */
    private JsonArray select(final String type, final Predicate<JsonObject> filter,
                             final Predicate<JsonObject> related) {
        final JsonArray result = new JsonArray();
        for (final JsonObject object : objects.values()) {
            if (type.equals(types.get(text(object, "ID"))) && related.test(object) && filter.test(object)) {
                result.add(view(type, object));
            }
        }
        return result;
    }

    /** Whether an object lies under the given ancestor at any depth. */
    private boolean under(final JsonObject object, final String ancestorId) {
        for (JsonObject o = object; o != null; o = objects.get(text(o, "parentID"))) {
            if (ancestorId.equals(text(o, "parentID"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether a field of the object other than ID and parentID holds the given ID. */
    private static boolean references(final JsonObject object, final String id) {
        for (final Map.Entry<String, JsonElement> field : object.entrySet()) {
            if (!"ID".equals(field.getKey()) && !"parentID".equals(field.getKey()) && field.getValue().isJsonPrimitive()
                && id.equals(field.getValue().getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** A copy of a stored object as answered: a VM gets the current list of its VM interfaces. */
    private JsonObject view(final String type, final JsonObject object) {
        final JsonObject copy = object.deepCopy();
        if ("vms".equals(type)) {
            final String id = text(object, "ID");
            copy.add("vmInterfaces", select("vminterfaces", o -> true, o -> id.equals(text(o, "parentID"))));
        }
        return copy;
    }

    /** The stored object of that type with that ID, or a RESOURCE_NOT_FOUND failure. */
    private JsonObject find(final String type, final String id) throws Failure {
        if (!type.equals(types.get(id))) {
            throw new Failure(404, RESOURCE_NOT_FOUND, "Cannot find object", "No " + type + " with ID " + id);
        }
        return objects.get(id);
    }

    /** The modifiable set of child-type IDs linked to a parent. */
    private Set<String> linkSet(final String parentId, final String childType) {
        return links.computeIfAbsent(parentId, k -> new HashMap<>())
            .computeIfAbsent(childType, k -> new LinkedHashSet<>());
    }

    /** Whether a field name is one of the fields the server owns. */
    private static boolean isIdentity(final String key) {
        return "ID".equals(key) || "parentID".equals(key) || "parentType".equals(key);
    }

    /** A field as text (a primitive's string, other JSON as written), or null when missing or JSON null. */
    private static String text(final JsonObject object, final String field) {
        final JsonElement value = object.get(field);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** Parses a request body as a JSON object, or as a JSON array when asked, or fails with 400. */
    private static JsonElement json(final String body, final boolean array) throws Failure {
        try {
            final JsonElement element = JsonParser.parseString(body);
            if (array ? element.isJsonArray() : element.isJsonObject()) {
                return element;
            }
        } catch (final JsonParseException e) {
            // answered below
        }
        throw new Failure(400, 0, "Bad request", "Expected a JSON " + (array ? "array" : "object") + " body: " + body);
    }

    /** A JSON object of the given name/value pairs of strings. */
    private static JsonObject fields(final String... pairs) {
        final JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.addProperty(pairs[i], pairs[i + 1]);
        }
        return object;
    }

    /** A JSON array of one object. */
    private static JsonArray array(final JsonObject object) {
        final JsonArray array = new JsonArray();
        array.add(object);
        return array;
    }

    /** A 200 JSON reply. */
    private static Reply ok(final JsonElement body) {
        return new Reply(200, body);
    }

    /** The failure for a method and path the server does not know. */
    private static Failure unknown(final String method, final String path) {
        return new Failure(404, RESOURCE_NOT_FOUND, "Cannot find resource", "No resource for " + method + " " + path);
    }

    /** An answer to send: a status and a JSON body, or null for none (a HEAD sends none either way). */
    private static final class Reply {
        private final int status;
        private final JsonElement body;

        private Reply(final int status, final JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A request that fails with a JSON error reply in the VSD's error format. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        private final transient Reply reply;

        private Failure(final int status, final int code, final String description, final String detail) {
            super(detail);
            final JsonObject body = new JsonObject();
            body.addProperty("internalErrorCode", code);
            body.addProperty("description", description);
            body.addProperty("stackTrace", detail);
            reply = new Reply(status, body);
        }
    }

    /** A parser of X-Nuage-Filter expressions into predicates over stored objects. */
    private static final class Filter {
        /** A token: a quoted string (quotes kept), an equality operator, a parenthesis or a bare word. */
        private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|\"[^\"]*\"|==|!=|[()]|[^\\s()'\"=!]+)\\s*");
        private final String source;
        private final List<String> tokens = new ArrayList<>();
        private int next;

        /** Splits a filter into tokens. */
        private Filter(final String source) throws Failure {
            this.source = source;
            final Matcher matcher = TOKEN.matcher(source);
            for (int at = 0; at < source.length(); at = matcher.end()) {
                if (!matcher.find(at) || matcher.start() != at) {
                    throw bad("an unreadable part at '" + source.substring(at) + "'");
                }
                tokens.add(matcher.group(1));
            }
        }

        /** The predicate of a filter header; a missing or blank filter passes everything. */
        static Predicate<JsonObject> parse(final String source) throws Failure {
            if (source == null || source.trim().isEmpty()) {
                return o -> true;
            }
            final Filter filter = new Filter(source);
            final Predicate<JsonObject> predicate = filter.or();
            if (filter.next < filter.tokens.size()) {
                throw filter.bad("an unexpected '" + filter.tokens.get(filter.next) + "'");
            }
            return predicate;
        }

        /** expr := and ("OR" and)* */
        private Predicate<JsonObject> or() throws Failure {
            Predicate<JsonObject> left = and();
            while (accept("OR")) {
                left = left.or(and());
            }
            return left;
        }

        /** and := term ("AND" term)* */
        private Predicate<JsonObject> and() throws Failure {
            Predicate<JsonObject> left = term();
            while (accept("AND")) {
                left = left.and(term());
            }
            return left;
        }

        /** term := "NOT" term | "(" expr ")" | field op value */
        private Predicate<JsonObject> term() throws Failure {
            if (accept("NOT")) {
                return term().negate();
            }
            if (accept("(")) {
                final Predicate<JsonObject> inner = or();
                if (!accept(")")) {
                    throw bad("a missing ')'");
                }
                return inner;
            }
            final String field = take();
            final String op = take();
            final String token = take();
            final boolean quoted = token.startsWith("'") || token.startsWith("\"");
            final String v = quoted ? token.substring(1, token.length() - 1) : token;
            final boolean isNull = !quoted && "null".equals(v);
            switch (op) {
                case "==":
                    return o -> isNull ? text(o, field) == null : v.equals(text(o, field));
                case "!=":
                    return o -> isNull ? text(o, field) != null : !v.equals(text(o, field));
                case "lt":
                    return ordered(field, v, isNull, c -> c < 0);
                case "gt":
                    return ordered(field, v, isNull, c -> c > 0);
                case "le":
                    return ordered(field, v, isNull, c -> c <= 0);
                case "ge":
                    return ordered(field, v, isNull, c -> c >= 0);
                case "BEGINSWITH":
                    return strings(field, a -> a.startsWith(v));
                case "ENDSWITH":
                    return strings(field, a -> a.endsWith(v));
                case "CONTAINS":
                    return strings(field, a -> a.contains(v));
                case "LIKE":
                    final StringBuilder regex = new StringBuilder();
                    for (final char c : v.toCharArray()) {
                        regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                    }
                    final Pattern like = Pattern.compile(regex.toString(), Pattern.DOTALL);
                    return strings(field, a -> like.matcher(a).matches());
                default:
                    throw bad("an unknown operator '" + op + "'");
            }
        }

        /** A predicate ordering a field against a value, numerically when both are numbers. */
        private static Predicate<JsonObject> ordered(final String field, final String value, final boolean isNull,
                                                     final IntPredicate test) {
            final BigDecimal b = number(value);
            return o -> {
                final String actual = text(o, field);
                final BigDecimal a = actual == null ? null : number(actual);
                return actual != null && !isNull
                    && test.test(a != null && b != null ? a.compareTo(b) : actual.compareTo(value));
            };
        }

        /** A predicate testing a field's text, false when the field is missing. */
        private static Predicate<JsonObject> strings(final String field, final Predicate<String> test) {
            return o -> {
                final String actual = text(o, field);
                return actual != null && test.test(actual);
            };
        }

        /** A text as a number, or null. */
        private static BigDecimal number(final String text) {
            try {
                return new BigDecimal(text.trim());
            } catch (final NumberFormatException e) {
                return null;
            }
        }

        /** Consumes the next token if it is the given bare word or parenthesis. */
        private boolean accept(final String word) {
            if (next < tokens.size() && tokens.get(next).equals(word)) {
                next++;
                return true;
            }
            return false;
        }

        /** The next token, or a failure at the end of the filter. */
        private String take() throws Failure {
            if (next >= tokens.size()) {
                throw bad("an unexpected end");
            }
            return tokens.get(next++);
        }

        /** A 400 failure naming what is wrong in the filter. */
        private Failure bad(final String problem) {
            return new Failure(400, 0, "Bad filter", "X-Nuage-Filter \"" + source + "\" has " + problem);
        }
    }
}
