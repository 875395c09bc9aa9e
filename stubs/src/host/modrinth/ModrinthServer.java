/* Stand-in for the Modrinth API v2 (api.modrinth.com/v2) and its file CDN in the LanvoZo stand-in
 * host: a local HTTP server on a loopback port that answers the calls ModrinthClient makes, each
 * computed from a folder of projects and their jars (see Catalog for the layout). */
package host.modrinth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/// `java -cp "stubs/target/lanvozo-stubs-1.0.0.jar:stubs/target/lib/*" host.modrinth.ModrinthServer <folder> [port] [requestsPerMinute]`
/// prints the API base address; start the game with `-Dlanvozo.modrinth=<that address>`.
public final class ModrinthServer implements AutoCloseable {
    /// Requests per minute before the API answers 429, as the real API does.
    public static final int DEFAULT_RATE_LIMIT = 300;

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Path folder;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String address;
    private final int rateLimit;
    private long windowStart;
    private int windowCount;

    private ModrinthServer(Path folder, int port, int rateLimit) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.rateLimit = rateLimit;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "Modrinth stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /// Serves the folder on a loopback port (0 picks a free one), with the real API's rate limit.
    public static ModrinthServer start(Path folder, int port) throws IOException {
        return start(folder, port, DEFAULT_RATE_LIMIT);
    }

    /// Serves the folder, answering 429 past `requestsPerMinute` API calls in a minute.
    public static ModrinthServer start(Path folder, int port, int requestsPerMinute) throws IOException {
        if (!Files.isDirectory(folder)) throw new IOException("not a folder: " + folder);
        return new ModrinthServer(folder, port, requestsPerMinute);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 3) {
            System.err.println("usage: host.modrinth.ModrinthServer <folder> [port] [requestsPerMinute]");
            System.exit(2);
        }
        ModrinthServer s = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_RATE_LIMIT);
        System.out.println("Modrinth stand-in serving " + s.folder + " at " + s.apiBase());
        System.out.flush();
        // The server's threads are daemons: the main thread stays until the process is ended.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            s.close();
        }
    }

    /// `http://127.0.0.1:<port>`
    public String address() {
        return address;
    }

    /// The value for the `lanvozo.modrinth` property: `http://127.0.0.1:<port>/v2`.
    public String apiBase() {
        return address + "/v2";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // === Requests ===

    private record Answer(int status, byte[] body, String type) {
        static Answer json(JsonElement e) {
            return new Answer(200, GSON.toJson(e).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Answer error(int status, String error, String description) {
            JsonObject o = new JsonObject();
            o.addProperty("error", error);
            o.addProperty("description", description);
            return new Answer(status, GSON.toJson(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    /// A request the API refuses as malformed (400).
    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/v2/") || path.equals("/v2")) {
                long[] limit = rateLimit();
                ex.getResponseHeaders().set("X-Ratelimit-Limit", Integer.toString(rateLimit));
                ex.getResponseHeaders().set("X-Ratelimit-Remaining", Long.toString(limit[1]));
                ex.getResponseHeaders().set("X-Ratelimit-Reset", Long.toString(limit[2]));
                answer = limit[0] == 0
                        ? Answer.error(429, "ratelimit_error", "You are being rate-limited. Please wait " + limit[2]
                                + " seconds. 0/" + rateLimit + " remaining.")
                        : api(ex, segments(path.substring(3)), query(ex.getRequestURI().getRawQuery()));
            } else if (path.startsWith("/data/")) {
                answer = data(ex, segments(path.substring(5)));
            } else {
                answer = Answer.error(404, "not_found", "the requested route does not exist");
            }
        } catch (BadRequest e) {
            answer = Answer.error(400, "invalid_input", e.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | ClassCastException e) {
            answer = Answer.error(400, "invalid_input", "malformed JSON: " + e.getMessage());
        } catch (RuntimeException | IOException e) {
            answer = Answer.error(500, "internal_error", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", answer.type());
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(answer.status(), head ? -1 : answer.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(answer.body());
        }
    }

    /// {allowed (1/0), remaining, seconds until the window resets}; a limit of 0 or less means none.
    private synchronized long[] rateLimit() {
        // A single window counts every caller together here, whereas the real API limits each
        // client address separately.
        long now = System.currentTimeMillis();
        if (now - windowStart >= 60_000) {
            windowStart = now;
            windowCount = 0;
        }
        long reset = Math.max(1, (windowStart + 60_000 - now + 999) / 1000);
        if (rateLimit <= 0) return new long[]{1, 0, reset};
        if (windowCount >= rateLimit) return new long[]{0, 0, reset};
        windowCount++;
        return new long[]{1, rateLimit - windowCount, reset};
    }

    private Answer api(HttpExchange ex, List<String> seg, Map<String, String> q) throws IOException {
        String method = ex.getRequestMethod();
        String route = String.join("/", seg);
        Catalog c = Catalog.load(folder, address);
        if (method.equals("GET") || method.equals("HEAD")) {
            if (route.equals("search")) return Answer.json(search(c, q));
            if (route.equals("tag/category")) return Answer.json(c.categoryTags());
            if (route.equals("projects")) {
                JsonArray out = new JsonArray();
                for (String id : ids(q)) {
                    Catalog.Proj p = c.project(id);
                    if (p != null) out.add(c.projectJson(p));
                }
                return Answer.json(out);
            }
            if (route.equals("versions")) {
                JsonArray out = new JsonArray();
                for (String id : ids(q)) {
                    Catalog.Ver v = c.version(id);
                    if (v != null) out.add(c.versionJson(v));
                }
                return Answer.json(out);
            }
            if (seg.size() == 2 && seg.get(0).equals("project")) {
                Catalog.Proj p = c.project(seg.get(1));
                return p == null ? notFound() : Answer.json(c.projectJson(p));
            }
            if (seg.size() == 3 && seg.get(0).equals("project") && seg.get(2).equals("version")) {
                Catalog.Proj p = c.project(seg.get(1));
                if (p == null) return notFound();
                // Only loaders and game_versions narrow the list here. Other filters the real
                // endpoint takes, such as featured, are silently ignored, so every version that
                // fits is returned.
                List<String> loaders = jsonList(q.get("loaders"), "loaders");
                List<String> games = jsonList(q.get("game_versions"), "game_versions");
                JsonArray out = new JsonArray();
                for (Catalog.Ver v : p.newestFirst()) {
                    if (fits(v, loaders, games)) out.add(c.versionJson(v));
                }
                return Answer.json(out);
            }
            if (seg.size() == 2 && seg.get(0).equals("version")) {
                Catalog.Ver v = c.version(seg.get(1));
                return v == null ? notFound() : Answer.json(c.versionJson(v));
            }
        }
        if (method.equals("POST") && (route.equals("version_files") || route.equals("version_files/update"))) {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            List<String> hashes = Catalog.strings(body.get("hashes"));
            if (!body.has("hashes")) throw new BadRequest("hashes is required");
            // Only the sha1 files are kept, the algorithm ModrinthClient asks for.
            if (!body.has("algorithm") || !body.get("algorithm").getAsString().equals("sha1")) {
                // The real API also accepts sha512 as the algorithm, but this stub answers 400 for
                // anything other than sha1.
                throw new BadRequest("algorithm must be sha1");
            }
            boolean update = route.endsWith("update");
            List<String> loaders = Catalog.strings(body.get("loaders"));
            List<String> games = Catalog.strings(body.get("game_versions"));
            JsonObject out = new JsonObject();
            for (String hash : hashes) {
                Catalog.Ver v = c.versionBySha1(hash);
                if (v == null) continue;
                if (update) {
                    v = c.project(v.projectId()).newestFirst().stream().filter(x -> fits(x, loaders, games)).findFirst().orElse(null);
                    if (v == null) continue;
                }
                out.add(hash, c.versionJson(v));
            }
            return Answer.json(out);
        }
        if (Set.of("search", "tag/category", "projects", "versions", "version_files", "version_files/update").contains(route)
                || (!seg.isEmpty() && Set.of("project", "version").contains(seg.get(0)))) {
            return Answer.error(405, "method_not_allowed", method + " is not allowed here");
        }
        return Answer.error(404, "not_found", "the requested route does not exist");
    }

    private static Answer notFound() {
        return Answer.error(404, "not_found", "the requested item(s) were not found or no authorization to access them");
    }

    /// Empty filter lists let everything through; otherwise a version needs one value of each list.
    private static boolean fits(Catalog.Ver v, List<String> loaders, List<String> games) {
        return (loaders.isEmpty() || loaders.stream().anyMatch(v.loaders()::contains))
                && (games.isEmpty() || games.stream().anyMatch(v.gameVersions()::contains));
    }

    private Answer data(HttpExchange ex, List<String> seg) throws IOException {
        if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) {
            return Answer.error(405, "method_not_allowed", "only GET");
        }
        Path file = seg.size() == 2 ? Catalog.load(folder, address).servedFile(seg.get(0), seg.get(1)) : null;
        if (file == null) return Answer.error(404, "not_found", "no such file");
        String type = file.getFileName().toString().endsWith(".png") ? "image/png" : "application/java-archive";
        return new Answer(200, Files.readAllBytes(file), type);
    }

    // === Search ===

    private JsonObject search(Catalog c, Map<String, String> q) {
        String query = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        String index = q.getOrDefault("index", "relevance");
        int offset = integer(q.get("offset"), 0, "offset");
        int limit = Math.min(100, integer(q.get("limit"), 10, "limit"));
        if (offset < 0 || limit < 0) throw new BadRequest("offset and limit must not be negative");
        List<List<String>> facets = new ArrayList<>();
        if (q.containsKey("facets")) {
            JsonElement parsed = JsonParser.parseString(q.get("facets"));
            if (!parsed.isJsonArray()) throw new BadRequest("facets must be an array of arrays");
            for (JsonElement or : parsed.getAsJsonArray()) {
                if (!or.isJsonArray()) throw new BadRequest("facets must be an array of arrays");
                facets.add(Catalog.strings(or));
            }
        }
        String[] words = query.isEmpty() ? new String[0] : query.split("\\s+");
        Map<Catalog.Proj, Integer> score = new HashMap<>();
        for (Catalog.Proj p : c.projects) {
            if (!matches(c, p, facets)) continue;
            Integer s = relevance(p, query, words);
            if (s != null) score.put(p, s);
        }
        Comparator<Catalog.Proj> order = switch (index) {
            case "relevance" -> Comparator.comparing((Catalog.Proj p) -> -score.get(p)).thenComparing(p -> -p.num("downloads"));
            case "downloads" -> Comparator.comparing((Catalog.Proj p) -> -p.num("downloads"));
            case "follows" -> Comparator.comparing((Catalog.Proj p) -> -p.num("followers"));
            case "newest" -> Comparator.comparing((Catalog.Proj p) -> Instant.parse(p.published())).reversed();
            case "updated" -> Comparator.comparing((Catalog.Proj p) -> Instant.parse(p.updated())).reversed();
            default -> throw new BadRequest("invalid index " + index);
        };
        List<Catalog.Proj> found = new ArrayList<>(score.keySet());
        found.sort(order.thenComparing(Catalog.Proj::slug));
        JsonArray hits = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) hits.add(c.hitJson(found.get(i)));
        // The real search response also carries offset and limit beside hits and total_hits, but
        // this stub sends only those two.
        JsonObject out = new JsonObject();
        out.add("hits", hits);
        out.addProperty("total_hits", found.size());
        return out;
    }

    /// Every group of facets must have one that holds (the groups are ANDed, each group's facets ORed).
    private static boolean matches(Catalog c, Catalog.Proj p, List<List<String>> facets) {
        for (List<String> group : facets) {
            boolean any = false;
            for (String facet : group) any |= facet(c, p, facet);
            if (!any) return false;
        }
        return true;
    }

    /// One facet, `key:value`, with the keys ModrinthClient sends.
    private static boolean facet(Catalog c, Catalog.Proj p, String facet) {
        int colon = facet.indexOf(':');
        // Only the key:value form is read here. Facets written with the real API's other
        // operators, such as != or >=, contain no colon and get a 400 in this stub.
        if (colon < 0) throw new BadRequest("invalid facet " + facet);
        String key = facet.substring(0, colon).trim();
        String value = facet.substring(colon + 1).trim();
        Set<String> values = switch (key) {
            case "project_type" -> Set.of(p.str("project_type", "mod"));
            case "categories" -> c.categoriesOf(p);
            case "versions" -> p.gameVersions();
            // The real API accepts more facet keys, such as license, client_side and server_side,
            // but this stub answers 400 for any key but these three.
            default -> throw new BadRequest("invalid facet key " + key);
        };
        return values.contains(value);
    }

    /// Null when the project does not match every word; otherwise a score, higher for matches in the title.
    private static Integer relevance(Catalog.Proj p, String query, String[] words) {
        String title = p.str("title", p.slug()).toLowerCase(Locale.ROOT);
        String slug = p.slug().toLowerCase(Locale.ROOT);
        String author = p.str("author", "unknown").toLowerCase(Locale.ROOT);
        String description = p.str("description", "").toLowerCase(Locale.ROOT);
        int score = title.equals(query) || slug.equals(query) ? 100 : 0;
        for (String w : words) {
            int s = (title.startsWith(w) ? 20 : 0) + (title.contains(w) ? 10 : 0) + (slug.contains(w) ? 8 : 0)
                    + (author.contains(w) ? 4 : 0) + (description.contains(w) ? 2 : 0);
            if (s == 0) return null;
            score += s;
        }
        return score;
    }

    // === Parsing ===

    private static List<String> segments(String rawPath) {
        List<String> out = new ArrayList<>();
        for (String s : rawPath.split("/")) if (!s.isEmpty()) out.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.put(k, v);
        }
        return out;
    }

    private static List<String> ids(Map<String, String> q) {
        if (!q.containsKey("ids")) throw new BadRequest("ids is required");
        return jsonList(q.get("ids"), "ids");
    }

    private static List<String> jsonList(String json, String name) {
        if (json == null) return List.of();
        JsonElement e = JsonParser.parseString(json);
        if (!e.isJsonArray()) throw new BadRequest(name + " must be a JSON array");
        return Catalog.strings(e);
    }

    private static int integer(String s, int fallback, String name) {
        if (s == null || s.isEmpty()) return fallback;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new BadRequest(name + " must be a number");
        }
    }
}
