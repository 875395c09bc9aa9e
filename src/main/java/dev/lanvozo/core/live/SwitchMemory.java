/*
 * Counts live switches and compares class-metadata memory against a baseline taken at the first
 * switch, so takeHint can ask once per game for a restart.
 */
package dev.lanvozo.core.live;

import java.lang.management.ManagementFactory;

/**
 * Watches the memory used by class metadata across live switches, to hint at a restart when it has grown much.
 *
 * <p>
 * The baseline is taken at the first switch; after {@value #HINT_SWITCHES} switches and a growth of at least
 * {@link #HINT_BYTES} bytes over it, the hint is given once per game.
 */
public final class SwitchMemory
{

  static final long HINT_BYTES = 64L * 1024 * 1024; // 64 MB above the baseline
  static final int HINT_SWITCHES = 100;

  /**
   * -1 means no switch has happened yet, and takeHint refuses while it stays so.
   */
  private static long baseline = -1;
  private static int switches;
  private static boolean hinted;

  private SwitchMemory()
  {
  }

  /** Notes one switch; the first one remembers the baseline that is counted from. */
  public static synchronized void switched()
  {
    if (SwitchMemory.baseline < 0) {
      SwitchMemory.baseline = SwitchMemory.metaspace();
    }
    SwitchMemory.switches++;
  }

  public static synchronized int switches()
  {
    return SwitchMemory.switches;
  }

  /** Whether the player should be asked for a restart now. At most once per game. */
  public static synchronized boolean takeHint()
  {
    if (SwitchMemory.hinted
        || SwitchMemory.switches < SwitchMemory.HINT_SWITCHES
        || SwitchMemory.baseline < 0) {
      return false;
    }
    // Example: baseline 200 MB, now 250 MB: growth 50 MB is under 64 MB, so no hint yet.
    if (SwitchMemory.metaspace() - SwitchMemory.baseline < SwitchMemory.HINT_BYTES) {
      return false;
    }
    SwitchMemory.hinted = true;
    return true;
  }

  /** Memory used by class metadata: the Metaspace pool, which already counts the class space. */
  static long metaspace()
  {
    long used = 0;
    for (var pool : ManagementFactory.getMemoryPoolMXBeans()) {
      var name = pool.getName();
      // Pool names are matched by substring, and every matching pool's used bytes are added up.
      if (name.contains("Metaspace")) {
        used += pool.getUsage().getUsed();
      }
    }
    return used;
  }
}
