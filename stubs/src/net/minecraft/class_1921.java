/* Stand-in for Minecraft's class_1921 (a render layer) in the LanvoZo stand-in host. */
package net.minecraft;

public final class class_1921 {
    private class_1921() {
    }

    /** The GUI layer for a texture. */
    public static class_1921 method_62277(class_2960 texture) {
        return new class_1921();
    }
}
