/* Stand-in for Minecraft's class_1144 (the sound manager) in the LanvoZo stand-in host: sounds are not played or kept. */
package net.minecraft;

public class class_1144 {
    /** Play a sound. */
    public void method_4873(class_1109 sound) {
    }
}
