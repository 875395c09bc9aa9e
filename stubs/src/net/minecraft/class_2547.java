/* Stand-in for Minecraft's class_2547 (a packet listener; only its type is used) in the LanvoZo stand-in host. */
package net.minecraft;

public interface class_2547 {
}
