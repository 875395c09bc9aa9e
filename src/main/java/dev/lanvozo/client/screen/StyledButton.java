/*
 * Draws a button whose colors come from its Kind and moves a hover progress, hot, toward 1 while
 * the button is active and method_25367 is true. hot closes 35% of the remaining gap on each drawn
 * frame. setKind can change the palette at any time, and the change shows on the next draw. An
 * inactive button draws a flat faint box with no shadow, no focus outline and gray text, and its
 * hot moves back toward 0.
 */
package dev.lanvozo.client.screen;

import dev.lanvozo.client.mc.Gfx;
import dev.lanvozo.client.mc.McButton;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4185;

/** An action button in one of four color kinds; inactive ones are drawn gray. */
@Environment(EnvType.CLIENT)
final class StyledButton extends McButton {

    @Environment(EnvType.CLIENT)
    enum Kind {
        /**
         * Each kind holds the base fill, the fill blended in by hot, and the label color.
         */
        PRIMARY(0xFF2CC985, 0xFF3DEBA0, 0xFF07150F),
        NEUTRAL(0xFF31353D, 0xFF40454F, 0xFFF3F5F7),
        DANGER(0xFFB4414A, 0xFFD0525C, 0xFFFFFFFF),
        WARNING(0xFFC99418, 0xFFE2AA2A, 0xFF1A1405);

        final int base, hover;
        final int text;

        Kind(int base, int hover, int text) {
            this.base = base;
            this.hover = hover;
            this.text = text;
        }
    }

    private Kind kind;
    private float hot;

    StyledButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, Kind kind) {
        super(x, y, width, height, message, onPress);
        this.kind = kind;
    }

    void setKind(Kind kind) {
        this.kind = kind;
    }

    @Override
    protected void drawButton(Gfx g, int mouseX, int mouseY, float partialTick) {
        boolean lit = this.field_22763 && method_25367();
        hot += ((lit ? 1 : 0) - hot) * 0.35f;
        int x = this.method_46426();
        int y = this.method_46427();
        if (!this.field_22763) {
            Ui.round(g, x, y, this.field_22758, this.field_22759, 0x1CFFFFFF);
        } else {
            Ui.round(g, x, y + 1, this.field_22758, this.field_22759, 0x40000000);
            Ui.round(g, x, y, this.field_22758, this.field_22759, Ui.lerp(kind.base, kind.hover, hot));
            g.fill(x + 2, y, x + this.field_22758 - 2, y + 1, 0x38FFFFFF);
            if (method_25370()) {
                Ui.roundOutline(g, x - 1, y - 1, this.field_22758 + 2, this.field_22759 + 2, 0xD0FFFFFF);
            }
        }
        class_327 font = class_310.method_1551().field_1772;
        // The label goes through the font's method_27523 with the width less 8, and centering uses
        // the width of the string it returns.
        String text = font.method_27523(this.method_25369().getString(), this.field_22758 - 8);
        // The last text argument is true except for active PRIMARY and WARNING buttons.
        boolean darkText = this.field_22763 && (kind == Kind.PRIMARY || kind == Kind.WARNING);
        // With a height of 20, the text top is y + 6, from (20 - 8) / 2.
        g.text(font, text, x + (this.field_22758 - font.method_1727(text)) / 2,
                y + (this.field_22759 - 8) / 2, this.field_22763 ? kind.text : 0xFF747C87, !darkText);
    }
}
