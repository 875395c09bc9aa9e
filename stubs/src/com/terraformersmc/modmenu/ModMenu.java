/* Stand-in for Mod Menu's ModMenu class in the LanvoZo stand-in host. */
package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.class_437;

/** Finds a mod's settings screen through the "modmenu" entrypoints of the loaded mods. */
public final class ModMenu {
    private ModMenu() {
    }

    public static boolean hasConfigScreen(String modid) {
        return factory(modid) != null;
    }

    /** The mod's settings screen over {@code parent}, or null when it has none. */
    public static class_437 getConfigScreen(String modid, class_437 parent) {
        ConfigScreenFactory<?> factory = factory(modid);
        return factory == null ? null : factory.create(parent);
    }

    private static ConfigScreenFactory<?> factory(String modid) {
        for (EntrypointContainer<ModMenuApi> c : FabricLoader.getInstance()
                .getEntrypointContainers("modmenu", ModMenuApi.class)) {
            if (c.getProvider().getMetadata().getId().equals(modid)) {
                ConfigScreenFactory<?> factory = c.getEntrypoint().getModConfigScreenFactory();
                if (factory != null) return factory;
            }
        }
        return null;
    }
}
