/*
 * A test mixin that prints a line whenever a class_634 constructor returns, so the output shows
 * whether the mixin was applied.
 */
package halfmixin.mixin;

import net.minecraft.class_634;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public class HandlerMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void halfmixin$made(CallbackInfo ci) {
        System.out.println("[halfmixin] network handler made");
    }
}
