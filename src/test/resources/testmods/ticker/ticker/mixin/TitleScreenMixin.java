/*
 * Mixin that, at the end of each method_25394 call on class_442, calls method_51433 on the
 * class_332 argument with the field_1772 of the class_310 instance, the text "Ticker was here",
 * and 300, 2, -1 and true.
 */
package ticker.mixin;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_442;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_442.class)
public class TitleScreenMixin {
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void ticker$mark(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        context.method_51433(class_310.method_1551().field_1772, "Ticker was here", 300, 2, -1, true);
    }
}
