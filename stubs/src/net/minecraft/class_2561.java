/*
 * Stand-in for Minecraft's class_2561 (chat/UI text) in the LanvoZo stand-in host. A text is a
 * literal string or a translation key with arguments, followed by appended siblings, with a style.
 * Appending and styling change the text itself and return it; method_27661 copies. Translation
 * keys resolve through the loaded mods' assets/<namespace>/lang/en_us.json (host.game.Lang); a
 * missing key reads as the key itself.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import host.game.Lang;

public class class_2561 implements class_5348 {
    /** Literal content, or null for a translation. */
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.EMPTY;

    private class_2561(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** A literal text. */
    public static class_2561 method_43470(String text) {
        return new class_2561(text, null, null);
    }

    /** A translated text. */
    public static class_2561 method_43471(String key) {
        return new class_2561(null, key, new Object[0]);
    }

    /** A translated text with arguments filling its %s / %n$s slots. */
    public static class_2561 method_43469(String key, Object... args) {
        return new class_2561(null, key, args.clone());
    }

    /** An empty text. */
    public static class_2561 method_43473() {
        return new class_2561("", null, null);
    }

    /** A copy with the same content, style and siblings. */
    public class_2561 method_27661() {
        class_2561 copy = new class_2561(literal, key, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    /** Appends a text; returns this text. */
    public class_2561 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    /** Appends a literal string; returns this text. */
    public class_2561 method_27693(String text) {
        return method_10852(method_43470(text));
    }

    /** Sets the color; returns this text. */
    public class_2561 method_54663(int color) {
        style = style.method_36139(color);
        return this;
    }

    /** Changes the style; returns this text. */
    public class_2561 method_27694(UnaryOperator<class_2583> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        append(out);
        return out.toString();
    }

    private void append(StringBuilder out) {
        out.append(literal != null ? literal : Lang.format(key, args));
        for (class_2561 sibling : siblings) {
            sibling.append(out);
        }
    }

    /** A debug form, like the game's, not the displayed string. */
    @Override
    public String toString() {
        String content = literal != null ? "literal{" + literal + "}"
                : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
        return "text{" + content + ", siblings=" + siblings + ", style=" + style + "}";
    }
}
