/* Stand-in for Fabric Loader's internal ModMetadataParser in the LanvoZo stand-in host: reads a
   fabric.mod.json (schema version 1) with Gson. */
package net.fabricmc.loader.impl.metadata;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModEnvironment;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;
import net.fabricmc.loader.impl.util.version.VersionParser;

public final class ModMetadataParser {
    private static final Pattern MOD_ID = Pattern.compile("[a-z][a-z0-9-_]{1,63}");

    private ModMetadataParser() {
    }

    /**
     * Parses the metadata of the jar at modPath (inside the jars of modParentPaths when nested). The
     * overrides and the development flag are accepted as the loader passes them; the host has no
     * overrides, so they change nothing.
     */
    public static LoaderModMetadata parseMetadata(InputStream is, String modPath, List<String> modParentPaths,
            VersionOverrides versionOverrides, DependencyOverrides depOverrides, boolean isDevelopment)
            throws ParseMetadataException {
        String where = modParentPaths.isEmpty() ? modPath : modPath + " in " + String.join(" in ", modParentPaths);
        try {
            JsonElement root = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                throw new ParseMetadataException("fabric.mod.json is not a JSON object");
            }
            return read(root.getAsJsonObject());
        } catch (ParseMetadataException e) {
            throw new ParseMetadataException("Invalid fabric.mod.json of " + where + ": " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new ParseMetadataException("Invalid fabric.mod.json of " + where + ": " + e, e);
        }
    }

    private static ModMetadataImpl read(JsonObject json) throws ParseMetadataException {
        // A missing schemaVersion counts as 0 here, and version 0 is rejected just like any number
        // other than 1. Fabric Loader instead reads files with schema 0, or with no schemaVersion,
        // using its parser for the older format.
        int schema = json.has("schemaVersion") ? json.get("schemaVersion").getAsInt() : 0;
        if (schema != 1) {
            throw new ParseMetadataException("schemaVersion " + schema + " is not supported (only 1)");
        }
        ModMetadataImpl m = new ModMetadataImpl();
        m.id = string(json, "id");
        if (!MOD_ID.matcher(m.id).matches()) {
            throw new ParseMetadataException("mod id \"" + m.id + "\" is invalid (a-z, 0-9, - and _, 2 to 64 characters, starting with a letter)");
        }
        m.version = VersionParser.parseLenient(string(json, "version"));
        m.name = json.has("name") ? string(json, "name") : m.id;
        m.description = json.has("description") ? string(json, "description") : "";
        if (json.has("provides")) {
            List<String> provides = new ArrayList<>();
            for (JsonElement e : array(json, "provides")) {
                provides.add(e.getAsString());
            }
            m.provides = List.copyOf(provides);
        }
        if (json.has("environment")) {
            m.environment = environment(string(json, "environment"));
        }
        if (json.has("entrypoints")) {
            Map<String, List<EntrypointMetadata>> entrypoints = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : object(json, "entrypoints").entrySet()) {
                List<EntrypointMetadata> list = new ArrayList<>();
                if (!e.getValue().isJsonArray()) {
                    throw new ParseMetadataException("entrypoints." + e.getKey() + " must be an array");
                }
                for (JsonElement v : e.getValue().getAsJsonArray()) {
                    if (v.isJsonPrimitive()) {
                        list.add(new ModMetadataImpl.Entrypoint("default", v.getAsString()));
                    } else if (v.isJsonObject()) {
                        JsonObject o = v.getAsJsonObject();
                        String adapter = o.has("adapter") ? string(o, "adapter") : "default";
                        list.add(new ModMetadataImpl.Entrypoint(adapter, string(o, "value")));
                    } else {
                        throw new ParseMetadataException("bad entry in entrypoints." + e.getKey());
                    }
                }
                entrypoints.put(e.getKey(), List.copyOf(list));
            }
            m.entrypoints = entrypoints;
        }
        if (json.has("jars")) {
            List<NestedJarEntry> jars = new ArrayList<>();
            for (JsonElement e : array(json, "jars")) {
                if (!e.isJsonObject()) {
                    throw new ParseMetadataException("jars entries must be objects with a \"file\"");
                }
                jars.add(new ModMetadataImpl.NestedJar(string(e.getAsJsonObject(), "file")));
            }
            m.jars = List.copyOf(jars);
        }
        if (json.has("mixins")) {
            List<ModMetadataImpl.MixinEntry> mixins = new ArrayList<>();
            for (JsonElement e : array(json, "mixins")) {
                if (e.isJsonPrimitive()) {
                    mixins.add(new ModMetadataImpl.MixinEntry(e.getAsString(), ModEnvironment.UNIVERSAL));
                } else if (e.isJsonObject()) {
                    JsonObject o = e.getAsJsonObject();
                    ModEnvironment env = o.has("environment") ? environment(string(o, "environment"))
                            : ModEnvironment.UNIVERSAL;
                    mixins.add(new ModMetadataImpl.MixinEntry(string(o, "config"), env));
                } else {
                    throw new ParseMetadataException("bad entry in mixins");
                }
            }
            m.mixins = List.copyOf(mixins);
        }
        if (json.has("accessWidener")) {
            m.accessWidener = string(json, "accessWidener");
        }
        if (json.has("languageAdapters")) {
            Map<String, String> adapters = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : object(json, "languageAdapters").entrySet()) {
                adapters.put(e.getKey(), e.getValue().getAsString());
            }
            m.languageAdapters = Collections.unmodifiableMap(adapters);
        }
        // Only the fields read above and below are taken from the file. "authors", "contributors",
        // "contact" and "license" are never read here, though Fabric Loader's own parser reads
        // them. Unknown top-level keys are skipped silently, where Fabric Loader records a warning
        // for them.
        List<ModDependency> deps = new ArrayList<>();
        for (ModDependency.Kind kind : ModDependency.Kind.values()) {
            if (!json.has(kind.getKey())) {
                continue;
            }
            for (Map.Entry<String, JsonElement> e : object(json, kind.getKey()).entrySet()) {
                List<VersionPredicate> predicates = new ArrayList<>();
                List<String> texts = new ArrayList<>();
                if (e.getValue().isJsonArray()) {
                    e.getValue().getAsJsonArray().forEach(v -> texts.add(v.getAsString()));
                } else {
                    texts.add(e.getValue().getAsString());
                }
                for (String text : texts) {
                    try {
                        predicates.add(VersionPredicate.parse(text));
                    } catch (VersionParsingException ex) {
                        throw new ParseMetadataException(kind.getKey() + "." + e.getKey() + ": " + ex.getMessage());
                    }
                }
                deps.add(new ModDependencyImpl(kind, e.getKey(), List.copyOf(predicates)));
            }
        }
        m.dependencies = List.copyOf(deps);
        if (json.has("icon")) {
            JsonElement icon = json.get("icon");
            if (icon.isJsonObject()) {
                TreeMap<Integer, String> icons = new TreeMap<>();
                for (Map.Entry<String, JsonElement> e : icon.getAsJsonObject().entrySet()) {
                    try {
                        icons.put(Integer.parseInt(e.getKey()), e.getValue().getAsString());
                    } catch (NumberFormatException ex) {
                        throw new ParseMetadataException("icon size \"" + e.getKey() + "\" is not a number");
                    }
                }
                m.icons = icons;
            } else {
                m.icon = icon.getAsString();
            }
        }
        if (json.has("custom")) {
            Map<String, CustomValue> custom = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : object(json, "custom").entrySet()) {
                custom.put(e.getKey(), CustomValueImpl.of(e.getValue()));
            }
            m.custom = Collections.unmodifiableMap(custom);
        }
        m.freeze();
        return m;
    }

    private static ModEnvironment environment(String value) throws ParseMetadataException {
        return switch (value) {
            case "*" -> ModEnvironment.UNIVERSAL;
            case "client" -> ModEnvironment.CLIENT;
            case "server" -> ModEnvironment.SERVER;
            default -> throw new ParseMetadataException("environment \"" + value + "\" is not *, client or server");
        };
    }

    private static String string(JsonObject o, String key) throws ParseMetadataException {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            throw new ParseMetadataException("\"" + key + "\" must be a string");
        }
        return e.getAsString();
    }

    private static Iterable<JsonElement> array(JsonObject o, String key) throws ParseMetadataException {
        if (!o.get(key).isJsonArray()) {
            throw new ParseMetadataException("\"" + key + "\" must be an array");
        }
        return o.getAsJsonArray(key);
    }

    private static JsonObject object(JsonObject o, String key) throws ParseMetadataException {
        if (!o.get(key).isJsonObject()) {
            throw new ParseMetadataException("\"" + key + "\" must be an object");
        }
        return o.getAsJsonObject(key);
    }
}
