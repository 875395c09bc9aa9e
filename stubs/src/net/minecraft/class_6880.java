/* Stand-in for Minecraft's class_6880 (a registry entry holder) in the LanvoZo stand-in host. */
package net.minecraft;

public interface class_6880<T> {

    /** Stand-in for class_6880.class_6883 (a registered entry; nothing reads its key or value). */
    final class class_6883<T> implements class_6880<T> {
    }
}
