/*
 * Each method forwards to exactly one member of the given class_310 instance. Callers go through
 * these shims and never reference those members directly, so each member is named in only one
 * place.
 */
package dev.lanvozo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_4071;
import net.minecraft.class_437;
import net.minecraft.class_7594;

/**
 * Small shims over Minecraft client calls.
 */
@Environment(EnvType.CLIENT)
public final class ClientCompat {
    private ClientCompat() {}

    public static class_437 screen(class_310 mc) {
        return mc.field_1755;
    }

    public static void setScreen(class_310 mc, class_437 screen) {
        mc.method_1507(screen);
    }

    public static class_4071 overlay(class_310 mc) {
        return mc.method_18506();
    }

    public static class_7594 chat(class_310 mc) {
        return mc.method_44714();
    }
}
