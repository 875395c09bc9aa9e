/* Stand-in for Minecraft's class_374 (the toast manager) in the LanvoZo stand-in host: each toast is printed when it is shown and not kept. */
package net.minecraft;

public class class_374 {
    /** Stand-in: show a toast. */
    void show(class_2561 title, class_2561 body) {
        System.out.println("[toast] " + title.getString() + (body == null ? "" : " | " + body.getString()));
    }
}
