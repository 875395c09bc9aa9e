/* Stand-in for Minecraft's class_5348 (text that can be read as a plain string) in the LanvoZo stand-in host. */
package net.minecraft;

public interface class_5348 {
    String getString();
}
