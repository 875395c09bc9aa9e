/*
 * Keeps mods that a start switched off from being switched off again when that start crashed.
 * filter runs first, reading the last pending and blame files, removing the blamed ids from the
 * wanted set and writing the rest as the new pending file. Its path is kept in pendingFile for
 * blame, which appends ids during the start, and for started, which deletes both files once the
 * start finished.
 */
package dev.lanvozo.core.live;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crash guard for mods switched off at game start.
 *
 * <p>
 * {@link #filter} writes the mods to switch off to {@code startoff-pending.txt}; {@link #blame} notes mods in
 * {@code startoff-blame.txt}; {@link #started} deletes both. If the pending file is still there on the next start,
 * the last start did not finish: the pending mods named in the blame file, or all pending mods if none is named,
 * start normally this time.
 */
public final class StartOffGuard
{
  private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");
  private static final String PENDING = "startoff-pending.txt";
  private static final String BLAME = "startoff-blame.txt";

  // the pending file of this start, for blame and started
  private static volatile Path pendingFile;

  private StartOffGuard()
  {
  }

  /**
   * Takes out the mods that a start which did not finish had switched off, adds them to {@code failed}, and records
   * the rest as pending. Returns the mods that may be switched off.
   */
  public static synchronized Set<String> filter(Path stateDir, Set<String> wanted, Set<String> failed)
  {
    var file = stateDir.resolve(StartOffGuard.PENDING);
    // Later calls to blame and started use this path, so neither does anything until filter has
    // run.
    StartOffGuard.pendingFile = file;
    var allowed = new LinkedHashSet<>(wanted);
    var blameFile = stateDir.resolve(StartOffGuard.BLAME);
    try {
      if (Files.exists(file)) {
        var pending = new LinkedHashSet<String>();
        for (var line : Files.readAllLines(file)) {
          if (!line.isBlank()) {
            // The pending ids are stripped and blank lines dropped, while blame lines are compared
            // exactly as read.
            pending.add(line.strip());
          }
        }
        // the blame only counts for mods that were pending
        var blamed = new LinkedHashSet<String>();
        if (Files.exists(blameFile)) {
          var lines = Files.readAllLines(blameFile);
          for (var id : pending) {
            // A blame note matches a pending id as written or with hyphens turned to underscores,
            // so pending "my-mod" is blamed by the line "my_mod".
            if (lines.contains(id) || lines.contains(id.replace('-', '_'))) {
              blamed.add(id);
            }
          }
        }
        // With no usable blame every pending id is taken out. Only ids still wanted this time move
        // to failed; blamed ids no longer wanted are just dropped.
        for (var id : blamed.isEmpty() ? pending : blamed) {
          if (allowed.remove(id)) {
            failed.add(id);
          }
        }
        // The old pending file is always removed, so only this start's list is on disk afterwards.
        Files.delete(file);
      }
      // Blame notes from any earlier start are cleared, so new notes can only name mods of this
      // start.
      Files.deleteIfExists(blameFile);

      if (!failed.isEmpty()) {
        StartOffGuard.LOGGER.warn("The last game start did not finish with {} switched off; they start normally this time", failed);
      }

      // With nothing allowed no pending file is written, so the next start has no crash to react
      // to.
      if (!allowed.isEmpty()) {
        Files.createDirectories(stateDir);
        Files.write(file, List.copyOf(allowed));
      }
    } catch (IOException e) {
      // On an I/O error the ids removed so far stay removed, but this start may be left without a
      // pending file.
      StartOffGuard.LOGGER.warn("Start-off crash guard: could not use {}", file, e);
    }
    return allowed;
  }

  /**
   * Notes a mod in the blame file, so a start that does not finish can be put on that mod.
   */
  public static synchronized void blame(String modId)
  {
    var file = StartOffGuard.pendingFile;
    if (file != null && modId != null) {
      try {
        // One id per line, appended so several notes can pile up during the same start.
        Files.writeString(file.resolveSibling(StartOffGuard.BLAME), modId + "\n",
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      } catch (IOException e) {
        // a missing note only makes the next start blame all pending mods
        StartOffGuard.LOGGER.debug("Could not note {}", modId, e);
      }
    }
  }

  /** The game started for good; the next start can switch off normally again. */
  public static void started()
  {
    var file = StartOffGuard.pendingFile;
    if (file != null) {
      try {
        Files.deleteIfExists(file);
        Files.deleteIfExists(file.resolveSibling(StartOffGuard.BLAME));
      } catch (IOException e) {
        StartOffGuard.LOGGER.debug("Could not delete {}", file, e);
      }
    }
  }

  /** The mods in the pending file, or none. */
  static List<String> armed(Path stateDir) throws IOException
  {
    var file = stateDir.resolve(StartOffGuard.PENDING);
    // Returns the lines as stored, blanks included, without the stripping that filter applies.
    return Files.exists(file) ? Files.readAllLines(file) : new ArrayList<>();
  }

}
