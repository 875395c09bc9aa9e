/*
 * Puts an error on the last live switch and undoes that switch instead of letting the game crash.
 * recordSwitch stores the switch with its nanoTime and clears used. When the game fails, tryRescue
 * checks the age and the stack traces, then calls the Undo set through setUndo, writes a report
 * under lanvozo-reports and marks the switched mods as broken live in LiveSwitcher. The result
 * is kept as lastRescue, and the unseen flag makes takeUnseenRescue hand it out once. All state is
 * in volatile fields, and each new switch replaces the last one.
 */
package dev.lanvozo.core.live;

import dev.lanvozo.core.AgentBridge;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When a mod is turned live, the game can fail because of it. Then the switch is undone instead of letting the game
 * crash.
 *
 * <p>
 * An error counts as caused by the last switch when it comes soon after the switch, or a while after it and mentions
 * a switched mod. Each switch is undone at most once; other errors are left alone.
 */
public final class SwitchGuard
{

  private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

  /** errors this soon after a switch count as caused by it. */
  private static final long SOON_NANOS = 30L * 1000 * 1000 * 1000;
  /** an error this soon after a switch still counts, if it mentions a mod that was switched. */
  private static final long RELATED_NANOS = 10L * 60 * 1000 * 1000 * 1000;

  /**
   * Time format without colons or spaces, used in report file names.
   */
  private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

  private static volatile Switch last;
  /**
   * Set once a rescue has taken the last switch, and cleared only by recordSwitch, so each switch
   * is undone at most once.
   */
  private static volatile boolean used;
  private static volatile Rescue lastRescue;
  private static volatile boolean unseen;

  private SwitchGuard()
  {
  }

  /**
   * at is a System.nanoTime value, only meaningful as a difference from another nanoTime in the
   * same run.
   */
  public record Switch(List<String> mods, boolean off, String source, long at)
  {
  }

  /**
   * What a rescue found out: which switch it undid, the error in short, the mod the error came from when it can be
   * told and is not one of the switched mods, the report file, and whether the undo worked.
   */
  public record Rescue(Switch undone, String error, String culprit, Path report, boolean undoWorked)
  {
  }

  /** Undoes one switch; returns the problems, or an empty list when it worked. */
  @FunctionalInterface public interface Undo
  {
    List<String> undo(Switch switched);
  }

  /**
   * Until setUndo is called every rescue still runs, but it records this single problem and counts
   * as failed.
   */
  private static volatile Undo undo = s -> List.of("no undo available");

  public static void setUndo(Undo action)
  {
    SwitchGuard.undo = action;
  }

  /** Notes that these mods were switched now, so an error that comes soon can be put on that switch. */
  public static void recordSwitch(List<String> mods, boolean off, String source)
  {
    if (mods.isEmpty()) {
      // An empty switch is ignored, so the previous switch, and whether it was used, stays as it
      // was.
      return;
    }
    SwitchGuard.last = new Switch(List.copyOf(mods), off, source, System.nanoTime());
    // A new switch can be rescued once, even if the previous one already was.
    SwitchGuard.used = false;
  }

  /**
   * The last rescue, once, if it has not been taken yet; otherwise {@code null}.
   */
  public static Rescue takeUnseenRescue()
  {
    // Clearing the flag means a second call returns null until a new rescue sets it again;
    // lastRescue still returns the value.
    if (!SwitchGuard.unseen) {
      return null;
    }
    SwitchGuard.unseen = false;
    return SwitchGuard.lastRescue;
  }

  /** The last rescue of this game, or {@code null}. */
  public static Rescue lastRescue()
  {
    return SwitchGuard.lastRescue;
  }

  /**
   * If the error is likely caused by the last switch, undoes that switch, writes a report and marks the switched
   * mods as broken live.
   *
   * @return {@code true} when the error was handled this way, {@code false} when it is not put on the last switch.
   */
  public static boolean tryRescue(Throwable error)
  {
    var s = SwitchGuard.last;
    // Virtual machine errors such as running out of memory are never handled here and go on as
    // before.
    if (s == null || SwitchGuard.used || error instanceof VirtualMachineError) {
      return false;
    }
    // For example, an error 45 s after the switch is past thirty seconds but within ten minutes,
    // so it counts only if its traces mention a switched mod; one at 5 s counts always.
    var age = System.nanoTime() - s.at();
    var related = age < SwitchGuard.SOON_NANOS
        || (age < SwitchGuard.RELATED_NANOS && SwitchGuard.mentions(error, s.mods()));
    if (!related) {
      return false;
    }
    // Marked used before the undo runs, so an error raised during the undo or the report, or at
    // the same time on another thread, cannot trigger a second rescue.
    synchronized (SwitchGuard.class) {
      if (SwitchGuard.used) {
        return false;
      }
      SwitchGuard.used = true;
    }

    SwitchGuard.LOGGER.error("The game failed after LanvoZo turned {} {}; undoing that switch instead of crashing",
        s.mods(), s.off() ? "off" : "on", error);
    List<String> problems;
    try {
      problems = SwitchGuard.undo.undo(s);
    } catch (RuntimeException | LinkageError e) {
      // A failing undo becomes a problem entry, so the rescue still finishes, writes its report
      // and returns true.
      problems = List.of(e.toString());
    }
    var worked = problems.isEmpty();
    var report = SwitchGuard.writeReport(s, error, problems);
    var culprit = SwitchGuard.culprit(error);
    // a switched mod is already named as the undone switch, not as culprit
    if (culprit != null && s.mods().contains(culprit)) {
      culprit = null;
    }
    // report is null when writing it failed.
    SwitchGuard.lastRescue = new Rescue(s, SwitchGuard.shortText(error), culprit, report, worked);
    for (var mod : s.mods()) {
      LiveSwitcher.markBrokeLive(mod, SwitchGuard.shortText(error));
    }
    // Set after lastRescue is stored, so a caller that sees the flag also finds this rescue.
    SwitchGuard.unseen = true;

    if (!worked) {
      SwitchGuard.LOGGER.error("Undoing the switch failed: {}", problems);
    }
    return true;
  }

  // The mod the error came from: the first mod that is not infrastructure
  // and owns a class in the stack traces along the cause chain.

  static String culprit(Throwable error)
  {
    // The seen set stops the walk when a cause repeats, so a cyclic cause chain does not loop.
    var seen = new LinkedHashSet<Throwable>();
    for (var t = error; t != null && seen.add(t); t = t.getCause()) {
      for (var e : t.getStackTrace()) {
        // Frames are read from the top of each trace, outermost error first, so the innermost
        // failing mod code wins over its callers.
        var owner = ModAttribution.modOf(e.getClassName());
        if (owner != null && !ModAttribution.isInfrastructure(owner)) {
          return owner;
        }
      }
    }
    return null;
  }

  // Whether the error's stack traces name one of the mods: by the owner of a
  // class, or by a method name that holds the mod id between '$' signs.

  static boolean mentions(Throwable error, List<String> mods)
  {
    // Stops at the first frame that matches.
    var ids = Set.copyOf(mods);
    var seen = new LinkedHashSet<Throwable>();
    for (var t = error; t != null && seen.add(t); t = t.getCause()) {
      for (var e : t.getStackTrace()) {
        var owner = ModAttribution.modOf(e.getClassName());
        if (owner != null && ids.contains(owner)) {
          return true;
        }
        for (var id : ids) {
          // Both spellings are tried, so id "my-mod" matches a method name containing "$my_mod$"
          // or "$my-mod$".
          if (e.getMethodName().contains("$" + id.replace('-', '_') + "$")
              || e.getMethodName().contains("$" + id + "$")) {
            return true;
          }
        }
      }
    }
    return false;
  }
  // One line for the error: the root cause's class and message,
  // cut at 200 characters.

  static String shortText(Throwable error)
  {
    var root = error;
    // The second test stops on a throwable that is its own cause; otherwise the loop walks to the
    // deepest cause.
    while (root.getCause() != null && root.getCause() != root) {
      root = root.getCause();
    }
    var text = root.getClass().getSimpleName() + (root.getMessage() == null ? "" : ": " + root.getMessage());
    // Example: a 250-character text keeps its first 200 characters plus an ellipsis.
    return text.length() > 200 ? text.substring(0, 200) + "…" : text;
  }

  // --- report

  private static Path writeReport(Switch s, Throwable error, List<String> undoProblems)
  {
    var b = new StringBuilder();
    b.append("LanvoZo report - ").append(LocalDateTime.now()).append('\n');
    b.append("=========================================\n\n");

    b.append("What happened\n");
    // Unlike the culprit stored in Rescue, this one is not cleared when it is one of the switched
    // mods.
    var blamed = SwitchGuard.culprit(error);
    if (blamed != null) {
      b.append("  The error came from the mod ").append(blamed).append(".\n");
    }
    // Nanoseconds since the switch divided by one million gives whole milliseconds.
    b.append("  The game failed ").append((System.nanoTime() - s.at()) / 1_000_000)
        .append(" ms after LanvoZo turned ").append(s.off() ? "OFF" : "ON")
        .append(": ").append(String.join(", ", s.mods()))
        .append(" (by ").append(s.source()).append(").\n");
    b.append("  LanvoZo ")
        .append(undoProblems.isEmpty() ? "undid that switch, the game kept running."
            : "tried to undo the switch, with problems: " + undoProblems)
        .append("\n");
    b.append("  These mods probably do not work with being switched live together. Switch them with a restart\n");
    b.append("  (turn the mod off, then restart the game).\n\n");

    b.append("Environment\n");
    var loader = FabricLoader.getInstance();
    b.append("  Minecraft ").append(SwitchGuard.version(loader, "minecraft"))
        .append(", Fabric Loader ").append(SwitchGuard.version(loader, "fabricloader"))
        .append(", LanvoZo ").append(SwitchGuard.version(loader, "lanvozo")).append('\n');
    b.append("  Java ").append(System.getProperty("java.version"))
        .append(" (").append(System.getProperty("java.vendor")).append("), ")
        .append(System.getProperty("os.name")).append('\n');
    b.append("  Agent: ").append(AgentBridge.loadMode())
        .append(", mods off live: ").append(LiveState.offMods()).append("\n\n");

    b.append("Error\n");
    StringWriter trace = new StringWriter();
    error.printStackTrace(new PrintWriter(trace));
    b.append(trace).append('\n');

    b.append("Mods\n");
    List<String> mods = new ArrayList<>();
    for (ModContainer c : loader.getAllMods()) {
      mods.add("  " + c.getMetadata().getId() + " " + c.getMetadata().getVersion().getFriendlyString());
    }
    // Sorting the "  id version" lines by natural order lists the mods by id.
    mods.sort(null);
    mods.forEach(m -> b.append(m).append('\n'));

    try {
      var dir = loader.getGameDir().resolve("lanvozo-reports");
      Files.createDirectories(dir);
      var file = dir.resolve("report-" + FILE_TIME.format(LocalDateTime.now()) + ".txt");
      Files.writeString(file, b, StandardCharsets.UTF_8);
      SwitchGuard.LOGGER.info("LanvoZo report written to {}", file);
      return file;
    } catch (IOException | RuntimeException e) {
      SwitchGuard.LOGGER.error("Could not write the LanvoZo report", e);
      // A failed write gives null, which tryRescue stores as the report of the Rescue.
      return null;
    }
  }

  private static String version(FabricLoader loader, String id)
  {
    // "?" stands for a mod that is not installed.
    return loader.getModContainer(id)
        .map(c -> c.getMetadata().getVersion().getFriendlyString())
        .orElse("?");
  }

  /**
   * Throws any throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T
  {
    // The cast to T is erased, so t is rethrown unchanged without a checked-exception declaration;
    // the return type lets callers write "throw sneaky(t)".
    throw (T) t;
  }
}
