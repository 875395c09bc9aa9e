/*
 * Stand-in for Minecraft's class_4185 (a button) in the LanvoZo stand-in host: a left click, or
 * Enter / Space while focused, runs its press action; it draws its message centred.
 */
package net.minecraft;

import java.util.function.Supplier;

public class class_4185 extends class_339 {
    /** The default narration. */
    public static final class_7841 field_40754 = text -> text.get();

    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress,
            class_7841 narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** Stand-in: press the button. */
    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (field_22763 && field_22764 && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            class_310.method_1551().method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 font = class_310.method_1551().field_1772;
        context.method_27534(font, method_25369(), method_46426() + field_22758 / 2,
                method_46427() + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /** Stand-in for class_4185.class_4241 (a button's press action). */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Stand-in for class_4185.class_7841 (a button's narration). */
    @FunctionalInterface
    public interface class_7841 {
        class_2561 narrate(Supplier<class_2561> defaultNarration);
    }
}
