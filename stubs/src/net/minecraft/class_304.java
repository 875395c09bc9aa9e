/*
 * Stand-in for Minecraft's class_304 (a key binding) in the LanvoZo stand-in host. Every binding
 * is kept by name in field_1657; method_1426 rebuilds the key-code lookup from that map, and a key
 * press with no screen open counts one press on the binding its code looks up (read back with
 * method_1436).
 */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import host.game.Keys;

public class class_304 {
    /** Every binding by name. */
    private static final Map<String, class_304> field_1657 = new HashMap<>();
    /** Key code to binding, rebuilt by method_1426. */
    private static final Map<Integer, class_304> BY_CODE = new HashMap<>();

    private final String name;
    private final int code;
    private boolean pressed;
    private int timesPressed;

    public class_304(String name, int code, String category) {
        this.name = name;
        this.code = code;
        synchronized (field_1657) {
            field_1657.put(name, this);
            BY_CODE.put(code, this);
        }
    }

    /** Rebuild the key-code lookup from the bindings by name. */
    public static void method_1426() {
        synchronized (field_1657) {
            BY_CODE.clear();
            for (class_304 binding : field_1657.values()) {
                BY_CODE.put(binding.code, binding);
            }
        }
    }

    /** Stand-in: the key with this code went down (no screen open); returns the binding pressed, or null. */
    public static class_304 press(int code) {
        class_304 binding;
        synchronized (field_1657) {
            binding = BY_CODE.get(code);
        }
        if (binding != null) {
            binding.timesPressed++;
            binding.method_23481(true);
        }
        return binding;
    }

    /** Stand-in: the key with this code went up. */
    public static void release(int code) {
        class_304 binding;
        synchronized (field_1657) {
            binding = BY_CODE.get(code);
        }
        if (binding != null) {
            binding.method_23481(false);
        }
    }

    /** Consume one press; false when none is left. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** Set whether the key is held. */
    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    /** The binding's name (a translation key). */
    public String method_1431() {
        return name;
    }

    /** The bound key's name for display. */
    public class_2561 method_16007() {
        return class_2561.method_43470(Keys.displayName(code));
    }

    @Override
    public String toString() {
        return "KeyBinding[" + name + " = " + Keys.displayName(code) + "]";
    }
}
