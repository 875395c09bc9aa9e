package latecount.mixin;

import java.util.ArrayList;
import java.util.List;

import latecount.Counted;
import net.minecraft.class_310;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Into the game client, loaded long before this mod is added: a field, a static field, an interface, an inject. */
@Mixin(class_310.class)
public abstract class CountMixin implements Counted {
    @Unique
    private int latecount$frames = 100;
    @Unique
    private static final List<String> latecount$LOG = new ArrayList<>();

    // Mixin copies field initial values only from a mixin's own constructor.
    CountMixin() {
    }

    @Inject(method = "method_1523", at = @At("HEAD"))
    private void latecount$frame(boolean tick, CallbackInfo ci) {
        if (tick) {
            latecount$frames++;
            latecount$LOG.add("f");
            System.out.println("[latecount] frame " + ((Counted) (Object) this).latecount$frames()
                    + " log " + latecount$LOG.size());
        }
    }

    @Override
    public int latecount$frames() {
        return latecount$frames;
    }
}
