package latector.mixin;

import java.io.File;

import net.minecraft.class_310;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Into the game client's constructor, which has run long before this mod is added. */
@Mixin(class_310.class)
public abstract class CtorMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void latector$made(File dir, CallbackInfo ci) {
        System.out.println("[latector] client made");
    }
}
