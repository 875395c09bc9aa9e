/* Stand-in for Minecraft's class_1043 (a texture built from an image at run time) in the LanvoZo stand-in host: nothing is uploaded, so nothing is kept. */
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 {
    public class_1043(Supplier<String> label, class_1011 image) {
    }
}
