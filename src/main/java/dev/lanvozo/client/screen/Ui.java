/*
 * Static drawing and geometry helpers shared by the LanvoZo screens and buttons. Every shape is
 * built from plain fills through Gfx, one fill per row or edge so that no pixel is painted twice
 * and translucent colors stay even. round and roundOutline cut 2 px corners, capsule rounds its
 * short ends fully, and a pill is a round box with its label 6 px in from each side, so pill
 * returns the same width as pillWidth. Colors are ARGB ints throughout.
 */
package dev.lanvozo.client.screen;

import dev.lanvozo.client.mc.Gfx;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;

/** Rounded boxes, capsules, pills, a switch, dashed frames, a magnifier and color helpers. */
@Environment(EnvType.CLIENT)
final class Ui {

    /** Space between a pill's edge and its label, on each side. */
    private static final int PILL_PAD = 6;

    /** Switch track color when off. */
    private static final int TOGGLE_OFF = 0xFF3A3F47;

    private Ui() {}

    /** A filled box with its four corners cut by 2 px. */
    static void round(Gfx g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        // Too small to cut corners: a plain box.
        if (w < 5 || h < 5) {
            g.fill(x, y, x + w, y + h, color);
            return;
        }
        g.fill(x + 2, y, x + w - 2, y + 1, color);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, color);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, color);
    }

    /** The 1 px outline of {@link #round} with the same box. */
    static void roundOutline(Gfx g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        if (w < 5 || h < 5) {
            g.fill(x, y, x + w, y + 1, color);
            if (h > 1) g.fill(x, y + h - 1, x + w, y + h, color);
            if (h > 2) {
                g.fill(x, y + 1, x + 1, y + h - 1, color);
                if (w > 1) g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
            }
            return;
        }
        g.fill(x + 2, y, x + w - 2, y + 1, color);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + 1, y + h - 2, color);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, color);
        // The diagonal corner pixels join the edges.
        g.fill(x + 1, y + 1, x + 2, y + 2, color);
        g.fill(x + w - 2, y + 1, x + w - 1, y + 2, color);
        g.fill(x + 1, y + h - 2, x + 2, y + h - 1, color);
        g.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, color);
    }

    /**
     * A box whose short ends are half circles: a dot when w equals h, a rounded bar otherwise.
     * Drawn one row at a time.
     */
    static void capsule(Gfx g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        double r = Math.min(w, h) / 2.0;
        // The straight middle part spans rows [y + r, y + h - r]; rows outside it are inset by the
        // circle of radius r.
        double top = r, bottom = h - r;
        for (int row = 0; row < h; row++) {
            double cy = row + 0.5;
            double dy = cy < top ? top - cy : cy > bottom ? cy - bottom : 0;
            int inset = dy <= 0 ? 0 : (int) Math.round(r - Math.sqrt(Math.max(0, r * r - dy * dy)));
            if (2 * inset >= w) continue;
            g.fill(x + inset, y + row, x + w - inset, y + row + 1, color);
        }
    }

    /** Width of a pill holding {@code text}: the text width plus the padding on both sides. */
    static int pillWidth(class_327 font, class_2561 text) {
        return font.method_27525(text) + 2 * PILL_PAD;
    }

    /**
     * A round box of height {@code h} with {@code text} inside, 6 px from the left and centred
     * vertically. Returns the width, which equals {@link #pillWidth}, so hit rectangles built from
     * pillWidth cover exactly what is drawn.
     */
    static int pill(Gfx g, class_327 font, class_2561 text, int x, int y, int h, int bg, int fg) {
        int w = pillWidth(font, text);
        round(g, x, y, w, h, bg);
        g.text(font, text, x + PILL_PAD, y + (h - 8) / 2, fg, false);
        return w;
    }

    /** The color with its alpha replaced by {@code alpha} (0 to 255). */
    static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /** Blends two ARGB colors channel by channel; t runs from 0 (a) to 1 (b). */
    static int lerp(int a, int b, float t) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            out |= (Math.round(ca + (cb - ca) * t) & 0xFF) << shift;
        }
        return out;
    }

    /** Whether the point lies in the rectangle, left and top edges included, right and bottom not. */
    static boolean inside(double px, double py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * A 24 by 12 switch at x, y. knob runs from 0 (off, knob left) to 1 (on, knob right) and blends
     * the track from the off gray to {@code onColor}. A locked switch gets a dim knob, an inactive
     * one is drawn at half strength, and hover on an active switch adds a faint rim.
     */
    static void toggle(Gfx g, int x, int y, float knob, int onColor, boolean locked, boolean active,
            boolean hover) {
        if (hover && active) {
            // A faint capsule 1 px larger on every side; the track covers all but its rim.
            capsule(g, x - 1, y - 1, 26, 14, 0x40FFFFFF);
        }
        int track = lerp(TOGGLE_OFF, onColor, knob);
        int dot = locked ? 0xFF9AA1AB : 0xFFF3F5F7;
        if (!active) {
            track = withAlpha(track, (track >>> 24) / 2);
            dot = withAlpha(dot, (dot >>> 24) / 2);
        }
        capsule(g, x, y, 24, 12, track);
        // The 8 px knob travels from 2 px inside the left end to 2 px inside the right end.
        int kx = x + 2 + Math.round(knob * (24 - 8 - 4));
        capsule(g, kx, y + 2, 8, 8, dot);
    }

    /** A 1 px dashed frame around the box: 4 px dashes with 3 px gaps. */
    static void dashed(Gfx g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        for (int i = 0; i < w; i += 7) {
            int end = Math.min(x + w, x + i + 4);
            g.fill(x + i, y, end, y + 1, color);
            g.fill(x + i, y + h - 1, end, y + h, color);
        }
        // The side dashes leave out the top and bottom rows, which the horizontal dashes own.
        for (int i = 1; i < h - 1; i += 7) {
            int end = Math.min(y + h - 1, y + i + 4);
            g.fill(x, y + i, x + 1, end, color);
            g.fill(x + w - 1, y + i, x + w, end, color);
        }
    }

    /** A small 8 by 8 magnifier glyph: a 6 px ring at x, y with a handle towards the lower right. */
    static void magnifier(Gfx g, int x, int y, int color) {
        // Ring.
        g.fill(x + 1, y, x + 5, y + 1, color);
        g.fill(x + 1, y + 5, x + 5, y + 6, color);
        g.fill(x, y + 1, x + 1, y + 5, color);
        g.fill(x + 5, y + 1, x + 6, y + 5, color);
        // Handle.
        g.fill(x + 5, y + 5, x + 6, y + 6, color);
        g.fill(x + 6, y + 6, x + 7, y + 7, color);
        g.fill(x + 7, y + 7, x + 8, y + 8, color);
    }
}
