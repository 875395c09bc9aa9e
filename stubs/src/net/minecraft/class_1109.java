/* Stand-in for Minecraft's class_1109 (a sound to play) in the LanvoZo stand-in host. */
package net.minecraft;

public class class_1109 {
    private final class_3414 sound;
    private final float pitch;

    private class_1109(class_3414 sound, float pitch) {
        this.sound = sound;
        this.pitch = pitch;
    }

    /** A UI sound at the given pitch. */
    public static class_1109 method_47978(class_3414 sound, float pitch) {
        return new class_1109(sound, pitch);
    }
}
