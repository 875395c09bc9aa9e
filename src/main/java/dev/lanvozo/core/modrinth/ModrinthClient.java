/*
 * Talks to the Modrinth API v2 for the Modrinth screen: search, project details, the installed
 * projects and their updates (found by each jar's sha1), and downloads of a version's file with its
 * required dependencies. Every call runs on a small pool of daemon threads and returns a future;
 * failures carry a readable message that rootMessage digs out. The API's base address is the system
 * property lanvozo.modrinth, so runs and tests can point the client at a local stand-in.
 */
package dev.lanvozo.core.modrinth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;

/// Client of the Modrinth API v2 (https://docs.modrinth.com/api/), limited to what the Modrinth screen needs.
/// Only Fabric versions are asked for, and only those for the running game version.
public final class ModrinthClient {
    /// System property holding the API's base address, e.g. `http://127.0.0.1:8080/v2` for a local stand-in.
    public static final String BASE_PROPERTY = "lanvozo.modrinth";
    private static final String DEFAULT_BASE = "https://api.modrinth.com/v2";

    private static final String LOADER = "fabric";
    /// Loader names that show up among a search hit's categories; they are not categories to show.
    private static final Set<String> LOADER_NAMES = Set.of("fabric", "quilt", "forge", "neoforge");

    private static final AtomicInteger THREADS = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "LanvoZo Modrinth " + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .executor(EXECUTOR)
            .build();
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private static volatile String gameVersion;
    private static volatile String userAgent;

    private ModrinthClient() {}

    // === Types the screen reads ===

    /// Search orders, in the order the sort pill cycles through them; each maps to the API's `index`.
    public enum Sort {
        RELEVANCE("relevance"), DOWNLOADS("downloads"), FOLLOWS("follows"), NEWEST("newest"), UPDATED("updated");

        private final String index;

        Sort(String index) {
            this.index = index;
        }

        public String index() {
            return index;
        }
    }

    /// One search result.
    public record Hit(String projectId, String slug, String title, String author, String description, String iconUrl,
            List<String> categories, long downloads) {}

    /// One page of search results; `total` counts every hit of the search, not just this page.
    public record Page(List<Hit> hits, int total) {}

    /// A newer compatible version of a project whose jar is in the mods folder.
    public record Update(String projectId, String slug, String title, String iconUrl, Path oldJar, String oldVersion,
            String newVersionId, String newVersion, String fileName) {}

    public record Link(String name, String url) {}

    public record Project(String id, String slug, String title, String description, String body, List<String> categories,
            long downloads, long followers, String updated, String license, String clientSide, String serverSide,
            List<Link> links) {}

    /// A dependency of a version; `versionId` is empty when the dependency names only a project.
    public record Dependency(String projectId, String versionId, String type) {}

    /// The version an install would pick, with its primary file and its required dependencies.
    public record VersionInfo(String name, String number, String fileName, long size, List<Dependency> required) {}

    /// A project with the version an install would pick (null when none fits) and the titles of its
    /// required dependencies by project id.
    public record Details(Project project, VersionInfo version, Map<String, String> dependencyTitles) {}

    /// A downloaded file and the project it belongs to.
    public record Download(String projectId, Path file) {}

    /// What a fetch downloaded; `errors` is mutable and collects the dependencies that could not be had.
    public record Fetched(List<Download> files, List<String> errors) {}

    /// A failure with a message meant for the player.
    private static final class ModrinthException extends RuntimeException {
        ModrinthException(String message) {
            super(message);
        }
    }

    // === Calls ===

    /// Names of the mod categories, alphabetical.
    public static CompletableFuture<List<String>> categories() {
        return async(() -> {
            Set<String> names = new TreeSet<>();
            for (JsonElement e : array(get("/tag/category", "the categories"))) {
                JsonObject tag = e.getAsJsonObject();
                if (str(tag, "project_type").equals("mod") && !str(tag, "name").isEmpty()) names.add(str(tag, "name"));
            }
            return List.copyOf(names);
        });
    }

    /// Project id to jar for every jar whose sha1 Modrinth knows.
    public static CompletableFuture<Map<String, Path>> installedProjects(List<Path> jars) {
        List<Path> copy = List.copyOf(jars);
        return async(() -> {
            Map<String, Path> byHash = sha1s(copy);
            Map<String, Path> result = new HashMap<>();
            if (byHash.isEmpty()) return result;
            JsonObject found = object(post("/version_files", hashQuery(byHash.keySet(), false), "the installed files"));
            byHash.forEach((hash, jar) -> {
                JsonElement v = found.get(hash);
                if (v != null && v.isJsonObject()) {
                    String projectId = str(v.getAsJsonObject(), "project_id");
                    if (!projectId.isEmpty()) result.putIfAbsent(projectId, jar);
                }
            });
            return result;
        });
    }

    /// One page of Fabric mods for the running game version; an empty category means all.
    public static CompletableFuture<Page> search(String query, Sort sort, String category, int offset, int limit) {
        return async(() -> {
            JsonArray facets = new JsonArray();
            facets.add(facet("project_type:mod"));
            facets.add(facet("categories:" + LOADER));
            if (!gameVersion().isEmpty()) facets.add(facet("versions:" + gameVersion()));
            if (category != null && !category.isBlank()) facets.add(facet("categories:" + category));
            StringBuilder path = new StringBuilder("/search?");
            if (!query.isEmpty()) path.append("query=").append(enc(query)).append('&');
            path.append("facets=").append(enc(facets.toString()))
                    .append("&index=").append(sort.index())
                    .append("&offset=").append(offset)
                    .append("&limit=").append(limit);
            JsonObject answer = object(get(path.toString(), "the search"));
            List<Hit> hits = new ArrayList<>();
            for (JsonElement e : array(answer.get("hits"))) {
                JsonObject h = e.getAsJsonObject();
                JsonArray cats = h.has("display_categories") && h.get("display_categories").isJsonArray()
                        ? h.getAsJsonArray("display_categories") : array(h.get("categories"));
                List<String> categories = new ArrayList<>();
                for (String c : strings(cats)) if (!LOADER_NAMES.contains(c)) categories.add(c);
                hits.add(new Hit(str(h, "project_id"), str(h, "slug"), str(h, "title"), str(h, "author"),
                        str(h, "description"), str(h, "icon_url"), List.copyOf(categories), num(h, "downloads")));
            }
            return new Page(List.copyOf(hits), (int) num(answer, "total_hits"));
        });
    }

    /// Newer compatible versions for the given jars, by title.
    public static CompletableFuture<List<Update>> updates(List<Path> jars) {
        List<Path> copy = List.copyOf(jars);
        return async(() -> {
            Map<String, Path> byHash = sha1s(copy);
            if (byHash.isEmpty()) return List.of();
            JsonObject current = object(post("/version_files", hashQuery(byHash.keySet(), false), "the installed files"));
            JsonObject latest = object(post("/version_files/update", hashQuery(byHash.keySet(), true), "the updates"));
            Map<String, Version[]> found = new LinkedHashMap<>(); // project id -> {current, newer}
            Map<String, Path> oldJars = new HashMap<>();
            byHash.forEach((hash, jar) -> {
                JsonElement c = current.get(hash);
                JsonElement n = latest.get(hash);
                if (c == null || !c.isJsonObject() || n == null || !n.isJsonObject()) return;
                Version cur = Version.of(c.getAsJsonObject());
                Version next = Version.of(n.getAsJsonObject());
                // The newest fitting version is the one installed, or older than it: nothing to do.
                if (next.id.equals(cur.id) || next.hasFile(hash) || !newer(next.date, cur.date)) return;
                if (found.putIfAbsent(next.projectId, new Version[]{cur, next}) == null) oldJars.put(next.projectId, jar);
            });
            if (found.isEmpty()) return List.of();
            Map<String, JsonObject> projects = projects(found.keySet());
            List<Update> updates = new ArrayList<>();
            found.forEach((projectId, pair) -> {
                JsonObject p = projects.getOrDefault(projectId, new JsonObject());
                FileRef file = pair[1].primary();
                updates.add(new Update(projectId, str(p, "slug"), str(p, "title").isEmpty() ? projectId : str(p, "title"),
                        str(p, "icon_url"), oldJars.get(projectId), pair[0].number, pair[1].id, pair[1].number,
                        file == null ? "" : file.name));
            });
            updates.sort(Comparator.comparing((Update u) -> u.title().toLowerCase(Locale.ROOT)));
            return List.copyOf(updates);
        });
    }

    /// The project, the version an install would pick, and the titles of that version's required dependencies.
    public static CompletableFuture<Details> details(String projectId) {
        return async(() -> {
            Project project = project(object(get("/project/" + enc(projectId), "project " + projectId)));
            Version v = pick(compatibleVersions(project.id().isEmpty() ? projectId : project.id()));
            if (v == null) return new Details(project, null, Map.of());
            List<Dependency> required = required(v);
            Map<String, String> titles = new HashMap<>();
            Set<String> ids = new LinkedHashSet<>();
            for (Dependency d : required) if (!d.projectId().isEmpty()) ids.add(d.projectId());
            try {
                projects(ids).forEach((id, p) -> { if (!str(p, "title").isEmpty()) titles.put(id, str(p, "title")); });
            } catch (RuntimeException ignored) {
                // Titles are a nicety: the screen shows the ids instead.
            }
            FileRef file = v.primary();
            VersionInfo info = new VersionInfo(v.name, v.number, file == null ? "" : file.name,
                    file == null ? 0 : file.size, List.copyOf(required));
            return new Details(project, info, Map.copyOf(titles));
        });
    }

    /// Downloads the newest fitting version of a project into `dir`, then its required dependencies
    /// (and theirs) that are not among `installedIds`.
    public static CompletableFuture<Fetched> fetch(String projectId, Path dir, Set<String> installedIds) {
        return fetch(projectId, null, dir, installedIds);
    }

    /// Like [#fetch(String, Path, Set)], with a given version of the project (null: the newest fitting one).
    /// The project's own file is always downloaded.
    public static CompletableFuture<Fetched> fetch(String projectId, String versionId, Path dir, Set<String> installedIds) {
        Set<String> installed = Set.copyOf(installedIds);
        return async(() -> {
            Version main = versionId == null || versionId.isEmpty()
                    ? pick(compatibleVersions(projectId)) : version(versionId);
            if (main == null) throw new ModrinthException("no version of " + projectId + " for Fabric " + gameVersion());
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            List<Download> files = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            files.add(download(main, main.projectId.isEmpty() ? projectId : main.projectId, dir));
            Set<String> seen = new HashSet<>(installed);
            seen.add(projectId);
            seen.add(main.projectId);
            Deque<Version> queue = new ArrayDeque<>(List.of(main));
            while (!queue.isEmpty()) {
                for (Dependency d : required(queue.poll())) {
                    if (d.projectId().isEmpty() || !seen.add(d.projectId())) continue;
                    try {
                        Version dv = d.versionId().isEmpty() ? pick(compatibleVersions(d.projectId())) : version(d.versionId());
                        if (dv == null) {
                            errors.add(d.projectId() + ": no version for Fabric " + gameVersion());
                            continue;
                        }
                        files.add(download(dv, d.projectId(), dir));
                        queue.add(dv);
                    } catch (RuntimeException e) {
                        errors.add(d.projectId() + ": " + rootMessage(e));
                    }
                }
            }
            return new Fetched(List.copyOf(files), errors);
        });
    }

    /// The body of any address, e.g. an icon.
    public static CompletableFuture<byte[]> bytes(String url) {
        return async(() -> send(request(URI.create(url)).GET().build(), "the file " + url));
    }

    /// The running Minecraft version, as the loader reports it; empty when unknown.
    public static String gameVersion() {
        String v = gameVersion;
        if (v == null) {
            v = modVersion("minecraft");
            gameVersion = v;
        }
        return v;
    }

    /// The message of the innermost cause, never null.
    public static String rootMessage(Throwable failure) {
        Throwable root = failure;
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof ModrinthException) return t.getMessage();
            if (t instanceof ConnectException || t instanceof UnresolvedAddressException || t instanceof UnknownHostException) {
                return "cannot reach Modrinth at " + base();
            }
            if (t instanceof HttpTimeoutException) return "Modrinth did not answer in time";
            root = t;
        }
        String message = root.getMessage();
        return message == null || message.isBlank() ? root.getClass().getSimpleName() : message;
    }

    // === Internals ===

    /// A version as the API describes it, reduced to what is used here.
    private record Version(String id, String projectId, String name, String number, String type, String date,
            List<Dependency> dependencies, List<FileRef> files) {
        static Version of(JsonObject v) {
            List<Dependency> deps = new ArrayList<>();
            for (JsonElement e : array(v.get("dependencies"))) {
                JsonObject d = e.getAsJsonObject();
                deps.add(new Dependency(str(d, "project_id"), str(d, "version_id"), str(d, "dependency_type")));
            }
            List<FileRef> files = new ArrayList<>();
            for (JsonElement e : array(v.get("files"))) {
                JsonObject f = e.getAsJsonObject();
                JsonObject hashes = f.has("hashes") && f.get("hashes").isJsonObject() ? f.getAsJsonObject("hashes") : new JsonObject();
                files.add(new FileRef(str(f, "url"), str(f, "filename"), str(hashes, "sha1").toLowerCase(Locale.ROOT),
                        num(f, "size"), f.has("primary") && f.get("primary").isJsonPrimitive() && f.get("primary").getAsBoolean()));
            }
            return new Version(str(v, "id"), str(v, "project_id"), str(v, "name"), str(v, "version_number"),
                    str(v, "version_type"), str(v, "date_published"), deps, files);
        }

        /// The primary file, else the first one.
        FileRef primary() {
            for (FileRef f : files) if (f.primary) return f;
            return files.isEmpty() ? null : files.get(0);
        }

        boolean hasFile(String sha1) {
            for (FileRef f : files) if (f.sha1.equals(sha1)) return true;
            return false;
        }
    }

    private record FileRef(String url, String name, String sha1, long size, boolean primary) {}

    private static <T> CompletableFuture<T> async(Supplier<T> work) {
        return CompletableFuture.supplyAsync(work, EXECUTOR);
    }

    private static String base() {
        return System.getProperty(BASE_PROPERTY, DEFAULT_BASE);
    }

    /// As the API asks: a name that identifies the application, with its version.
    private static String userAgent() {
        String ua = userAgent;
        if (ua == null) {
            String version = modVersion("lanvozo");
            ua = "LanvoZo/" + (version.isEmpty() ? "dev" : version) + " (Fabric mod manager for Minecraft)";
            userAgent = ua;
        }
        return ua;
    }

    private static String modVersion(String modId) {
        try {
            return FabricLoader.getInstance().getModContainer(modId)
                    .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("");
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }

    private static HttpRequest.Builder request(URI uri) {
        return HttpRequest.newBuilder(uri).timeout(TIMEOUT).header("User-Agent", userAgent());
    }

    private static JsonElement get(String pathAndQuery, String what) {
        return json(send(request(URI.create(base() + pathAndQuery)).header("Accept", "application/json").GET().build(), what));
    }

    private static JsonElement post(String path, JsonObject body, String what) {
        return json(send(request(URI.create(base() + path))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build(), what));
    }

    /// Sends and returns the body of a 2xx answer; anything else becomes a ModrinthException.
    private static byte[] send(HttpRequest request, String what) {
        HttpResponse<byte[]> response;
        try {
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ModrinthException("interrupted");
        }
        int status = response.statusCode();
        if (status >= 200 && status < 300) return response.body();
        if (status == 429) {
            String reset = response.headers().firstValue("X-Ratelimit-Reset").orElse("");
            throw new ModrinthException("Modrinth is busy (too many requests)"
                    + (reset.matches("\\d+") ? ", try again in " + reset + " s" : ", try again in a minute"));
        }
        if (status == 404) throw new ModrinthException("not found on Modrinth: " + what);
        String description = "";
        try {
            JsonElement body = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8));
            if (body.isJsonObject()) description = str(body.getAsJsonObject(), "description");
        } catch (RuntimeException ignored) {
            // No JSON error body: the status alone is reported.
        }
        throw new ModrinthException("Modrinth answered HTTP " + status + " for " + what
                + (description.isEmpty() ? "" : ": " + description));
    }

    private static JsonElement json(byte[] body) {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            throw new ModrinthException("Modrinth sent an unreadable answer");
        }
    }

    private static JsonObject object(JsonElement e) {
        if (e == null || !e.isJsonObject()) throw new ModrinthException("Modrinth sent an unexpected answer");
        return e.getAsJsonObject();
    }

    private static JsonArray array(JsonElement e) {
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonPrimitive()) out.add(e.getAsString());
        return out;
    }

    private static JsonArray facet(String value) {
        JsonArray or = new JsonArray();
        or.add(value);
        return or;
    }

    private static JsonArray jsonArray(Iterable<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static JsonObject hashQuery(Set<String> hashes, boolean withFilters) {
        JsonObject q = new JsonObject();
        q.add("hashes", jsonArray(hashes));
        q.addProperty("algorithm", "sha1");
        if (withFilters) {
            q.add("loaders", jsonArray(List.of(LOADER)));
            q.add("game_versions", jsonArray(gameVersion().isEmpty() ? List.of() : List.of(gameVersion())));
        }
        return q;
    }

    /// sha1 (hex) to jar, in the given order; unreadable files are left out.
    private static Map<String, Path> sha1s(List<Path> jars) {
        Map<String, Path> byHash = new LinkedHashMap<>();
        for (Path jar : jars) {
            try {
                byHash.putIfAbsent(sha1(Files.readAllBytes(jar)), jar);
            } catch (IOException ignored) {
                // A jar that cannot be read is not matched.
            }
        }
        return byHash;
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean newer(String a, String b) {
        try {
            return Instant.parse(a).isAfter(Instant.parse(b));
        } catch (RuntimeException e) {
            return a.compareTo(b) > 0;
        }
    }

    /// Project JSON by id, for the given ids.
    private static Map<String, JsonObject> projects(Set<String> ids) {
        Map<String, JsonObject> out = new HashMap<>();
        if (ids.isEmpty()) return out;
        for (JsonElement e : array(get("/projects?ids=" + enc(jsonArray(ids).toString()), "the projects"))) {
            JsonObject p = e.getAsJsonObject();
            out.put(str(p, "id"), p);
        }
        return out;
    }

    private static Project project(JsonObject p) {
        List<Link> links = new ArrayList<>();
        addLink(links, "Issues", str(p, "issues_url"));
        addLink(links, "Source", str(p, "source_url"));
        addLink(links, "Wiki", str(p, "wiki_url"));
        addLink(links, "Discord", str(p, "discord_url"));
        for (JsonElement e : array(p.get("donation_urls"))) {
            JsonObject d = e.getAsJsonObject();
            addLink(links, str(d, "platform").isEmpty() ? "Donate" : str(d, "platform"), str(d, "url"));
        }
        String license = "";
        JsonElement l = p.get("license");
        if (l != null && l.isJsonObject()) {
            JsonObject lo = l.getAsJsonObject();
            license = str(lo, "id").startsWith("LicenseRef-") && !str(lo, "name").isEmpty() ? str(lo, "name") : str(lo, "id");
        } else if (l != null && l.isJsonPrimitive()) {
            license = l.getAsString();
        }
        return new Project(str(p, "id"), str(p, "slug"), str(p, "title"), str(p, "description"), str(p, "body"),
                List.copyOf(strings(array(p.get("categories")))), num(p, "downloads"), num(p, "followers"),
                str(p, "updated"), license, str(p, "client_side"), str(p, "server_side"), List.copyOf(links));
    }

    private static void addLink(List<Link> links, String name, String url) {
        if (!url.isBlank()) links.add(new Link(name, url));
    }

    /// The project's Fabric versions for the running game version.
    private static List<Version> compatibleVersions(String projectId) {
        StringBuilder path = new StringBuilder("/project/").append(enc(projectId)).append("/version?loaders=")
                .append(enc(jsonArray(List.of(LOADER)).toString()));
        if (!gameVersion().isEmpty()) path.append("&game_versions=").append(enc(jsonArray(List.of(gameVersion())).toString()));
        List<Version> versions = new ArrayList<>();
        for (JsonElement e : array(get(path.toString(), "project " + projectId))) versions.add(Version.of(e.getAsJsonObject()));
        return versions;
    }

    private static Version version(String versionId) {
        return Version.of(object(get("/version/" + enc(versionId), "version " + versionId)));
    }

    /// The newest release, else the newest version of any kind; null for none.
    private static Version pick(List<Version> versions) {
        Version best = null;
        for (Version v : versions) {
            if (v.files.isEmpty()) continue;
            boolean release = v.type.isEmpty() || v.type.equals("release");
            boolean bestRelease = best != null && (best.type.isEmpty() || best.type.equals("release"));
            if (best == null || (release && !bestRelease) || (release == bestRelease && newer(v.date, best.date))) best = v;
        }
        return best;
    }

    /// The required dependencies of a version, each with its project id (looked up when only a version is named).
    private static List<Dependency> required(Version v) {
        List<Dependency> required = new ArrayList<>();
        Set<String> unknownProject = new LinkedHashSet<>();
        for (Dependency d : v.dependencies) {
            if (!d.type().equals("required")) continue;
            if (d.projectId().isEmpty() && !d.versionId().isEmpty()) unknownProject.add(d.versionId());
            required.add(d);
        }
        if (unknownProject.isEmpty()) return required;
        Map<String, String> projectOfVersion = new HashMap<>();
        for (JsonElement e : array(get("/versions?ids=" + enc(jsonArray(unknownProject).toString()), "the dependencies"))) {
            JsonObject o = e.getAsJsonObject();
            projectOfVersion.put(str(o, "id"), str(o, "project_id"));
        }
        List<Dependency> resolved = new ArrayList<>();
        for (Dependency d : required) {
            resolved.add(d.projectId().isEmpty()
                    ? new Dependency(projectOfVersion.getOrDefault(d.versionId(), ""), d.versionId(), d.type()) : d);
        }
        return resolved;
    }

    /// Downloads the version's primary file into dir and checks its sha1.
    private static Download download(Version v, String projectId, Path dir) {
        FileRef file = v.primary();
        if (file == null || file.url.isEmpty()) throw new ModrinthException("version " + v.number + " of " + projectId + " has no file");
        String name = file.name.substring(Math.max(file.name.lastIndexOf('/'), file.name.lastIndexOf('\\')) + 1);
        if (name.isBlank() || name.equals(".") || name.equals("..")) name = projectId + ".jar";
        byte[] body = send(request(URI.create(file.url)).GET().build(), "the file " + name);
        if (!file.sha1.isEmpty() && !sha1(body).equals(file.sha1)) {
            throw new ModrinthException(name + " arrived damaged (sha1 differs)");
        }
        Path target = dir.resolve(name);
        for (int i = 2; Files.exists(target); i++) target = dir.resolve(i + "-" + name);
        try {
            Files.write(target, body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Download(v.projectId.isEmpty() ? projectId : v.projectId, target);
    }
}
