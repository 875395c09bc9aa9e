/* Stand-in for Minecraft's class_5244 (common screen texts) in the LanvoZo stand-in host. */
package net.minecraft;

public final class class_5244 {
    /** "Done". */
    public static final class_2561 field_24334 = class_2561.method_43471("gui.done");
    /** "Cancel". */
    public static final class_2561 field_24335 = class_2561.method_43471("gui.cancel");
    /** "Back". */
    public static final class_2561 field_24339 = class_2561.method_43471("gui.back");
    /** "OK". */
    public static final class_2561 field_44914 = class_2561.method_43471("gui.ok");

    private class_5244() {
    }
}
