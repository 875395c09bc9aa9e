/*
 * Hooks KeyBindingRegistryImpl.registerKeyBinding in two places. A redirect replaces that method's
 * read of class_310.field_1690, and an inject at each return passes the resulting class_304 to
 * KeyMappingHook.onRegister. The redirect acts during the call and the inject after it, so the
 * hook sees the result produced under the replaced read. remap is false for the Fabric class but
 * true for the field target, because that field lives in a remapped class.
 */
package dev.lanvozo.client.mc.mixin;

import dev.lanvozo.client.live.KeyMappingHook;
import dev.lanvozo.core.live.ModAdder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.impl.client.keybinding.KeyBindingRegistryImpl;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets mods register key mappings while a mod is being added live, and reports every
 * registered key mapping to KeyMappingHook.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = KeyBindingRegistryImpl.class, remap = false)
public abstract class KeyMappingRegistryImplMixin {

    /** While a mod is being added, the client's options read as null so the registration goes through. */
    @Redirect(
        method = "registerKeyBinding",
        at = @At(value = "FIELD", target = "Lnet/minecraft/class_310;field_1690:Lnet/minecraft/class_315;",
                opcode = Opcodes.GETFIELD, remap = true))
    private static class_315 lanvozo$allowWhileAdding(class_310 minecraft) {
        // Outside ModAdder.isAdding() the real field value is returned, so ordinary registrations
        // behave exactly as without the redirect.
        return ModAdder.isAdding() ? null : minecraft.field_1690;
    }

    /** Then report whatever was actually registered. */
    @Inject(method = "registerKeyBinding", at = @At("RETURN"))
    private static void lanvozo$track(CallbackInfoReturnable<class_304> cir) {
        // This runs at every return point of registerKeyBinding and passes on its return value
        // unchanged.
        KeyMappingHook.onRegister(cir.getReturnValue());
    }
}
