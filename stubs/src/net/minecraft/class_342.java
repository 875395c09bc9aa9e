/*
 * Stand-in for Minecraft's class_342 (a one-line text field) in the LanvoZo stand-in host. While
 * focused it takes typed characters and Backspace, Delete, Left, Right, Home and End; every change
 * of the text is reported to the change listener. It draws its text, or its placeholder while
 * empty.
 */
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int cursor;
    private int maxLength = 32;
    private boolean drawsBackground = true;
    private int editableColor = 0xE0E0E0;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Whether a background box is drawn. */
    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    /** Text color. */
    public void method_1868(int color) {
        this.editableColor = color;
    }

    /** Text shown while the field is empty. */
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    /** Longest text accepted; a longer text is cut. */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, text.length());
            changed();
        }
    }

    /** Listener told the new text on every change. */
    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    /** Replace the text (cut to the maximum length); the cursor goes to the end. */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursor = this.text.length();
        changed();
    }

    /** The text. */
    public String method_1882() {
        return text;
    }

    private void changed() {
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }

    private boolean editable() {
        return field_22764 && method_25370();
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        cursor = text.length();
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!editable() || chr < ' ' || chr == 127) {
            return false;
        }
        if (text.length() < maxLength) {
            text = text.substring(0, cursor) + chr + text.substring(cursor);
            cursor++;
            changed();
        }
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!editable()) {
            return false;
        }
        switch (keyCode) {
            case 259 -> { // Backspace
                if (cursor > 0) {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case 261 -> { // Delete
                if (cursor < text.length()) {
                    text = text.substring(0, cursor) + text.substring(cursor + 1);
                    changed();
                }
            }
            case 262 -> cursor = Math.min(text.length(), cursor + 1); // Right
            case 263 -> cursor = Math.max(0, cursor - 1); // Left
            case 268 -> cursor = 0; // Home
            case 269 -> cursor = text.length(); // End
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426() + (drawsBackground ? 4 : 0);
        int y = method_46427() + (drawsBackground ? (field_22759 - 8) / 2 : 0);
        int width = field_22758 - (drawsBackground ? 8 : 0);
        if (text.isEmpty()) {
            if (placeholder != null) {
                context.method_51433(font, font.method_27523(placeholder.getString(), width), x, y, 0xFF707070, true);
            }
        } else {
            context.method_51433(font, font.method_27523(text, width), x, y, editableColor, true);
        }
    }
}
