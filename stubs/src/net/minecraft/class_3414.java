/* Stand-in for Minecraft's class_3414 (a sound event) in the LanvoZo stand-in host. */
package net.minecraft;

public final class class_3414 {
    class_3414() {
    }
}
