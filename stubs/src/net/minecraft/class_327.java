/*
 * Stand-in for Minecraft's class_327 (the font) in the LanvoZo stand-in host: every character is
 * 6 pixels wide and a line is 9 pixels high.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    /** Width of every character. */
    public static final int CHAR_WIDTH = 6;
    /** Height of a line. */
    public static final int LINE_HEIGHT = 9;

    /** Width of a string. */
    public int method_1727(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** Width of a text. */
    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    /** The longest start of the string that fits in the width. */
    public String method_27523(String text, int width) {
        int chars = Math.max(0, width / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        if (count <= chars) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** The text broken into lines no wider than the width: at spaces, at line breaks, and inside words too long for a line. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (method_1727(candidate) <= width) {
                    line = candidate;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(new class_5481(line));
                }
                while (method_1727(word) > width && word.codePointCount(0, word.length()) > 1) {
                    String head = method_27523(word, width);
                    if (head.isEmpty()) {
                        head = word.substring(0, word.offsetByCodePoints(0, 1));
                    }
                    lines.add(new class_5481(head));
                    word = word.substring(head.length());
                }
                line = word;
            }
            lines.add(new class_5481(line));
        }
        return lines;
    }
}
