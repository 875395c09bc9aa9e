/* Stand-in for Mod Menu's ConfigScreenFactory in the LanvoZo stand-in host. */
package com.terraformersmc.modmenu.api;

import net.minecraft.class_437;

/** Builds a mod's settings screen over {@code parent}. */
@FunctionalInterface
public interface ConfigScreenFactory<S extends class_437> {
    S create(class_437 parent);
}
