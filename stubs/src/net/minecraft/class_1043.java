/* Stand-in for Minecraft's class_1043 (a texture built from an image at run time) in the LanvoZo stand-in host. */
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 {
    private final Supplier<String> label;
    private final class_1011 image;

    public class_1043(Supplier<String> label, class_1011 image) {
        this.label = label;
        this.image = image;
    }
}
