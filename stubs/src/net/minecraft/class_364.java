/* Stand-in for Minecraft's class_364 (a GUI element that takes input) in the LanvoZo stand-in host. */
package net.minecraft;

public interface class_364 {
    /** Mouse button pressed; true when handled. */
    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    /** Mouse button released; true when handled. */
    default boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    /** Mouse dragged with a button held; true when handled. */
    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    /** Mouse wheel; true when handled. */
    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    /** Key pressed (GLFW key code); true when handled. */
    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** Character typed; true when handled. */
    default boolean method_25400(char chr, int modifiers) {
        return false;
    }

    /** Whether the point is over this element. */
    default boolean method_25405(double mouseX, double mouseY) {
        return false;
    }

    /** Set the focus. */
    void method_25365(boolean focused);

    /** Whether focused. */
    boolean method_25370();
}
