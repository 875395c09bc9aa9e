/* Stand-in for Minecraft's class_7919 (a widget tooltip) in the LanvoZo stand-in host. */
package net.minecraft;

public final class class_7919 {
    final class_2561 text;

    private class_7919(class_2561 text) {
        this.text = text;
    }

    /** A tooltip showing the text. */
    public static class_7919 method_47407(class_2561 text) {
        return new class_7919(text);
    }
}
