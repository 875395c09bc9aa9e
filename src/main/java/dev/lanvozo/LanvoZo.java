/*
 * Builds the mod's shared services once at initialization and exposes them through static
 * accessors. It loads the JSON config, configures the agent bridge, runs the restart fallback's
 * startup, and wraps that fallback in the switch service. A crash-guard undo is registered that
 * routes back through the service, and profiles are layered on top. Live switching is enabled only
 * when the bridge reports it can redefine classes.
 */
package dev.lanvozo;

import dev.lanvozo.api.SwitchSource;
import dev.lanvozo.core.AgentBridge;
import dev.lanvozo.core.LanvoZoConfig;
import dev.lanvozo.core.ModSwitchService;
import dev.lanvozo.core.live.SwitchGuard;
import dev.lanvozo.core.live.mixin.MixinSwitcher;
import dev.lanvozo.core.profile.ProfileService;
import dev.lanvozo.core.profile.ProfileStore;
import dev.lanvozo.fallback.RestartFallback;

import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entrypoint. Wires the core classes to Fabric and keeps the shared instances.
 */
public final class LanvoZo implements ModInitializer {
    public static final String MOD_ID = "lanvozo";
    public static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

    /**
     * Starts with a default instance, so config() never returns null even before onInitialize
     * replaces it with the loaded file.
     */
    private static LanvoZoConfig config = new LanvoZoConfig();
    private static RestartFallback fallback;
    private static ModSwitchService service;
    private static ProfileService profiles;

    @Override
    public void onInitialize() {
        FabricLoader loader = FabricLoader.getInstance();
        Path gameDir = loader.getGameDir();
        config = LanvoZoConfig.load(loader.getConfigDir().resolve("lanvozo.json"));
        AgentBridge.configure(config.autoAttach, gameDir.resolve(".lanvozo"));

        fallback = new RestartFallback(gameDir, gameDir.resolve("mods"), config);
        // Runs before the service is built, so the service and the crash-guard undo only ever see
        // a fallback whose startup has already run.
        fallback.startup();

        // The service holds the fallback, and the crash-guard undo and profiles below both reach
        // switching only through it.
        service = new ModSwitchService(fallback);
        // A crash-blamed switch is undone through the same live switch pipeline.
        SwitchGuard.setUndo(s -> service.switchLive(Set.copyOf(s.mods()), !s.off(),
                SwitchSource.CRASH_GUARD).errors());
        // Profiles are stored in their own JSON file, next to lanvozo.json in the config
        // directory.
        profiles = new ProfileService(service, new ProfileStore(
                loader.getConfigDir().resolve("lanvozo-profiles.json")));

        // The pre-launch entrypoint also checks this and installs the Mixin backend; this is the
        // check that decides the logged mode.
        if (AgentBridge.canRedefine()) {
            MixinSwitcher.install();
            LOGGER.info("LanvoZo ready: live switching available");
        } else {
            LOGGER.info("LanvoZo ready: restart-only mode ({})", AgentBridge.problem());
        }
    }

    /** The current config. */
    public static LanvoZoConfig config() {
        return config;
    }

    /** Persists {@link #config()} to disk. */
    public static boolean saveConfig() {
        // Writes to the same path that onInitialize loads from, so saved changes are read back on
        // the next start.
        return config.save(FabricLoader.getInstance().getConfigDir().resolve("lanvozo.json"));
    }

    /**
     * This and the next two accessors return null until onInitialize has run.
     */
    public static RestartFallback fallback() {
        return fallback;
    }

    public static ModSwitchService service() {
        return service;
    }

    public static ProfileService profiles() {
        return profiles;
    }
}
