/*
 * Draws a fixed 20-pixel square button with a shadow, a body and an outline whose colors blend by
 * the hover progress hot, and then a small rail with a knob that slides by hot. hot moves toward 1
 * while method_25367 is true and back toward 0 otherwise. It changes once per drawn frame, so the
 * speed of the motion follows the frame rate.
 */
package dev.lanvozo.client.screen;

import dev.lanvozo.client.mc.Gfx;
import dev.lanvozo.client.mc.McButton;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

/**
 * The LanvoZo menu button: a round button with a switch drawn on it whose knob slides
 * across while the button is hovered or focused. Its tooltip shows the given key name.
 */
@Environment(EnvType.CLIENT)
public final class MenuButton extends McButton {

    public static final int SIZE = 20;

    /** Hover animation progress, 0 to 1. */
    private float hot;

    public MenuButton(int x, int y, class_2561 keyName, class_4185.class_4241 onPress) {
        super(x, y, SIZE, SIZE, class_2561.method_43471("lanvozo.title"), onPress);
        // The tooltip names the key.
        this.method_47400(class_7919.method_47407(class_2561.method_43469("lanvozo.menu_button.tooltip", keyName)));
    }

    @Override
    protected void drawButton(Gfx g, int mouseX, int mouseY, float partialTick) {
        boolean lit = method_25367();
        // Each frame closes 35% of the remaining gap: starting from 0, hot becomes 0.35, then
        // 0.5775, then about 0.725.
        hot += ((lit ? 1 : 0) - hot) * 0.35F;

        int x = this.method_46426();
        int y = this.method_46427();
        Ui.round(g, x, y + 1, this.field_22758, this.field_22759, 0x50000000);
        Ui.round(g, x, y, this.field_22758, this.field_22759, Ui.lerp(0xC01B1E24, 0xE0262A31, hot));
        Ui.roundOutline(g, x, y, this.field_22758, this.field_22759, Ui.lerp(0x40FFFFFF, 0xFF3DEBA0, hot));

        // The switch: a rail whose knob slides over as the button lights up.
        int rw = 14, rh = 8;
        // In the 20-pixel button, a 14 by 8 rail placed at offset 3, 6 is centered both ways.
        int rx = x + 3, ry = y + 6;
        Ui.capsule(g, rx, ry, rw, rh, 0xFF6B8CFF);
        Ui.capsule(g, rx + 1, ry + 1, rw - 2, rh - 2, Ui.lerp(0xFF141A33, 0xFF1A4A3A, hot));
        int knob = rh - 4;
        // knob is 4, so kx runs from rx + 2 at hot 0 to rx + 8 at hot 1, which keeps the knob
        // inside the inner rail spanning rx + 1 to rx + 13.
        int kx = Math.round(rx + 2 + hot * (rw - knob - 4));
        Ui.capsule(g, kx, ry + 2, knob, knob, 0xFF3DEBA0);

        if (this.method_25370()) {
            Ui.roundOutline(g, x - 1, y - 1, this.field_22758 + 2, this.field_22759 + 2, 0xD0FFFFFF);
        }
    }
}
