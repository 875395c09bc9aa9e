/* Stand-in for Minecraft's class_5321 (a registry key: registry id plus entry id) in the LanvoZo stand-in host. */
package net.minecraft;

public final class class_5321<T> {
    private final class_2960 registry;
    private final class_2960 value;

    private class_5321(class_2960 registry, class_2960 value) {
        this.registry = registry;
        this.value = value;
    }

    /** Stand-in factory: the key of entry {@code value} in the registry {@code registry}. */
    public static <T> class_5321<T> of(class_2960 registry, class_2960 value) {
        return new class_5321<>(registry, value);
    }

    /** The entry's id. */
    public class_2960 method_29177() {
        return value;
    }

    /** The registry's id. */
    public class_2960 method_41185() {
        return registry;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + value + "]";
    }
}
