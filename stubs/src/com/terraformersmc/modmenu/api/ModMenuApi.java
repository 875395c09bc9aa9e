/* Stand-in for Mod Menu's ModMenuApi in the LanvoZo stand-in host. */
package com.terraformersmc.modmenu.api;

/** Implemented by a mod's "modmenu" entrypoint. */
public interface ModMenuApi {
    /** The mod's settings screen factory, or null when it has none. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return null;
    }
}
