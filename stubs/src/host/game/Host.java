/*
 * Part of the LanvoZo stand-in host (Minecraft side): the window as the client sees it (a fixed
 * 854x480 window at GUI scale 2, so screens are 427x240; -Dhost.guiWidth and -Dhost.guiHeight give
 * the scaled size of a bigger window), the mouse position, the held modifier
 * keys, and the console's input waiting for the next frame. The client runs that input at the
 * start of each frame (class_310.method_1523), where the real game polls its window events.
 */
package host.game;

import java.util.ArrayDeque;
import java.util.Queue;

public final class Host {
    /** Scaled GUI size of the 854x480 window at GUI scale 2, unless set. */
    public static final int WIDTH = Integer.getInteger("host.guiWidth", 427);
    public static final int HEIGHT = Integer.getInteger("host.guiHeight", 240);

    /** GLFW modifier bits. */
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CONTROL = 2;
    public static final int MOD_ALT = 4;

    private static final Queue<Runnable> INPUT = new ArrayDeque<>();
    private static int mouseX = -1;
    private static int mouseY = -1;
    private static int modifiers;
    private static boolean throwNext;

    private Host() {
    }

    public static int mouseX() {
        return mouseX;
    }

    public static int mouseY() {
        return mouseY;
    }

    public static void moveMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    public static boolean controlDown() {
        return (modifiers & MOD_CONTROL) != 0;
    }

    static void setModifiers(int held) {
        modifiers = held;
    }

    /** Input for the next frame. */
    static void input(Runnable action) {
        synchronized (INPUT) {
            INPUT.add(action);
        }
    }

    static void throwInNextFrame() {
        throwNext = true;
    }

    /** Called by the client at the start of a frame: runs the waiting input, then throws if asked to. */
    public static void pollInput() {
        while (true) {
            Runnable action;
            synchronized (INPUT) {
                action = INPUT.poll();
            }
            if (action == null) {
                break;
            }
            action.run();
        }
        if (throwNext) {
            throwNext = false;
            throw new RuntimeException("Thrown inside a frame by the console's throw command");
        }
    }
}
