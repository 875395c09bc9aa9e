/* Stand-in for Minecraft's class_4068 (something drawn each frame) in the LanvoZo stand-in host. */
package net.minecraft;

public interface class_4068 {
    /** Draw for this frame. */
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
