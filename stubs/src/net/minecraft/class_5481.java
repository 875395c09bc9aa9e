/* Stand-in for Minecraft's class_5481 (one laid-out line of text, as the font's wrapping returns it) in the LanvoZo stand-in host. */
package net.minecraft;

public final class class_5481 {
    final String text;

    class_5481(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
