/*
 * Runs before the game starts, turning off the start-off mods that can safely go off straight
 * away. It reads the config, configures the agent bridge and cleans the nested-jar directory. Only
 * if classes can be redefined does it install the Mixin backend, pick quiet start-off mods, let
 * the start-off guard filter them and switch the allowed ones off. Any failure is logged, and
 * launch carries on without this early start.
 */
package dev.lanvozo;

import dev.lanvozo.core.AgentBridge;
import dev.lanvozo.core.LanvoZoConfig;
import dev.lanvozo.core.live.LiveSwitcher;
import dev.lanvozo.core.live.ModAdder;
import dev.lanvozo.core.live.Standby;
import dev.lanvozo.core.live.StartOffGuard;
import dev.lanvozo.core.live.mixin.MixinSwitcher;
import dev.lanvozo.fallback.RestartFallback;

import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Pre-launch entrypoint. Installs the class-redefinition Mixin backend and turns
 * start-off mods off before the game starts.
 */
public final class LanvoZoPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        // Throwable is caught so that no error here, not even a linkage error, stops the game from
        // launching.
        try {
            FabricLoader loader = FabricLoader.getInstance();
            LanvoZoConfig config = LanvoZoConfig.load(
                    loader.getConfigDir().resolve("lanvozo.json"));
            AgentBridge.configure(config.autoAttach, loader.getGameDir().resolve(".lanvozo"));
            // Runs even when redefinition is unavailable, because it comes before the canRedefine
            // check.
            ModAdder.cleanNestedDir(loader.getGameDir());
            if (AgentBridge.canRedefine()) {
                MixinSwitcher.install();
                // Start-off mods without init go off right away, unless other mods
                // call into them; those start on and go off after the start.
                Set<String> quiet = new LinkedHashSet<>();
                // Entries flagged with init, and ids that aren't loaded, are skipped. For example,
                // with {a=false, b=true, c=false}, where another mod calls c, quiet ends up as
                // {a}.
                RestartFallback.readStartOff(loader.getGameDir()).forEach((id, init) -> {
                    if (!init && loader.isModLoaded(id)) {
                        // get() can't be empty here, because isModLoaded(id) was just true.
                        Set<String> called = ModAdder.calledByOtherMods(loader.getModContainer(id)
                                .get().getMetadata());
                        if (called.isEmpty()) {
                            quiet.add(id);
                        } else {
                            LanvoZo.LOGGER.info("{} starts on and goes off after the start:"
                                    + " other mods call it ({})", id, called);
                        }
                    }
                });
                if (!quiet.isEmpty()) {
                    // Filled by StartOffGuard.filter as an out parameter with the ids it refuses.
                    Set<String> failed = new LinkedHashSet<>();
                    // The guard lets through the mods it still trusts and reports the rest.
                    Set<String> allowed = StartOffGuard.filter(
                            loader.getGameDir().resolve(".lanvozo"), quiet, failed);
                    if (!failed.isEmpty()) {
                        // Refused ids are dropped from the start-off record in the game directory.
                        RestartFallback.removeStartOff(loader.getGameDir(), failed);
                    }
                    if (!allowed.isEmpty()) {
                        LiveSwitcher.startOff(allowed);
                    }
                }
                // Standby sits inside the canRedefine branch, so it never starts in restart-only
                // mode.
                if (config.standbyDisabledMods) {
                    Standby.start(loader.getGameDir().resolve("mods"),
                            loader.getGameDir().resolve(".lanvozo"));
                }
            }
        } catch (Throwable t) {
            LanvoZo.LOGGER.error("LanvoZo early start failed; continuing without it", t);
        }
    }
}
