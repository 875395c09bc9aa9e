/*
 * Wraps class_310.method_1523 so that anything thrown inside one call, errors included, goes to
 * SwitchGuard.tryRescue. If tryRescue returns true, the throwable is swallowed and the call
 * returns normally. Otherwise the value returned by SwitchGuard.sneaky is thrown in its place.
 */
package dev.lanvozo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.lanvozo.core.live.SwitchGuard;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps the client's frame tick so a throwable escaping one frame is offered to
 * {@link SwitchGuard} for rescue, and only rethrown when it cannot be rescued.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
abstract class MinecraftRunTickMixin {

    @WrapMethod(method = "method_1523")
    private void lanvozo$guardRunTick(boolean advanceGameTime, Operation<Void> original) {
        try {
            original.call(advanceGameTime);
        } catch (Throwable t) {
            if (!SwitchGuard.tryRescue(t)) {
                throw SwitchGuard.sneaky(t);
            }
        }
    }
}
