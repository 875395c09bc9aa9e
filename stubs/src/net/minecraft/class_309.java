/* Stand-in for Minecraft's class_309 (keyboard input, which also holds the clipboard) in the LanvoZo stand-in host: setting the clipboard prints it. */
package net.minecraft;

public class class_309 {
    /** Set the clipboard. */
    public void method_1455(String text) {
        System.out.println("[clipboard] " + text);
    }
}
