/* Stand-in for Minecraft's class_1060 (the texture manager) in the LanvoZo stand-in host: registered textures are not kept. */
package net.minecraft;

public class class_1060 {
    /** Register a texture under an id. */
    public void method_4616(class_2960 id, class_1043 texture) {
    }
}
