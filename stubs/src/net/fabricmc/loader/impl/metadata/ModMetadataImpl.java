/* Stand-in for Fabric Loader's parsed mod metadata in the LanvoZo stand-in host: what ModMetadataParser
   reads from a fabric.mod.json, and the metadata of the built-in mods. */
package net.fabricmc.loader.impl.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModEnvironment;

public final class ModMetadataImpl implements LoaderModMetadata {
    /** A "mixins" entry: the config and the environment it applies in. */
    record MixinEntry(String config, ModEnvironment environment) {
    }

    record Entrypoint(String adapter, String value) implements EntrypointMetadata {
        @Override
        public String getAdapter() {
            return adapter;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    record NestedJar(String file) implements NestedJarEntry {
        @Override
        public String getFile() {
            return file;
        }
    }

    String type = "fabric";
    String id;
    Version version;
    List<String> provides = List.of();
    ModEnvironment environment = ModEnvironment.UNIVERSAL;
    List<ModDependency> dependencies = List.of();
    String name;
    String description = "";
    String icon;
    SortedMap<Integer, String> icons;
    Map<String, CustomValue> custom = Map.of();
    Map<String, List<EntrypointMetadata>> entrypoints = Map.of();
    List<NestedJarEntry> jars = List.of();
    List<MixinEntry> mixins = List.of();
    String accessWidener;
    Map<String, String> languageAdapters = Map.of();

    ModMetadataImpl() {
    }

    /** Metadata of a built-in mod (java, minecraft, fabricloader, fabric-api, modmenu). */
    public static ModMetadataImpl builtin(String id, String name, Version version, String description) {
        ModMetadataImpl m = new ModMetadataImpl();
        m.type = "builtin";
        m.id = id;
        m.name = name;
        m.version = version;
        m.description = description;
        return m;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Collection<String> getProvides() {
        return provides;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public Collection<ModDependency> getDependencies() {
        return dependencies;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Optional<String> getIconPath(int size) {
        if (icon != null) {
            return Optional.of(icon);
        }
        if (icons == null || icons.isEmpty()) {
            return Optional.empty();
        }
        // The smallest icon at least as large as asked for, else the largest there is.
        SortedMap<Integer, String> larger = icons.tailMap(size);
        return Optional.of(larger.isEmpty() ? icons.get(icons.lastKey()) : larger.get(larger.firstKey()));
    }

    @Override
    public boolean containsCustomValue(String key) {
        return custom.containsKey(key);
    }

    @Override
    public CustomValue getCustomValue(String key) {
        return custom.get(key);
    }

    @Override
    public boolean loadsInEnvironment(EnvType type) {
        return environment.matches(type);
    }

    @Override
    public Collection<String> getMixinConfigs(EnvType type) {
        List<String> configs = new ArrayList<>();
        for (MixinEntry e : mixins) {
            if (e.environment().matches(type)) {
                configs.add(e.config());
            }
        }
        return configs;
    }

    @Override
    public String getClassTweaker() {
        return accessWidener;
    }

    @Override
    public Collection<NestedJarEntry> getJars() {
        return jars;
    }

    @Override
    public Collection<String> getEntrypointKeys() {
        return entrypoints.keySet();
    }

    @Override
    public List<EntrypointMetadata> getEntrypoints(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }

    @Override
    public Map<String, String> getLanguageAdapterDefinitions() {
        return languageAdapters;
    }

    void freeze() {
        entrypoints = Collections.unmodifiableMap(new LinkedHashMap<>(entrypoints));
    }

    @Override
    public String toString() {
        return id + " " + version.getFriendlyString();
    }
}
