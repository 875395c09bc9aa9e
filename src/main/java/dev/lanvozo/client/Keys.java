/*
 * Named GLFW codes for input checks. Keyboard and mouse codes are separate spaces, so MOUSE_LEFT 0
 * never collides with a key.
 */
package dev.lanvozo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** GLFW key and mouse button codes. */
@Environment(EnvType.CLIENT)
public final class Keys {
    /**
     * GLFW letter codes equal the uppercase ASCII values, so H is 72.
     */
    public static final int H = 72, F = 70, P = 80,
            ESCAPE = 256, ENTER = 257, KP_ENTER = 335,
            UP = 265, DOWN = 264;
    public static final int MOUSE_LEFT = 0;

    private Keys() {}
}
