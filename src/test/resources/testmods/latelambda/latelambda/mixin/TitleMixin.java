package latelambda.mixin;

import java.util.function.ToIntFunction;

import latelambda.Marked;
import net.minecraft.class_332;
import net.minecraft.class_442;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Into the title screen, also loaded already: a lambda typed with Marked whose implementation is the
 * method ScreenMixin adds to the superclass, which lives in another class once relocated.
 */
@Mixin(class_442.class)
public abstract class TitleMixin extends ScreenMixin {
    @Inject(method = "method_25394", at = @At("HEAD"))
    private void latelambda$render(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // Cast so the captured receiver is the superclass, the type the method is declared on.
        ToIntFunction<Marked> show = ((ScreenMixin) (Object) this)::latelambda$show;
        System.out.println("[latelambda] title shows " + show.applyAsInt((Marked) (Object) this));
    }
}
