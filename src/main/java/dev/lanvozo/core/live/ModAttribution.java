/*
 * Maps a class to the id of the mod whose files contain it by searching every loaded mod container
 * for its class file, caching the answer per host class. Lambda and hidden class names are first
 * reduced to their host class, and JDK packages short-circuit to null. callerMod walks the current
 * stack and returns the first frame's mod that is not infrastructure; infrastructure answers are
 * cached separately. forgetUnknown lets classes that no mod provided, and all infrastructure
 * answers, be looked up again.
 */
package dev.lanvozo.core.live;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Determines which mod a class belongs to.
 */
public final class ModAttribution {
    private static final String NONE = "";
    /**
     * Host class name to mod id or the NONE marker; being concurrent, it can be shared by stack
     * walks on any thread.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> INFRA_CACHE = new ConcurrentHashMap<>();

    /**
     * Ids always treated as infrastructure: the game, the loader, this mod
     * and widely used libraries.
     */
    private static final Set<String> INFRASTRUCTURE = Set.of(
        "java", "minecraft", "fabricloader", "lanvozo", "mixinextras", "fabric-api");
    /**
     * RETAIN_CLASS_REFERENCE is required for getDeclaringClass in callerMod.
     */
    private static final StackWalker WALKER =
        StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private ModAttribution() {
    }

    /**
     * Mod id by class name, or {@code null} for JDK classes and classes
     * that no mod provides.
     */
    public static String modOf(String className) {
        String host = hostClass(className);
        // JDK classes belong to no mod.
        if (host.startsWith("java.") || host.startsWith("jdk.") || host.startsWith("sun.")) {
            return null;
        }
        // lookup runs once per host class; a miss is cached as NONE and reported to the caller as
        // null.
        String id = CACHE.computeIfAbsent(host, ModAttribution::lookup);
        return id.isEmpty() ? null : id;
    }

    public static String modOf(Class<?> type) {
        return modOf(type.getName());
    }

    /** First mod on the call stack that is not infrastructure, or {@code null}. */
    public static String callerMod() {
        // Frames are streamed from the innermost outward, so the walk stops at the first match.
        return WALKER.walk(frames -> frames
            .map(f -> modOf(f.getDeclaringClass()))
            .filter(id -> id != null && !isInfrastructure(id))
            .findFirst()
            .orElse(null));
    }

    /**
     * Whether {@code modId} is infrastructure: listed in {@link #INFRASTRUCTURE}
     * or a Fabric API module.
     */
    public static boolean isInfrastructure(String modId) {
        // Both positive and negative answers are cached, so loader metadata is read once per id
        // until forgetUnknown.
        return INFRA_CACHE.computeIfAbsent(modId, id -> {
            if (INFRASTRUCTURE.contains(id)) {
                return true;
            }
            // Fabric API modules carry the module-lifecycle custom value.
            Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer(id);
            if (mod.isPresent()
                    && mod.get().getMetadata().containsCustomValue("fabric-api:module-lifecycle")) {
                return true;
            }
            return false;
        });
    }

    /** Drops cached lookups that found no mod, so they are looked up again,
     *  and clears the infrastructure cache. */
    public static void forgetUnknown() {
        CACHE.values().removeIf(value -> NONE.equals(value));
        INFRA_CACHE.clear();
    }

    /**
     * Host class of a class name: cuts off lambda suffixes and the part
     * after '/' of hidden class names.
     */
    static String hostClass(String name) {
        // For example, a.B$$Lambda$3 becomes a.B. A match at index 0 is ignored, so such a name is
        // kept whole.
        int lambdaStart = name.indexOf("$$Lambda");
        if (lambdaStart > 0) {
            name = name.substring(0, lambdaStart);
        }
        int slash = name.indexOf('/');
        // The '/' cut turns a hidden class name such as a.B/123 into a.B.
        if (slash > 0) {
            name = name.substring(0, slash);
        }
        return name;
    }

    private static String lookup(String className) {
        // Converts the binary name to a resource path: a.b.C becomes a/b/C.class, and a nested
        // a.b.C$D becomes a/b/C$D.class.
        String path = className.replace('.', '/') + ".class";
        // The first container that holds the path wins, in the order getAllMods returns them.
        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            if (container.findPath(path).isPresent()) {
                return container.getMetadata().getId();
            }
        }
        return NONE;
    }
}
