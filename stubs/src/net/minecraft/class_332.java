/*
 * Stand-in for Minecraft's class_332 (the GUI draw context) in the LanvoZo stand-in host. Nothing
 * is rendered: every text draw is recorded with its on-screen box (after the pose's translation and
 * scale, and only when its centre is inside the current scissor); fills, gradients and textures
 * record nothing.
 */
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

import host.game.DrawnText;

public class class_332 {
    private final int screenWidth;
    private final int screenHeight;
    private final class_4587 pose = new class_4587();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();

    /** Stand-in constructor: a context for a GUI of the given scaled size. */
    public class_332(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /** Stand-in: the texts drawn so far, in draw order. */
    public List<DrawnText> drawnTexts() {
        return texts;
    }

    /** Pose stack. */
    public class_4587 method_51448() {
        return pose;
    }

    /** Fill a rectangle. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    /** Fill a rectangle with a vertical gradient. */
    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) {
    }

    /** Draw a texture region. */
    public void method_25302(Function<class_2960, class_1921> layers, class_2960 texture, int x, int y, float u, float v,
            int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    /** Flush what was drawn so far. */
    public void method_51452() {
    }

    /** Start clipping to a rectangle (within any clip already active). */
    public void method_44379(int x1, int y1, int x2, int y2) {
        int[] box = {Math.round(pose.x(x1)), Math.round(pose.y(y1)), Math.round(pose.x(x2)), Math.round(pose.y(y2))};
        int[] outer = scissors.peek();
        if (outer != null) {
            box = new int[] {Math.max(box[0], outer[0]), Math.max(box[1], outer[1]),
                    Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
        }
        scissors.push(box);
    }

    /** End the last clip. */
    public void method_44380() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    /** Draw a string; returns the x after it. */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        record(font, text, x, y);
        return x + font.method_1727(text);
    }

    /** Draw a text; returns the x after it. */
    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.getString(), x, y, color, shadow);
    }

    /** Draw a laid-out line; returns the x after it. */
    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.text, x, y, color, shadow);
    }

    /** Draw a string centred on x, with shadow. */
    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        method_51433(font, text, centerX - font.method_1727(text) / 2, y, color, true);
    }

    /** Draw a text centred on x, with shadow. */
    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_25300(font, text.getString(), centerX, y, color);
    }

    /** Draw a text wrapped to a width, one line every 9 pixels. */
    public void method_51440(class_327 font, class_5348 text, int x, int y, int width, int color, boolean shadow) {
        for (class_5481 line : font.method_1728(text, width)) {
            method_51430(font, line, x, y, color, shadow);
            y += class_327.LINE_HEIGHT;
        }
    }

    /** Draw a tooltip next to the mouse; it is kept on screen. */
    public void method_51447(class_327 font, List<class_5481> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int width = 0;
        for (class_5481 line : lines) {
            width = Math.max(width, font.method_1727(line.text));
        }
        int height = lines.size() == 1 ? 8 : 10 * lines.size() - 2;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width > screenWidth) {
            x = Math.max(4, mouseX - 16 - width);
        }
        if (y + height + 3 > screenHeight) {
            y = screenHeight - height - 3;
        }
        y = Math.max(4, y);
        // Tooltips are drawn untransformed and unclipped, above everything.
        for (class_5481 line : lines) {
            if (!line.text.isEmpty()) {
                texts.add(new DrawnText(x, y, font.method_1727(line.text), 8, line.text));
            }
            y += 10;
        }
    }

    private void record(class_327 font, String text, int x, int y) {
        if (text.isEmpty()) {
            return;
        }
        int left = Math.round(pose.x(x));
        int top = Math.round(pose.y(y));
        int width = Math.round(font.method_1727(text) * pose.scaleX());
        int height = Math.round(8 * pose.scaleY());
        int[] clip = scissors.peek();
        if (clip != null) {
            int cx = left + width / 2;
            int cy = top + height / 2;
            if (cx < clip[0] || cx >= clip[2] || cy < clip[1] || cy >= clip[3]) {
                return;
            }
        }
        texts.add(new DrawnText(left, top, width, height, text));
    }
}
