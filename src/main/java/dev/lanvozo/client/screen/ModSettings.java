/*
 * Answers whether a mod has a settings screen and builds that screen, reaching Mod Menu only
 * through reflection. has caches each answer per mod id until reset is called. lookUp and open
 * both try Mod Menu's static hasConfigScreen or getConfigScreen first; find resolves these methods
 * once. Both then fall back to the ConfigScreenFactory from the mod's own modmenu entrypoint.
 * Nothing here throws to the caller: every failure ends in false or an empty Optional.
 */
package dev.lanvozo.client.screen;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a mod's own settings screen through Mod Menu without depending on it. Every call
 * goes through reflection, and every Mod Menu failure is swallowed or logged.
 */
@Environment(EnvType.CLIENT)
public final class ModSettings {

    private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

    private static final String MOD_MENU = "com.terraformersmc.modmenu.ModMenu";

    /** Cached results, keyed by mod id. */
    private static final Map<String, Boolean> HAS = new ConcurrentHashMap<>();

    /**
     * Both stay null when find cannot resolve them; if only the second lookup fails, hasMethod is
     * set while getMethod stays null.
     */
    private static volatile Method hasMethod;
    private static volatile Method getMethod;
    private static volatile boolean looked;

    private ModSettings() {}

    /** Whether the mod has a settings screen. */
    public static boolean has(String modId) {
        // lookUp runs once per mod id until reset clears the map; a false answer is cached too, so
        // any later change is seen only after reset.
        return HAS.computeIfAbsent(modId, ModSettings::lookUp);
    }

    /** Forgets the cached answers. */
    public static void reset() {
        HAS.clear();
    }

    private static boolean lookUp(String modId) {
        // Mod Menu's own answer first, then the mod's modmenu entrypoint.
        if (!FabricLoader.getInstance().isModLoaded("modmenu")) {
            // When the modmenu mod is not loaded, the answer is false and no reflection is
            // attempted.
            return false;
        }
        find();
        try {
            // Invoking with a null target calls the static method; a null or non-boolean result
            // throws during the cast, is caught, and the entrypoint is tried next.
            if (hasMethod != null && (boolean) hasMethod.invoke(null, modId)) {
                return true;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // fall through to the mod's own entrypoint.
        }
        return factory(modId).isPresent();
    }

    /**
     * The mod's settings screen, opened over {@code parent}. Empty when it has none or
     * building it fails.
     */
    public static Optional<class_437> open(String modId, class_437 parent) {
        // Unlike lookUp, open does not check whether modmenu is loaded; when it is absent, both
        // methods are null and only the entrypoint path can produce a screen.
        find();
        try {
            if (getMethod != null) {
                Object screen = getMethod.invoke(null, modId, parent);
                // A null or non-screen result falls through to the entrypoint factory.
                if (screen instanceof class_437 s) {
                    return Optional.of(s);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.warn("Mod Menu could not open the settings of {}", modId, e);
        }
        // Fall back to the factory from the mod's own modmenu entrypoint.
        try {
            Optional<Object> factory = factory(modId);
            if (factory.isPresent()) {
                // create is looked up on the ConfigScreenFactory interface and invoked on the
                // factory object with parent as its argument.
                Method create = Class.forName("com.terraformersmc.modmenu.api.ConfigScreenFactory", false,
                                ModSettings.class.getClassLoader())
                        .getMethod("create", class_437.class);
                Object screen = create.invoke(factory.get(), parent);
                if (screen instanceof class_437 s) {
                    return Optional.of(s);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.warn("Could not open the settings of {}", modId, e);
        }
        return Optional.empty();
    }

    /** The config screen factory from the mod's own modmenu entrypoint. */
    private static Optional<Object> factory(String modId) {
        // A failure at any step ends the whole loop, so the remaining entrypoints of the same mod
        // are not tried.
        try {
            for (EntrypointContainer<Object> c : FabricLoader.getInstance()
                    .getEntrypointContainers("modmenu", Object.class)) {
                // Only entrypoints provided by modId count; the first one whose
                // getModConfigScreenFactory returns a non-null factory wins, and a null factory
                // moves on to the next.
                if (!c.getProvider().getMetadata().getId().equals(modId)) {
                    continue;
                }
                Object api = c.getEntrypoint();
                Method m = Class.forName("com.terraformersmc.modmenu.api.ModMenuApi", false,
                                ModSettings.class.getClassLoader())
                        .getMethod("getModConfigScreenFactory");
                Object factory = m.invoke(api);
                if (factory != null) {
                    return Optional.of(factory);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // no factory this way - nothing to configure.
        }
        return Optional.empty();
    }

    private static void find() {
        if (looked) {
            return;
        }
        // This is set before the lookup, so a failed lookup is never retried and the methods then
        // stay null for good.
        looked = true;
        try {
            Class<?> modMenu = Class.forName(MOD_MENU, false, ModSettings.class.getClassLoader());
            hasMethod = modMenu.getMethod("hasConfigScreen", String.class);
            getMethod = modMenu.getMethod("getConfigScreen", String.class, class_437.class);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Mod Menu missing or without these methods - nothing to call.
        }
    }
}
