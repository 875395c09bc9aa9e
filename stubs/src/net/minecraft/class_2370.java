/*
 * Stand-in for Minecraft's class_2370 (a mapped registry) in the LanvoZo stand-in host.
 * LanvoZo's MappedRegistryMixin injects at the head of method_10272.
 */
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_2370<T> {
    private final class_2960 id;
    /** The ids registered so far. */
    private final Set<class_2960> entries = new HashSet<>();

    public class_2370(class_2960 id) {
        this.id = id;
    }

    /** Registers {@code key}; a key can be registered once. Nothing reads values back, so none is kept. */
    public class_6880.class_6883<T> method_10272(class_5321<T> key, T value, class_9248 info) {
        synchronized (entries) {
            if (!entries.add(key.method_29177())) {
                throw new IllegalStateException("Adding duplicate key '" + key.method_29177() + "' to registry " + id);
            }
            return new class_6880.class_6883<>();
        }
    }
}
