/*
 * Stand-in for Minecraft's class_2370 (a mapped registry) in the LanvoZo stand-in host.
 * LanvoZo's MappedRegistryMixin injects at the head of method_10272.
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2370<T> {
    private final class_2960 id;
    private final Map<class_2960, class_6880.class_6883<T>> entries = new LinkedHashMap<>();

    public class_2370(class_2960 id) {
        this.id = id;
    }

    /** Registers {@code value} under {@code key}; a key can be registered once. */
    public class_6880.class_6883<T> method_10272(class_5321<T> key, T value, class_9248 info) {
        synchronized (entries) {
            if (entries.containsKey(key.method_29177())) {
                throw new IllegalStateException("Adding duplicate key '" + key.method_29177() + "' to registry " + id);
            }
            class_6880.class_6883<T> entry = new class_6880.class_6883<>(key, value);
            entries.put(key.method_29177(), entry);
            return entry;
        }
    }
}
