/*
 * Stand-in for Minecraft's class_315 (the game options) in the LanvoZo stand-in host: only the key
 * bindings, the vanilla ones followed by the modded ones Fabric's registry adds.
 */
package net.minecraft;

import net.fabricmc.fabric.impl.client.keybinding.KeyBindingRegistryImpl;

public class class_315 {
    /** Every key binding shown in the controls. */
    public class_304[] field_1839;

    public class_315() {
        class_304[] vanilla = {
            new class_304("key.forward", 87, "key.categories.movement"),
            new class_304("key.left", 65, "key.categories.movement"),
            new class_304("key.back", 83, "key.categories.movement"),
            new class_304("key.right", 68, "key.categories.movement"),
            new class_304("key.jump", 32, "key.categories.movement"),
            new class_304("key.inventory", 69, "key.categories.inventory"),
            new class_304("key.drop", 81, "key.categories.inventory"),
            new class_304("key.chat", 84, "key.categories.multiplayer"),
            new class_304("key.command", 47, "key.categories.multiplayer"),
            new class_304("key.screenshot", 291, "key.categories.misc"),
        };
        field_1839 = KeyBindingRegistryImpl.process(vanilla);
        class_304.method_1426();
    }
}
