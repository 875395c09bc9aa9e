/*
 * Stand-in for Minecraft's class_437 (a screen) in the LanvoZo stand-in host. method_25423 sizes
 * the screen, drops its widgets and focus, runs method_25426 (the screen adds its widgets there)
 * and then fires Fabric's ScreenEvents.AFTER_INIT. Input goes to the widgets: a click to the first
 * one that takes it (which gets the focus), keys and typed characters to the focused one; Escape
 * closes the screen. The client draws a frame as method_25420 (background) then method_25394,
 * which draws the added widgets.
 */
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.game.Host;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public abstract class class_437 implements class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;

    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Size the screen for the client and build it. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        drawables.clear();
        method_25395(null);
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    /** Add the screen's widgets. */
    protected void method_25426() {
    }

    /** Once per client tick while shown. */
    public void method_25393() {
    }

    /** Close: back to no screen. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** Stand-in: whether Escape closes the screen. */
    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** Files dropped on the window. */
    public void method_29638(List<Path> paths) {
    }

    /** Whether Control is held. */
    public static boolean method_25441() {
        return Host.controlDown();
    }

    /** Add a widget that is drawn and takes input. */
    protected <T extends class_364 & class_4068> T method_37063(T widget) {
        drawables.add(widget);
        children.add(widget);
        return widget;
    }

    /** Remove a widget. */
    protected void method_37066(class_364 widget) {
        children.remove(widget);
        if (widget instanceof class_4068 drawable) {
            drawables.remove(drawable);
        }
    }

    /** The widgets taking input, in the order they were added. */
    public List<? extends class_364> method_25396() {
        return children;
    }

    /** The focused element, or null. */
    public class_364 method_25399() {
        return focused;
    }

    /** Move the focus. */
    public void method_25395(class_364 element) {
        if (focused != null) {
            focused.method_25365(false);
        }
        if (element != null) {
            element.method_25365(true);
        }
        focused = element;
    }

    /** Focus the element the screen starts with. */
    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    /** Background. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : List.copyOf(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) {
                    dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) {
                return focused.method_25406(mouseX, mouseY, button);
            }
        }
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25405(mouseX, mouseY) && child.method_25406(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return focused != null && dragging && button == 0
                && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontal, vertical)) {
                return true;
            }
        }
        return false;
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }
}
