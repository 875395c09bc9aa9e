/* Stand-in for Minecraft's class_370 (a system toast) in the LanvoZo stand-in host. */
package net.minecraft;

public class class_370 {
    private class_370() {
    }

    /** Show a toast of this kind with a title and a body. */
    public static void method_1990(class_374 manager, class_9037 type, class_2561 title, class_2561 body) {
        manager.show(title, body);
    }

    /** Stand-in for class_370.class_9037 (a kind of system toast, with how long it stays). */
    public static final class class_9037 {
        /** The duration is not kept: the host prints a toast once and does not show it over time. */
        public class_9037(long displayDuration) {
        }
    }
}
