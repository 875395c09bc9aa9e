/*
 * Reports each key registered in class_2370 to RegistryTracker.
 */
package dev.lanvozo.mixin;

import dev.lanvozo.core.live.tracking.RegistryTracker;

import net.minecraft.class_2370;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_9248;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports Minecraft registry additions to {@link RegistryTracker}.
 */
@Mixin(class_2370.class)
public abstract class MappedRegistryMixin<T> {
  /** Reports each key as it is registered. */
  @Inject(method = "method_10272", at = @At("HEAD"))
  private void lanvozo$track(class_5321<T> key, T value, class_9248 info,
      CallbackInfoReturnable<class_6880.class_6883<T>> cir) {
    // Injected at HEAD, so the key is reported before the registration body runs, even if that
    // call later throws.
    RegistryTracker.onRegister(key);
  }
}
