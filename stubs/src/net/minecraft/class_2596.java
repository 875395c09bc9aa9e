/* Stand-in for Minecraft's class_2596 (a packet; only its type is used) in the LanvoZo stand-in host. */
package net.minecraft;

public interface class_2596 {
}
