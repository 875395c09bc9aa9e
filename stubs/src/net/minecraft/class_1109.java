/* Stand-in for Minecraft's class_1109 (a sound to play) in the LanvoZo stand-in host. */
package net.minecraft;

public class class_1109 {
    private class_1109() {
    }

    /** A UI sound at the given pitch; the sound manager plays nothing, so neither is kept. */
    public static class_1109 method_47978(class_3414 sound, float pitch) {
        return new class_1109();
    }
}
