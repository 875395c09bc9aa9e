/*
 * Caches, per class name, whether the class counts as networking code, and turns keys into strings
 * through their method_29177 result. Two class names match directly. Any other name is loaded
 * without initialization and tested against three base types.
 */
package dev.lanvozo.mc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2535;
import net.minecraft.class_2540;
import net.minecraft.class_2547;
import net.minecraft.class_2596;
import net.minecraft.class_5321;
import net.minecraft.class_9139;

public final class McCore {
  /**
   * The same register method descriptor under two mappings, so injections naming both match
   * whichever one is present at run time.
   */
  public static final String EVENT_REGISTER = "register(Lnet/minecraft/class_2960;Ljava/lang/Object;)V";

  public static final String EVENT_REGISTER_DEV = "register(Lnet/minecraft/resources/ResourceLocation;Ljava/lang/Object;)V";

  private McCore() {
  }

  public static String id(class_5321<?> key) {
    return key.method_29177().toString();
  }

  public static String namespace(class_5321<?> key) {
    return key.method_29177().method_12836();
  }

  private static final Map<String, Boolean> NETWORK = new ConcurrentHashMap<>();

  public static boolean isNetworkClass(String name) {
    // computeIfAbsent caches false results too, so checkNetwork runs at most once per name.
    return NETWORK.computeIfAbsent(name, McCore::checkNetwork);
  }

  private static boolean checkNetwork(String name) {
    if (name.equals(class_2535.class.getName()) || name.equals(class_2540.class.getName())) {
      return true;
    }
    try {
      // Passing false keeps static initializers from running. A name that fails to load or link
      // counts as not networked.
      Class<?> c = Class.forName(name, false, McCore.class.getClassLoader());
      return class_2596.class.isAssignableFrom(c)
          || class_2547.class.isAssignableFrom(c)
          || class_9139.class.isAssignableFrom(c);
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }
}
