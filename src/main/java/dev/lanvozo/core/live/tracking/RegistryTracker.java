/*
 * Records, per mod, the registries it adds non-minecraft entries to, keeping a few example strings
 * per registry. It splits these into ordinary and HARMLESS lists on request. onRegister attributes
 * each key to the calling mod, and entriesOf and harmlessEntriesOf read the same map.
 */
package dev.lanvozo.core.live.tracking;

import dev.lanvozo.core.live.ModAttribution;
import dev.lanvozo.mc.McCore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_5321;

/**
 * Tracks which mods register entries into Minecraft's registries, keeping a few examples per
 * registry for display.
 */
public final class RegistryTracker {
    /**
     * {@code mod id → registry path → up to MAX_EXAMPLES "registry_path id" example strings}.
     */
    private static final Map<String, Map<String, List<String>>> BY_MOD = new ConcurrentHashMap<>();

    private static final int MAX_EXAMPLES = 3;

    /** Registry types whose entries are reported separately as harmless. */
    public static final Set<String> HARMLESS = Set.of(
        "game_rule", "sound_event", "custom_stat", "stat_type",
        "mob_effect", "particle_type", "command_argument_type",
        "trigger_type", "attribute");

    private RegistryTracker() {
    }

    /**
     * Records a registry addition. No-op for the {@code minecraft} namespace and for anything
     * that can't be attributed to a mod (see {@link ModAttribution#callerMod}).
     */
    public static void onRegister(class_5321<?> key) {
        if ("minecraft".equals(McCore.namespace(key))) return;
        String mod = ModAttribution.callerMod();
        if (mod == null) return;
        // The outer map is concurrent, but each mod's inner LinkedHashMap keeps registries in
        // first-seen order and is locked by both onRegister and collect.
        var registries = BY_MOD.computeIfAbsent(mod, k -> new LinkedHashMap<>());
        synchronized (registries) {
            var examples = registries.computeIfAbsent(key.method_41185().method_12832(), k -> new ArrayList<>());
            // Only the first MAX_EXAMPLES (3) entries per registry are kept; later ones are
            // dropped silently.
            if (examples.size() < MAX_EXAMPLES) {
                examples.add(key.method_41185().method_12832() + " " + McCore.id(key));
            }
        }
    }

    public static List<String> entriesOf(String modId) {
        return collect(modId, false);
    }

    public static List<String> harmlessEntriesOf(String modId) {
        return collect(modId, true);
    }

    private static List<String> collect(String modId, boolean harmless) {
        var registries = BY_MOD.get(modId);
        // A mod that registered nothing gets an empty immutable list.
        if (registries == null) return List.of();
        var result = new ArrayList<String>();
        synchronized (registries) {
            for (var e : registries.entrySet()) {
                // Each registry lands in exactly one of the two results, depending on whether its
                // path is in HARMLESS.
                if (HARMLESS.contains(e.getKey()) == harmless) result.addAll(e.getValue());
            }
        }
        return result;
    }
}
