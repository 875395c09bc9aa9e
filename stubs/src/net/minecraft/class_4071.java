/* Stand-in for Minecraft's class_4071 (an overlay drawn over everything, such as the loading overlay) in the LanvoZo stand-in host. */
package net.minecraft;

public abstract class class_4071 {
    /** Stand-in: the overlay's tick; true once it is done and can be removed. */
    public abstract boolean tick();
}
