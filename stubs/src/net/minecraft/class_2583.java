/* Stand-in for Minecraft's class_2583 (a text style: color, bold, underline) in the LanvoZo stand-in host. */
package net.minecraft;

public final class class_2583 {
    static final class_2583 EMPTY = new class_2583(null, false, false);

    private final Integer color;
    private final boolean bold;
    private final boolean underline;

    private class_2583(Integer color, boolean bold, boolean underline) {
        this.color = color;
        this.bold = bold;
        this.underline = underline;
    }

    /** With bold set. */
    public class_2583 method_10982(boolean bold) {
        return new class_2583(color, bold, underline);
    }

    /** With underline set. */
    public class_2583 method_30938(boolean underline) {
        return new class_2583(color, bold, underline);
    }

    /** With an RGB color. */
    public class_2583 method_36139(int color) {
        return new class_2583(color, bold, underline);
    }

    @Override
    public String toString() {
        return "Style{color=" + (color == null ? "null" : String.format("#%06X", color & 0xFFFFFF))
                + ", bold=" + bold + ", underline=" + underline + "}";
    }
}
