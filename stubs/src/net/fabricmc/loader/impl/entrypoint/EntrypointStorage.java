/* Stand-in for Fabric Loader's internal EntrypointStorage in the LanvoZo stand-in host. entryMap (key to
   the live list of entries) is what every getEntrypointContainers call reads, so entries that
   core/live/ModAdder adds, holds back or puts back by reflection are seen by every caller. An entry
   creates its object through its language adapter on first use and keeps it. */
package net.fabricmc.loader.impl.entrypoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.ModContainerImpl;
import net.fabricmc.loader.impl.metadata.EntrypointMetadata;

public final class EntrypointStorage {
    private final Map<String, List<Entry>> entryMap = new HashMap<>();

    public void add(ModContainerImpl mod, String key, EntrypointMetadata metadata,
            Map<String, LanguageAdapter> adapterMap) throws Exception {
        LanguageAdapter adapter = adapterMap.get(metadata.getAdapter());
        if (adapter == null) {
            throw new Exception("Could not find adapter '" + metadata.getAdapter() + "' (mod "
                    + mod.getMetadata().getId() + ")");
        }
        synchronized (this) {
            entryMap.computeIfAbsent(key, k -> new ArrayList<>()).add(new Entry(mod, adapter, metadata.getValue()));
        }
    }

    /** The containers of every entry of the key at this moment, in order; objects are made lazily. */
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<Entry> entries;
        synchronized (this) {
            List<Entry> list = entryMap.get(key);
            entries = list == null ? List.of() : List.copyOf(list);
        }
        List<EntrypointContainer<T>> result = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            result.add(new Container<>(entry, key, type));
        }
        return result;
    }

    /** One entrypoint of one mod. */
    static final class Entry {
        private final ModContainerImpl mod;
        private final LanguageAdapter adapter;
        private final String value;
        private final Map<Class<?>, Object> instances = new IdentityHashMap<>();

        Entry(ModContainerImpl mod, LanguageAdapter adapter, String value) {
            this.mod = mod;
            this.adapter = adapter;
            this.value = value;
        }

        ModContainerImpl getModContainer() {
            return mod;
        }

        String getDefinition() {
            return value;
        }

        /** The entry's object as the given type, made through the adapter once per type. */
        synchronized <T> T getOrCreate(Class<T> type) throws Exception {
            Object instance = instances.get(type);
            if (instance == null) {
                // An object made for another type is reused when it fits, as one entry is one object.
                for (Object existing : instances.values()) {
                    if (type.isInstance(existing)) {
                        instance = existing;
                        break;
                    }
                }
                if (instance == null) {
                    instance = adapter.create(mod, value, type);
                }
                instances.put(type, instance);
            }
            return type.cast(instance);
        }

        @Override
        public String toString() {
            return mod.getMetadata().getId() + ":" + value;
        }
    }

    private record Container<T>(Entry entry, String key, Class<T> type) implements EntrypointContainer<T> {
        @Override
        public T getEntrypoint() {
            try {
                return entry.getOrCreate(type);
            } catch (Exception e) {
                throw new EntrypointException(key, entry.getModContainer().getMetadata().getId(), e);
            }
        }

        @Override
        public ModContainerImpl getProvider() {
            return entry.getModContainer();
        }

        @Override
        public String getDefinition() {
            return entry.getDefinition();
        }
    }
}
