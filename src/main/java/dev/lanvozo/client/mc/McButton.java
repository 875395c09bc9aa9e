/*
 * Base for the mod's own buttons. It stays a vanilla class_4185, so screens add it as a widget,
 * focus, click and press it like any other button, and instanceof class_4185 checks hold. The
 * constructor passes the default narration. Only the look changes: the widget render override
 * binds the shared Gfx to the frame's class_332 and hands it to drawButton, which subclasses
 * implement; the vanilla sprite and label are never drawn.
 */
package dev.lanvozo.client.mc;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * A vanilla button whose drawing goes through {@link Gfx} ({@link #drawButton}).
 */
@Environment(EnvType.CLIENT)
public abstract class McButton extends class_4185 {

  protected McButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
    super(x, y, width, height, message, onPress, class_4185.field_40754);
  }

  /** Draw the button. Runs per frame with the live {@link class_332} behind {@code g}. */
  protected abstract void drawButton(Gfx g, int mouseX, int mouseY, float delta);

  @Override
  protected final void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
    // Replaces the vanilla drawing entirely; position, size, hover, focus and active state are
    // read by drawButton from the widget itself.
    drawButton(Gfx.of(graphics), mouseX, mouseY, delta);
  }
}
