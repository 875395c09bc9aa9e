/*
 * Mixin accessor with a setter for class_315.field_1839, an array of class_304; @Mutable lets the
 * generated setter assign the field even if it is declared final.
 */
package dev.lanvozo.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;
import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets the options' key mapping array be replaced.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_315.class)
public interface OptionsAccessor {

    @Mutable
    @Accessor("field_1839")
    void lanvozo$setKeyMappings(class_304[] keyMappings);
}
