/*
 * Mixin accessor that exposes class_304's static map field_1657, keyed by String, through a static
 * getter; once the mixin is applied, the AssertionError body never runs.
 */
package dev.lanvozo.client.mixin;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes KeyMapping's static lookup table of all key mappings by name.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_304.class)
public interface KeyMappingAccessor {

    @Accessor("field_1657")
    static Map<String, class_304> lanvozo$getAll() {
        throw new AssertionError();
    }
}
