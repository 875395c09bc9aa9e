/*
 * Gathers stateless static helpers that forward to Fabric API and Minecraft client calls:
 * registering a key binding, adding a widget to a screen's button list, registering a
 * runtime-built texture, showing a toast, and a style pass-through. The helpers do not depend on
 * each other, except that registerTexture builds its texture through the reflective texture
 * helper. The texture id comes back as a plain Object, which Gfx.image later casts back.
 */
package dev.lanvozo.client.mc;

import java.nio.file.Path;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_370;
import net.minecraft.class_437;

/**
 * Small client helpers for keybindings, screen widgets, textures, toasts and styles.
 */
@Environment(EnvType.CLIENT)
public final class ClientApi {

  private ClientApi() {}

  // ---- keybindings ----

  public static class_304 registerKey(String name, int key, String modId) {
    // The binding goes into the mod's own "key.category.<modId>.main" category.
    return KeyBindingHelper.registerKeyBinding(new class_304(name, key, "key.category." + modId + ".main"));
  }

  // ---- widgets ----
  public static void addWidget(class_437 screen, class_339 widget) {
    Screens.getButtons(screen).add(widget);
  }

  // ---- textures: dynamic (runtime-built) texture registration ----

  /**
   * Register a runtime-built texture under {@code namespace:path} and return its id.
   */
  public static Object registerTexture(String namespace, String path, class_1011 image, Supplier<String> label) {
    // The id is returned as Object, and Gfx.image casts its texture argument back to class_2960,
    // so only ids from here (or other class_2960 values) may be passed there; anything else throws
    // ClassCastException.
    class_2960 id = class_2960.method_60655(namespace, path);
    class_310.method_1551().method_1531().method_4616(id, texture(image, label));
    return id;
  }

  private static class_1043 texture(class_1011 image, Supplier<String> label) {
    // Use the (Supplier<String>, image) constructor where it exists, else the image-only one.
    try {
      // getConstructor throws NoSuchMethodException when the two-argument form is absent, which
      // selects the fallback. Any other reflective failure, including an exception thrown by the
      // constructor itself, ends up as an IllegalStateException.
      return class_1043.class.getConstructor(Supplier.class, class_1011.class).newInstance(label, image);
    } catch (NoSuchMethodException absent) {
      try {
        // On this path the label supplier is never used.
        return class_1043.class.getConstructor(class_1011.class).newInstance(image);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public static void toast(class_310 mc, class_370.class_9037 id, class_2561 title, class_2561 message) {
    class_370.method_1990(mc.method_1566(), id, title, message);
  }

  // ---- style: opening a file from a style is not supported, so the style is returned unchanged ----
  public static class_2583 openFile(class_2583 style, Path file) {
    // The file argument is ignored.
    return style;
  }
}
