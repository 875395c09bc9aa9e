/* Stand-in for Minecraft's class_2535 (networking code; only its name is used) in the LanvoZo stand-in host. */
package net.minecraft;

public class class_2535 {
}
