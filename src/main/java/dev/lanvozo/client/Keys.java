/*
 * Named GLFW codes for input checks. Keyboard and mouse codes are separate spaces, so MOUSE_LEFT 0
 * never collides with a key.
 */
package dev.lanvozo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.glfw.GLFW;

/** GLFW key and mouse button codes. */
@Environment(EnvType.CLIENT)
public final class Keys {
    public static final int H = GLFW.GLFW_KEY_H, F = GLFW.GLFW_KEY_F, P = GLFW.GLFW_KEY_P,
            ESCAPE = GLFW.GLFW_KEY_ESCAPE, ENTER = GLFW.GLFW_KEY_ENTER, KP_ENTER = GLFW.GLFW_KEY_KP_ENTER,
            UP = GLFW.GLFW_KEY_UP, DOWN = GLFW.GLFW_KEY_DOWN;
    public static final int MOUSE_LEFT = GLFW.GLFW_MOUSE_BUTTON_LEFT;

    private Keys() {}
}
