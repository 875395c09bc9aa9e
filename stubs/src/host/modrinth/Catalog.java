/* Stand-in for Modrinth's project database in the LanvoZo stand-in host: the projects, versions and
 * files of a folder, read afresh for each request, and turned into the API v2's JSON shapes. */
package host.modrinth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/// Folder layout: `<folder>/<slug>/project.json`, optional `<folder>/<slug>/icon.png`,
/// `<folder>/<slug>/versions.json` (a list, oldest first) and the jars it names, in the same folder.
final class Catalog {
    static final String EPOCH = "2024-01-01T00:00:00Z";

    record FileEntry(String name, Path path, String sha1, long size) {}

    record Ver(String id, String projectId, String number, String type, String date, List<String> gameVersions,
            List<String> loaders, List<FileEntry> files, JsonObject src) {}

    record Proj(String id, String slug, Path dir, JsonObject src, List<Ver> versions, String published, String updated) {
        /// Newest first.
        List<Ver> newestFirst() {
            List<Ver> list = new ArrayList<>(versions);
            list.sort(Comparator.comparing((Ver v) -> Instant.parse(v.date())).reversed());
            return list;
        }

        Set<String> gameVersions() {
            Set<String> all = new LinkedHashSet<>();
            versions.forEach(v -> all.addAll(v.gameVersions()));
            return all;
        }

        Set<String> loaders() {
            Set<String> all = new LinkedHashSet<>();
            versions.forEach(v -> all.addAll(v.loaders()));
            return all;
        }

        String str(String key, String fallback) {
            return text(src, key, fallback);
        }

        /**
         * Counts such as downloads and followers are fixed numbers taken from project.json, or 0
         * when the key is absent, rather than figures that Modrinth tallies.
         */
        long num(String key) {
            JsonElement e = src.get(key);
            return e != null && e.isJsonPrimitive() ? e.getAsLong() : 0;
        }

        List<String> list(String key) {
            return strings(src.get(key));
        }
    }

    final List<Proj> projects = new ArrayList<>();
    private final Map<String, Proj> byIdOrSlug = new HashMap<>();
    private final Map<String, Ver> versionById = new HashMap<>();
    private final Map<String, Ver> versionBySha1 = new HashMap<>();
    private final String address;

    private Catalog(String address) {
        this.address = address;
    }

    /// Reads every `<slug>/project.json` under the folder; `address` is where the server serves its files.
    static Catalog load(Path folder, String address) throws IOException {
        try {
            return read(folder, address);
        } catch (RuntimeException e) {
            throw new IOException("bad project folder: " + e, e);
        }
    }

    private static Catalog read(Path folder, String address) throws IOException {
        Catalog c = new Catalog(address);
        List<Path> dirs = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path p : stream) if (Files.isRegularFile(p.resolve("project.json"))) dirs.add(p);
        }
        dirs.sort(null);
        for (Path dir : dirs) c.add(dir);
        return c;
    }

    private void add(Path dir) throws IOException {
        String slug = dir.getFileName().toString();
        JsonObject src = JsonParser.parseString(Files.readString(dir.resolve("project.json"))).getAsJsonObject();
        JsonElement idE = src.get("id");
        String id = idE != null && idE.isJsonPrimitive() ? idE.getAsString() : derivedId(slug);
        List<Ver> versions = new ArrayList<>();
        Path versionsFile = dir.resolve("versions.json");
        if (Files.isRegularFile(versionsFile)) {
            JsonArray list = JsonParser.parseString(Files.readString(versionsFile)).getAsJsonArray();
            for (int i = 0; i < list.size(); i++) {
                JsonObject v = list.get(i).getAsJsonObject();
                String number = text(v, "version_number", "1.0.0");
                List<FileEntry> files = new ArrayList<>();
                for (String name : strings(v.get("files"))) {
                    Path jar = dir.resolve(name).normalize();
                    if (!jar.getParent().equals(dir.normalize()) || !Files.isRegularFile(jar)) {
                        throw new IOException(slug + "/versions.json names a missing file: " + name);
                    }
                    files.add(new FileEntry(name, jar, sha1(jar), Files.size(jar)));
                }
                // A version without date_published is dated EPOCH plus its list index in days, so
                // the third entry of versions.json falls two days after EPOCH and the dates rise
                // in file order.
                String date = Instant.parse(text(v, "date_published", Instant.parse(EPOCH).plus(i, ChronoUnit.DAYS).toString())).toString();
                versions.add(new Ver(text(v, "id", derivedId(slug + "@" + number)), id, number,
                        text(v, "version_type", "release"), date, strings(v.get("game_versions")),
                        v.has("loaders") ? strings(v.get("loaders")) : List.of("fabric"), files, v));
            }
        }
        String oldest = versions.stream().map(Ver::date).min(Comparator.comparing(Instant::parse)).orElse(EPOCH);
        String newest = versions.stream().map(Ver::date).max(Comparator.comparing(Instant::parse)).orElse(EPOCH);
        Proj p = new Proj(id, slug, dir, src, versions, Instant.parse(text(src, "published", oldest)).toString(),
                Instant.parse(text(src, "updated", newest)).toString());
        projects.add(p);
        byIdOrSlug.put(id, p);
        byIdOrSlug.put(slug, p);
        for (Ver v : versions) {
            versionById.put(v.id(), v);
            for (FileEntry f : v.files()) versionBySha1.put(f.sha1(), v);
        }
    }

    Proj project(String idOrSlug) {
        return byIdOrSlug.get(idOrSlug);
    }

    Ver version(String id) {
        return versionById.get(id);
    }

    /// The version holding a file with this sha1.
    Ver versionBySha1(String hash) {
        return versionBySha1.get(hash.toLowerCase(Locale.ROOT));
    }

    /// The file of a project folder that the server may hand out: a listed version file or icon.png.
    Path servedFile(String slug, String name) {
        Proj p = byIdOrSlug.get(slug);
        if (p == null || !p.slug().equals(slug)) return null;
        if (name.equals("icon.png") && Files.isRegularFile(p.dir().resolve("icon.png"))) return p.dir().resolve("icon.png");
        for (Ver v : p.versions()) for (FileEntry f : v.files()) if (f.name().equals(name)) return f.path();
        return null;
    }

    Set<String> categoriesOf(Proj p) {
        Set<String> all = new LinkedHashSet<>(p.list("categories"));
        all.addAll(p.loaders());
        return all;
    }

    /// The category tags: every category some project uses, by name.
    JsonArray categoryTags() {
        Map<String, String> typeOf = new HashMap<>();
        Set<String> names = new TreeSet<>();
        for (Proj p : projects) {
            for (String c : p.list("categories")) {
                names.add(c);
                typeOf.putIfAbsent(c, p.str("project_type", "mod"));
            }
        }
        // Each tag has only name and project_type, whereas Modrinth's category tags also carry
        // icon and header fields.
        JsonArray out = new JsonArray();
        for (String name : names) {
            JsonObject tag = new JsonObject();
            tag.addProperty("name", name);
            tag.addProperty("project_type", typeOf.get(name));
            out.add(tag);
        }
        return out;
    }

    // === JSON shapes of the API, with the fields ModrinthClient reads ===

    JsonObject projectJson(Proj p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id());
        o.addProperty("slug", p.slug());
        o.addProperty("title", p.str("title", p.slug()));
        o.addProperty("description", p.str("description", ""));
        o.addProperty("body", p.str("body", ""));
        o.addProperty("updated", p.updated());
        o.add("license", license(p));
        o.addProperty("client_side", p.str("client_side", "required"));
        o.addProperty("server_side", p.str("server_side", "optional"));
        o.addProperty("downloads", p.num("downloads"));
        o.addProperty("followers", p.num("followers"));
        o.add("categories", array(p.list("categories")));
        o.add("icon_url", iconUrl(p));
        for (String key : List.of("issues_url", "source_url", "wiki_url", "discord_url")) {
            String url = p.str(key, "");
            if (url.isEmpty()) o.add(key, JsonNull.INSTANCE); else o.addProperty(key, url);
        }
        o.add("donation_urls", p.src().has("donation_urls") ? p.src().get("donation_urls") : new JsonArray());
        return o;
    }

    JsonObject hitJson(Proj p) {
        JsonObject o = new JsonObject();
        o.addProperty("project_id", p.id());
        o.addProperty("slug", p.slug());
        o.addProperty("author", p.str("author", "unknown"));
        o.addProperty("title", p.str("title", p.slug()));
        o.addProperty("description", p.str("description", ""));
        o.add("display_categories", array(categoriesOf(p)));
        o.addProperty("downloads", p.num("downloads"));
        o.add("icon_url", iconUrl(p));
        return o;
    }

    JsonObject versionJson(Ver v) {
        Proj p = byIdOrSlug.get(v.projectId());
        JsonObject o = new JsonObject();
        o.addProperty("id", v.id());
        o.addProperty("project_id", v.projectId());
        o.addProperty("name", text(v.src(), "name", v.number()));
        o.addProperty("version_number", v.number());
        o.addProperty("date_published", v.date());
        o.addProperty("version_type", v.type());
        JsonArray files = new JsonArray();
        for (int i = 0; i < v.files().size(); i++) {
            FileEntry f = v.files().get(i);
            JsonObject file = new JsonObject();
            JsonObject hashes = new JsonObject();
            // Only a sha1 hash is given, whereas Modrinth's file objects also carry sha512.
            hashes.addProperty("sha1", f.sha1());
            file.add("hashes", hashes);
            file.addProperty("url", address + "/data/" + p.slug() + "/" + f.name());
            file.addProperty("filename", f.name());
            file.addProperty("primary", i == 0);
            file.addProperty("size", f.size());
            files.add(file);
        }
        o.add("files", files);
        JsonArray deps = new JsonArray();
        for (JsonElement e : v.src().has("dependencies") ? v.src().getAsJsonArray("dependencies") : new JsonArray()) {
            deps.add(dependencyJson(e.getAsJsonObject()));
        }
        o.add("dependencies", deps);
        return o;
    }

    /// A dependency as written in versions.json, with project slugs turned into ids and a version
    /// named by its number turned into its id.
    private JsonObject dependencyJson(JsonObject d) {
        String project = text(d, "project_id", "");
        String version = text(d, "version_id", "");
        Proj dp = project.isEmpty() ? null : byIdOrSlug.get(project);
        Ver dv = version.isEmpty() ? null : versionById.get(version);
        if (dv == null && dp != null && !version.isEmpty()) {
            for (Ver v : dp.versions()) if (v.number().equals(version)) dv = v;
        }
        if (dp == null && dv != null) dp = byIdOrSlug.get(dv.projectId());
        JsonObject o = new JsonObject();
        if (dv != null) o.addProperty("version_id", dv.id());
        else if (!version.isEmpty()) o.addProperty("version_id", version);
        else o.add("version_id", JsonNull.INSTANCE);
        if (dp != null) o.addProperty("project_id", dp.id());
        else if (!project.isEmpty()) o.addProperty("project_id", project);
        else o.add("project_id", JsonNull.INSTANCE);
        o.addProperty("dependency_type", text(d, "dependency_type", "required"));
        return o;
    }

    private JsonObject license(Proj p) {
        JsonElement e = p.src().get("license");
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        JsonObject o = new JsonObject();
        o.addProperty("id", e != null && e.isJsonPrimitive() ? e.getAsString() : "LicenseRef-Unknown");
        o.addProperty("name", "");
        return o;
    }

    private JsonElement iconUrl(Proj p) {
        if (!Files.isRegularFile(p.dir().resolve("icon.png"))) return JsonNull.INSTANCE;
        return new com.google.gson.JsonPrimitive(address + "/data/" + p.slug() + "/icon.png");
    }

    // === Helpers ===

    static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }

    static JsonArray array(Iterable<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    private static String text(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    /// An 8-character base62 id derived from a name, in the style of Modrinth's ids.
    static String derivedId(String name) {
        // These ids come from a SHA-1 of the name, so the same slug or slug@number always gets the
        // same id across restarts, whereas Modrinth assigns its ids instead of deriving them from
        // names.
        String digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        try {
            BigInteger n = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8)));
            StringBuilder id = new StringBuilder();
            BigInteger radix = BigInteger.valueOf(62);
            for (int i = 0; i < 8; i++) {
                BigInteger[] qr = n.divideAndRemainder(radix);
                id.append(digits.charAt(qr[1].intValue()));
                n = qr[0];
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
