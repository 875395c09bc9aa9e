/*
 * Mixin accessor that reads the static MODDED_KEY_BINDINGS list of Fabric's
 * KeyBindingRegistryImpl, typed as a List of class_304, through the static method below.
 */
package dev.lanvozo.client.mc.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.impl.client.keybinding.KeyBindingRegistryImpl;
import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives access to Fabric's list of modded key mappings.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = KeyBindingRegistryImpl.class, remap = false)
public interface KeyMappingRegistryImplAccessor {

    @Accessor("MODDED_KEY_BINDINGS")
    static List<class_304> lanvozo$getModdedKeyMappings() {
        // Mixin supplies the real body, so this throw runs only if the accessor was never applied.
        throw new AssertionError();
    }
}
