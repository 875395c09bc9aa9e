/*
 * Lists every flag as a scrollable column of rows, each with a title, a wrapped caption and a
 * toggle, between a fixed header and a footer that holds a Done button. Rows are laid out on the
 * fly from OPTIONS. draw, onClick and testTargets each walk that list with the same start y, row
 * height and gap, so a layout change must be made in all three. A click or flipOption flips the
 * flag in LanvoZo.config() and saves at once.
 */
package dev.lanvozo.client.screen;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.client.ClientCompat;
import dev.lanvozo.client.Keys;
import dev.lanvozo.client.mc.Gfx;
import dev.lanvozo.client.mc.McScreen;
import dev.lanvozo.core.LanvoZoConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5481;

/**
 * In-game settings: a toggle for each flag of {@link LanvoZoConfig}.
 */
@Environment(EnvType.CLIENT)
public final class OptionsScreen extends McScreen {

    /** One flag: label is {@code lanvozo.options.<key>}, its caption the same key followed by {@code .desc}. */
    @Environment(EnvType.CLIENT)
    private record Option(
            String key,
            Predicate<LanvoZoConfig> get,
            Consumer<LanvoZoConfig> flip,
            boolean restart) {
        /**
         * The value is read from the current config on every call, so the toggle shows the live
         * value rather than a stored copy.
         */
        boolean on() {
            return get.test(LanvoZo.config());
        }
    }

    /**
     * List order is both the display order and the hit-testing order; restart true appends the
     * restart note to a caption.
     */
    private static final List<Option> OPTIONS = List.of(
            new Option("serverWarning", c -> c.serverWarning, c -> c.serverWarning = !c.serverWarning, false),
            new Option("confirmInstall", c -> c.confirmInstall, c -> c.confirmInstall = !c.confirmInstall, false),
            new Option("menuButton", c -> c.menuButton, c -> c.menuButton = !c.menuButton, false),
            new Option("autoLoadNewMods", c -> c.autoLoadNewMods, c -> c.autoLoadNewMods = !c.autoLoadNewMods, false),
            new Option("standbyDisabledMods", c -> c.standbyDisabledMods,
                    c -> c.standbyDisabledMods = !c.standbyDisabledMods, true),
            new Option("lateMixinsIntoLoadedClasses", c -> c.lateMixinsIntoLoadedClasses,
                    c -> c.lateMixinsIntoLoadedClasses = !c.lateMixinsIntoLoadedClasses, false),
            new Option("lateMixinsNewFieldsAndInterfaces", c -> c.lateMixinsNewFieldsAndInterfaces,
                    c -> c.lateMixinsNewFieldsAndInterfaces = !c.lateMixinsNewFieldsAndInterfaces, false),
            new Option("autoAttach", c -> c.autoAttach, c -> c.autoAttach = !c.autoAttach, true));

    private static final int HEADER = 32;
    private static final int FOOTER = 30;
    private static final int ROW_GAP = 4;

    private final class_437 parent;
    private StyledButton doneButton;
    private double scroll;
    private boolean saveFailed;

    public OptionsScreen(class_437 parent) {
        super(class_2561.method_43471("lanvozo.options.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        doneButton = this.method_37063(new StyledButton(this.field_22789 / 2 - 50, this.field_22790 - FOOTER + 5, 100, 20,
                class_5244.field_24334, b -> method_25419(), StyledButton.Kind.PRIMARY));
        // Clamping happens here as well because the screen size, and with it every row's wrapped
        // height, may have changed since the last scroll.
        clampScroll();
    }

    private int listW() {
        // The list is at most 360 pixels wide and keeps at least 12 pixels of margin on each side:
        // a 300-wide screen gives a 276-wide list at x 12, and an 854-wide screen gives a 360-wide
        // list at x 247.
        return Math.min(360, this.field_22789 - 24);
    }

    private int listX() {
        return (this.field_22789 - listW()) / 2;
    }

    /** The caption lines, with a restart note for flags that only apply after a restart. */
    private List<class_5481> description(Option o) {
        class_2561 text = class_2561.method_43471("lanvozo.options." + o.key() + ".desc");
        if (o.restart()) {
            text = text.method_27661().method_27693(" ").method_10852(class_2561.method_43471("lanvozo.options.restart"));
        }
        // The caption wraps to the list width less 54, which leaves room for padding and for the
        // toggle on the right.
        return this.field_22793.method_1728(text, listW() - 24 - 30);
    }

    private int rowHeight(Option o) {
        // Each row gets 19 pixels for the title, 10 per caption line and 6 below, so a two-line
        // caption gives a row height of 45.
        return 19 + description(o).size() * 10 + 6;
    }

    private int contentHeight() {
        int h = 0;
        for (Option o : OPTIONS) {
            h += rowHeight(o) + ROW_GAP;
        }
        return h;
    }

    private void clampScroll() {
        // The view is the height minus header, footer and 8 pixels: at height 240 the view is 170,
        // and eight 45-pixel rows (392 pixels with gaps, the last gap included) allow a scroll
        // from 0 to 222.
        int view = this.field_22790 - HEADER - FOOTER - 8;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentHeight() - view)));
    }

    @Override
    protected void drawBackground(Gfx g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, this.field_22789, this.field_22790, 0xE80C0E11, 0xF416191E);
    }

    @Override
    protected void draw(Gfx g, int mx, int my, float partialTick) {
        g.fill(0, 0, this.field_22789, HEADER, 0x30000000);
        g.fill(0, HEADER, this.field_22789, HEADER + 1, 0x1EFFFFFF);
        g.text(this.field_22793, this.field_22785, listX(), 12, 0xFFF3F5F7, true);
        if (saveFailed) {
            class_2561 err = class_2561.method_43471("lanvozo.options.save_failed");
            g.text(this.field_22793, err, listX() + listW() - this.field_22793.method_27525(err), 12, 0xFFF87171, false);
        }

        int top = HEADER + 6;
        int bottom = this.field_22790 - FOOTER;
        // Rows are clipped between the header line and the footer, so scrolled rows never paint
        // over either.
        g.scissor(0, top, this.field_22789, bottom);
        int x = listX();
        int w = listW();
        int y = top - (int) scroll;
        for (Option o : OPTIONS) {
            int h = rowHeight(o);
            // The hover test also requires the mouse to be inside the clipped band, so a row
            // hidden under the header or footer does not light up.
            boolean hover = my >= top && my < bottom && Ui.inside(mx, my, x, y, w, h);
            Ui.round(g, x, y, w, h, hover ? 0x5C363B44 : 0x3C2A2E35);
            g.text(this.field_22793, class_2561.method_43471("lanvozo.options." + o.key()), x + 10, y + 8, 0xFFF3F5F7, false);
            int ly = y + 20;
            for (class_5481 line : description(o)) {
                g.text(this.field_22793, line, x + 10, ly, 0xFFA3AAB4, false);
                ly += 10;
            }
            // The toggle sits 34 pixels from the right edge, inside the margin the caption width
            // leaves, and is centered vertically for a 12-pixel height.
            Ui.toggle(g, x + w - 24 - 10, y + (h - 12) / 2, o.on() ? 1f : 0f, 0xFF26B87C, false, true, hover);
            y += h + ROW_GAP;
        }
        g.endScissor();
        g.fill(0, bottom, this.field_22789, bottom + 1, 0x1EFFFFFF);
        g.widget(doneButton, mx, my, partialTick);
    }

    @Override
    protected boolean onClick(McScreen.Click event) {
        // superClick runs first so that widgets such as the Done button get the click before any
        // row is tested.
        if (superClick(event)) {
            return true;
        }
        if (event.button() != Keys.MOUSE_LEFT) {
            return false;
        }
        int top = HEADER + 6;
        // Clicks outside the band the rows are drawn in are ignored, matching the clipping in
        // draw; anywhere inside a row counts, not just the toggle.
        if (event.y() < top || event.y() >= this.field_22790 - FOOTER) {
            return false;
        }
        int y = top - (int) scroll;
        for (Option o : OPTIONS) {
            int h = rowHeight(o);
            if (Ui.inside(event.x(), event.y(), listX(), y, listW(), h)) {
                flip(o);
                field_22787.method_1483()
                        .method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
                return true;
            }
            y += h + ROW_GAP;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mx, double my, double scrollX, double scrollY) {
        // Each unit of scrollY moves the list 20 pixels, and a positive scrollY moves it back
        // toward its start; clampScroll keeps the result in range.
        scroll -= scrollY * 20;
        clampScroll();
        return true;
    }

    private void flip(Option o) {
        o.flip().accept(LanvoZo.config());
        // saveFailed reflects only the latest save: the flag stays flipped in memory even when
        // saving fails, and the next successful save clears the header error.
        saveFailed = !LanvoZo.saveConfig();
    }

    @Override
    public void method_25419() {
        ClientCompat.setScreen(field_22787, parent);
    }

    /** Option keys in display order. */
    public List<String> optionKeys() {
        List<String> out = new ArrayList<>();
        for (Option o : OPTIONS) {
            out.add(o.key());
        }
        return out;
    }

    /** Toggles an option the way a click does and returns its new state. */
    public boolean flipOption(String key) {
        for (Option o : OPTIONS) {
            if (o.key().equals(key)) {
                flip(o);
                // Unlike a click, this plays no sound; the new state is read back from the config
                // after flipping, and an unknown key throws IllegalArgumentException.
                return o.on();
            }
        }
        throw new IllegalArgumentException("no option " + key);
    }

    /** Click points for the fully visible rows (their centers) and the Done button. */
    public List<int[]> testTargets() {
        List<int[]> out = new ArrayList<>();
        int y = HEADER + 6 - (int) scroll;
        for (Option o : OPTIONS) {
            int h = rowHeight(o);
            // A row counts only when it lies within the clipped band between the header and the
            // footer, so partly clipped rows give no target.
            if (y >= HEADER + 6 && y + h < this.field_22790 - FOOTER) {
                out.add(new int[] {listX() + listW() / 2, y + h / 2});
            }
            y += h + ROW_GAP;
        }
        // The Done button's vertical center is y + 10, half the 20-pixel height it is built with
        // in method_25426.
        out.add(new int[] {doneButton.method_46426() + doneButton.method_25368() / 2, doneButton.method_46427() + 10});
        return out;
    }
}
