package latelambda.mixin;

import latelambda.Marked;
import net.minecraft.class_437;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Into the screen base class, loaded long before this mod is added: an interface and a new method. */
@Mixin(class_437.class)
public abstract class ScreenMixin implements Marked {
    @Unique
    public int latelambda$show(Marked m) {
        return m.latelambda$mark() * 3;
    }

    @Override
    public int latelambda$mark() {
        return 5;
    }
}
