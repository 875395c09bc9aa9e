/* Stand-in for Minecraft's class_3417 (the game's sound events) in the LanvoZo stand-in host. */
package net.minecraft;

public final class class_3417 {
    /** The UI button click (ui.button.click). */
    public static final class_3414 field_15015 = new class_3414();

    private class_3417() {
    }
}
