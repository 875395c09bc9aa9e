/* Stand-in for Minecraft's class_9248 (registration info passed with a registry entry) in the LanvoZo stand-in host. */
package net.minecraft;

public final class class_9248 {
    public class_9248() {
    }
}
