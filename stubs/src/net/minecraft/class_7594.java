/* Stand-in for Minecraft's class_7594 (the client's incoming message handler) in the LanvoZo stand-in host: each message is printed as it arrives. */
package net.minecraft;

public class class_7594 {
    /** A game message: a chat line, or the action bar when overlay is true. */
    public void method_44736(class_2561 message, boolean overlay) {
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }
}
