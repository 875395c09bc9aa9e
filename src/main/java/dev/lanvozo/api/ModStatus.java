/*
 * An immutable row describing one mod's state, whether it can switch live, and its dependency
 * links in both directions.
 */
package dev.lanvozo.api;

import java.util.List;

/**
 * One row of the mod list as exposed on the API.
 *
 * @param id           mod id
 * @param name         display name
 * @param version      mod version
 * @param description  mod description
 * @param state        current state
 * @param live         can switch while the game runs
 * @param reasons      reasons behind the state
 * @param library      whether the mod is a library
 * @param dependencies mods this one needs
 * @param dependents   mods that need this one
 */
public record ModStatus(String id, String name, String version, String description,
                        ModState state, boolean live, List<String> reasons, boolean library,
                        List<String> dependencies, List<String> dependents) {
    /** Still running in this session: on, locked, or off only after restart. */
    public boolean isRunning() {
        // OFF_AFTER_RESTART is true because the mod keeps running until the restart. OFF, OFF_LIVE
        // and ON_AFTER_RESTART return false.
        return state == ModState.ON
                || state == ModState.OFF_AFTER_RESTART
                || state == ModState.LOCKED;
    }
}
