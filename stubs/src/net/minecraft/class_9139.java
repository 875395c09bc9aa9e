/* Stand-in for Minecraft's class_9139 (a packet codec; only its type is used) in the LanvoZo stand-in host. */
package net.minecraft;

public interface class_9139 {
}
