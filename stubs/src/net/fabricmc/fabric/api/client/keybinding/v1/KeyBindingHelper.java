/* Stand-in for Fabric API's KeyBindingHelper in the LanvoZo stand-in host. */
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.fabricmc.fabric.impl.client.keybinding.KeyBindingRegistryImpl;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    /** Registers a modded key binding; it joins the options' key list when the options are created. */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        return KeyBindingRegistryImpl.registerKeyBinding(keyBinding);
    }
}
