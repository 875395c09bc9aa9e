/*
 * Reports HUD elements as a live hook that never ties anything to a mod, so count is always zero
 * and disable hands back a restore action that does nothing.
 */
package dev.lanvozo.client.live;

import dev.lanvozo.core.live.LiveHook;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Live hook for HUD elements. HUD elements are not attributed to mods, so nothing is counted and
 * disabling does nothing.
 */
@Environment(EnvType.CLIENT)
public final class HudGate implements LiveHook {

  /**
   * Single shared instance; the private constructor keeps it the only one.
   */
  public static final HudGate INSTANCE = new HudGate();

  private HudGate() {}

  @Override
  public String name() {
    return "HUD elements";
  }

  @Override
  public int count(String modId) {
    return 0;
  }

  @Override
  public Runnable disable(String modId) {
    return () -> {};
  }
}
