/*
 * Switches mods on or off for the next game start by renaming jars in the mods folder between a
 * plain name and a name with the disabled suffix. The on/off state is never stored separately: it
 * is derived each time from which file exists and from the queue in the pending file. Any jar
 * loaded in this session, or one whose rename fails, is added to that queue, which a detached
 * helper process applies after the game exits. The class also keeps a start-off list of mod ids
 * and queues jar replacements. Call startup before the graph, planner or status methods, since the
 * graph is null until the first refresh.
 */
package dev.lanvozo.fallback;

import dev.lanvozo.core.LanvoZoConfig;
import dev.lanvozo.core.graph.ModGraph;
import dev.lanvozo.core.graph.ModInfo;
import dev.lanvozo.core.graph.ModScanner;
import dev.lanvozo.core.graph.SwitchPlanner;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod toggling that takes effect at the next start: jars are renamed between {@code xyz.jar}
 * and {@code xyz.jar.disabled} inside the mods folder.
 *
 * <p>A mod is identified by its jar name without {@code .disabled}. Whether it is on after a restart is
 * derived from where its jar is (or where a pending move will put it). Jars that are loaded in this
 * session, or that cannot be moved right now, are written to {@code lanvozo-pending.txt} and renamed
 * by a detached {@link PendingApplier} process after the game closes.
 */
public final class RestartFallback {

    /** Suffix appended to a jar name to disable it. */
    public static final String DISABLED_SUFFIX = ".disabled";

    /** Sub-folder of the mods folder in which older versions kept disabled jars; migrated back at startup. */
    public static final String LEGACY_DIR_NAME = ".lanvozo-disabled";

    private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

    /** What a toggle will do, derived from the jar layout instead of stored state. */
    public enum Status {
        /** Loaded and stays on after a restart. */
        ON,
        /** Not loaded now and not after a restart. */
        OFF,
        /** Loaded now, but will not be after a restart. */
        PENDING_OFF,
        /** Not loaded now, but will be after a restart. */
        PENDING_ON,
        /** Unknown, or loaded but not switchable (the planner reports a lock reason). */
        LOCKED
    }

    /** Where a mod's jar currently lives. */
    public enum Location { MODS, DISABLED, MISSING }

    private final Path gameDir;
    private final Path modsDir;
    private final Path legacyDir;
    /**
     * Re-read and rewritten on every call that touches the queue, so the queue on disk is the only
     * record of pending moves, and the helper process reads the same file.
     */
    private final Path pendingFile;
    private final Path applyLog;
    private final Path startOffFile;
    private final LanvoZoConfig config;

    /**
     * Disabled jars seen during this session, keyed by jar name, so they stay in the graph across
     * refreshes.
     */
    private final Map<String, ModInfo> knownDisabled = new LinkedHashMap<>();
    /**
     * Null until refresh runs, so graph-based methods throw a NullPointerException if startup or
     * refresh has not been called yet.
     */
    private ModGraph graph;
    /**
     * Ensures at most one helper is launched per session; it is set only after a successful start.
     */
    private boolean helperStarted;

    public RestartFallback(Path gameDir, Path modsDir, LanvoZoConfig config) {
        // Paths are normalized so that the equality checks against modsDir and target paths in
        // queueReplace and apply compare like with like.
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.modsDir = modsDir.toAbsolutePath().normalize();
        this.legacyDir = this.modsDir.resolve(LEGACY_DIR_NAME);
        this.pendingFile = this.gameDir.resolve("config").resolve("lanvozo-pending.txt");
        this.applyLog = this.gameDir.resolve("logs").resolve("lanvozo-apply.log");
        this.startOffFile = this.gameDir.resolve("config").resolve("lanvozo-startoff.txt");
        this.config = config;
    }

    /**
     * Jar name without {@code .disabled}, so a mod has one identity whichever way its jar is named.
     * The suffix is only stripped (case-insensitively) from names ending in {@code .jar.disabled}.
     */
    public static String jarName(Path file) {
        // Example: "Foo.JAR.disabled" lowercases to a name ending in ".jar.disabled", so 9
        // characters are cut to give "Foo.JAR", while "foo.zip.disabled" is returned unchanged.
        String name = file.getFileName().toString();
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jar" + DISABLED_SUFFIX)
                ? name.substring(0, name.length() - DISABLED_SUFFIX.length()) : name;
    }

    /**
     * Migrates jars from the legacy sub-folder, keeps only the pending moves from the last session that
     * have not happened yet (starting the helper for them), then rescans the mods folder.
     */
    public void startup() {
        // Runs first so that jars from the legacy folder are already in mods/ as .disabled files
        // when the queue is checked and the folder is scanned.
        migrateLegacy();
        try {
            List<PendingApplier.Move> left = new ArrayList<>();
            for (PendingApplier.Move move : PendingFile.read(pendingFile)) {
                // A move counts as done once its source is gone or its target exists, unless a move
                // kept before it takes that target away (the old jar of a queued replacement). For
                // example, if foo.jar is queued to go to foo.jar.disabled and only foo.jar.disabled
                // exists now, the move is dropped.
                if (Files.exists(move.from()) && (!Files.exists(move.to())
                        || left.stream().anyMatch(m -> m.from().equals(move.to())))) {
                    left.add(move); // not applied yet
                }
            }
            // Always rewritten, even with an empty list, so moves that were already applied do not
            // get applied a second time.
            PendingFile.write(pendingFile, left);
            if (!left.isEmpty()) {
                LOGGER.warn("{} jar rename(s) from the last session are still pending", left.size());
                ensureHelper();
            }
        } catch (IOException e) {
            LOGGER.error("Could not read {}", pendingFile, e);
        }
        refresh();
    }

    /** Older versions stored disabled jars in {@code mods/.lanvozo-disabled/}; move them back into the mods folder as {@code .disabled} files. */
    void migrateLegacy() {
        if (!Files.isDirectory(legacyDir)) return;
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(legacyDir, "*.jar")) {
            for (Path jar : jars) {
                // A legacy "a.jar" comes back as "a.jar.disabled". It is skipped if either "a.jar"
                // or "a.jar.disabled" already exists, so no file is overwritten.
                Path target = modsDir.resolve(jar.getFileName() + DISABLED_SUFFIX);
                if (Files.exists(modsDir.resolve(jar.getFileName())) || Files.exists(target)) {
                    LOGGER.warn("Not moving {} back: a file with this name is already in mods/", jar.getFileName());
                } else {
                    Files.move(jar, target);
                    LOGGER.info("Moved {} from {} back into mods/ as {}", jar.getFileName(), LEGACY_DIR_NAME, target.getFileName());
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Could not move jars out of {}", legacyDir, e);
        }
        // Only removed once it is empty.
        try (DirectoryStream<Path> rest = Files.newDirectoryStream(legacyDir)) {
            // Skipped jars and non-jar files keep the folder non-empty, so it stays and migration
            // is tried again at the next startup.
            if (!rest.iterator().hasNext()) Files.delete(legacyDir);
        } catch (IOException e) {
            LOGGER.debug("Could not remove {}", legacyDir, e);
        }
    }

    // ---- start-off mods ---------------------------------------------------------------------------------

    /** Ids of the mods listed in the start-off file. */
    public synchronized Set<String> startOff() {
        // The file is read again on every call, so edits made by the static helpers are seen at
        // once.
        return readStartOff(gameDir).keySet();
    }

    /** Reads the start-off file of a game dir: mod id to whether it is marked {@code init}. */
    public static Map<String, Boolean> readStartOff(Path gameDir) {
        Path file = gameDir.resolve("config").resolve("lanvozo-startoff.txt");
        Map<String, Boolean> ids = new LinkedHashMap<>();
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    String s = line.strip();
                    if (s.isEmpty() || s.startsWith("#")) continue;
                    // Each line is an id, optionally followed by "init". For example, "foo init"
                    // maps to true and "foo bar" maps to false. A repeated id takes the flag from
                    // its last line but keeps the position of its first line.
                    String[] parts = s.split("\\s+");
                    ids.put(parts[0], parts.length > 1 && parts[1].equals("init"));
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Could not read {}", file, e);
        }
        return ids;
    }

    public synchronized void markStartOff(String modId, boolean startOff) {
        markStartOff(modId, startOff, false);
    }

    /**
     * Adds the mod to the start-off file with the given {@code init} flag, or removes it when
     * {@code startOff} is false. The file is only written when something changes.
     */
    public synchronized void markStartOff(String modId, boolean startOff, boolean requestInit) {
        Map<String, Boolean> ids = new LinkedHashMap<>(readStartOff(gameDir));
        if (startOff) {
            // An id already listed with the same flag is left alone. An id listed with the other
            // flag gets its flag replaced and the file rewritten.
            if (Boolean.valueOf(requestInit).equals(ids.get(modId))) return;
            ids.put(modId, requestInit);
        } else if (ids.remove(modId) == null) {
            return;
        }
        writeStartOff(gameDir, ids);
    }

    /** Removes several mods from the start-off file in one read and one write. */
    public static void removeStartOff(Path gameDir, Collection<String> modIds) {
        Map<String, Boolean> ids = new LinkedHashMap<>(readStartOff(gameDir));
        // removeAll reports true only if at least one id was present, so the file is not rewritten
        // when nothing changed.
        if (ids.keySet().removeAll(modIds)) writeStartOff(gameDir, ids);
    }

    private static void writeStartOff(Path gameDir, Map<String, Boolean> ids) {
        Path startOffFile = gameDir.resolve("config").resolve("lanvozo-startoff.txt");
        try {
            Files.createDirectories(startOffFile.getParent());
            List<String> lines = new ArrayList<>();
            lines.add("# Mods LanvoZo keeps switched off (they were switched off live). They do not start at all");
            lines.add("# until they are turned on; 'init' = runs its start code and is switched off right after.");
            // Lines are written in map order, which is the order the ids first appeared in, and
            // "init" is appended only to entries flagged true.
            ids.forEach((id, init) -> lines.add(init ? id + " init" : id));
            Files.write(startOffFile, lines);
        } catch (IOException e) {
            LOGGER.warn("Could not write {}", startOffFile, e);
        }
    }

    // ---- discovery and state ----------------------------------------------------------------------------

    /** Rescans the mods folder, enabled and disabled jars, and rebuilds the graph. */
    public synchronized ModGraph refresh() {
        // Entries are only added or overwritten here and never removed, so a disabled jar seen
        // once stays in the graph for the rest of the session.
        for (ModInfo mod : ModScanner.scanDisabled(modsDir)) {
            knownDisabled.put(jarName(mod.jar()), mod);
        }
        // The enabled jars are listed first and the remembered disabled ones are appended after
        // them.
        List<ModInfo> all = new ArrayList<>(ModScanner.scan(modsDir));
        all.addAll(knownDisabled.values());
        graph = new ModGraph(all);
        return graph;
    }

    public synchronized ModGraph graph() {
        return graph;
    }

    public Set<String> protectedIds() {
        return config.allProtected();
    }

    public synchronized SwitchPlanner planner() {
        // The method reference means the planner asks about restart state at the moment it
        // queries, using the current files and pending queue.
        return new SwitchPlanner(graph, this::isEnabledAfterRestart, protectedIds());
    }

    /**
     * Whether the jar of the mod's root sits in {@code mods/} and will therefore be loaded at the next
     * restart.
     */
    public synchronized boolean isEnabledAfterRestart(String id) {
        // The answer follows the root's jar, so every id with the same root gets the same result.
        // An unknown id yields null and so false.
        ModInfo mod = graph.get(graph.rootOf(id));
        if (mod == null) return false;
        // For a mod that cannot be moved, its state after restart is the same as whether it is
        // loaded now.
        if (!mod.isMovable()) return mod.loaded(); // cannot be moved: stays as it is now
        return location(mod) == Location.MODS;
    }

    public synchronized Status status(String id) {
        SwitchPlanner planner = planner();
        ModInfo mod = graph.get(id);
        if (mod == null) return Status.LOCKED;
        // A lock reason stops all switching: a loaded mod reports LOCKED and an unloaded one
        // reports OFF.
        if (planner.lockReason(id) != null) {
            // Not switchable: a loaded one shows the lock, one that is not running is simply off.
            return mod.loaded() ? Status.LOCKED : Status.OFF;
        }
        boolean after = isEnabledAfterRestart(id);
        // Loaded and still enabled after restart gives ON, loaded but not enabled gives
        // PENDING_OFF. Not loaded gives PENDING_ON if enabled after restart, otherwise OFF.
        if (mod.loaded()) return after ? Status.ON : Status.PENDING_OFF;
        return after ? Status.PENDING_ON : Status.OFF;
    }

    public synchronized Location location(ModInfo mod) {
        String name = jarName(mod.jar());
        Optional<PendingApplier.Move> pending = pendingFor(name);
        // Example: foo.jar still exists, but a queued move to foo.jar.disabled exists, so the
        // result is DISABLED.
        if (pending.isPresent()) {
            // Not applied yet: the pending move wins over the interim state of the filesystem.
            return isDisabledFile(pending.get().to()) ? Location.DISABLED : Location.MODS;
        }
        // When both the plain and the .disabled file exist, the plain one wins, the same as in
        // currentPath.
        if (Files.exists(enabledPath(name))) return Location.MODS;
        if (Files.exists(disabledPath(name))) return Location.DISABLED;
        return Location.MISSING;
    }

    /** Where a jar is when enabled. */
    public Path enabledPath(String jarName) {
        return modsDir.resolve(jarName);
    }

    /** Where a jar is when disabled: the same file with the disabled suffix appended. */
    public Path disabledPath(String jarName) {
        return modsDir.resolve(jarName + DISABLED_SUFFIX);
    }

    private static boolean isDisabledFile(Path file) {
        // The check is case-insensitive and looks at the suffix only, so any target ending in
        // ".DISABLED" counts as the disabled side.
        return file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(DISABLED_SUFFIX);
    }

    // ---- applying ---------------------------------------------------------------------------------------

    /**
     * Moves every unit of the plan so that it lands on one side after the next restart: enabling moves
     * {@code xyz.jar.disabled} to {@code xyz.jar}, disabling does the reverse. A jar that cannot be moved
     * now gets queued and renamed after the game closes. Missing jars and target collisions are checked
     * before anything moves.
     *
     * @return problems; empty means everything was applied or queued
     */
    public synchronized List<String> apply(SwitchPlanner.Plan plan) {
        // Problems reported by the planner stop the whole plan before any file is checked.
        List<String> errors = new ArrayList<>(plan.problems());
        if (!errors.isEmpty()) return errors;
        Location target = plan.action() == SwitchPlanner.Action.DISABLE ? Location.DISABLED : Location.MODS;
        // This first pass only checks, and it collects every error. Any error makes the method
        // return before the second pass, so no jar moves unless all units pass.
        for (String unit : plan.units()) {
            ModInfo mod = graph.get(unit);
            String name = jarName(mod.jar());
            Path to = target == Location.MODS ? enabledPath(name) : disabledPath(name);
            Path from = currentPath(name);
            if (from == null) {
                errors.add(unit + ": jar " + name + " not found");
                continue;
            }
            // A jar already on the target side has from equal to to. That is not treated as a
            // collision, and moveTo leaves such a jar in place.
            if (!from.equals(to) && Files.exists(to)) {
                errors.add(unit + ": " + to.getFileName() + " already exists");
            }
        }
        if (!errors.isEmpty()) return errors;
        // By now only I/O errors from reading or writing the queue can occur, so the result can
        // describe a plan that was partly applied.
        for (String unit : plan.units()) {
            moveTo(graph.get(unit), target, errors);
        }
        LOGGER.info("Restart fallback {} {} -> {}", plan.action(), plan.units(), errors.isEmpty() ? "ok" : errors);
        return errors;
    }

    /**
     * Moves the jar of the mod's root to the given side if it is not there yet. Same
     * immediate-or-after-exit handling as {@link #apply}.
     *
     * @return problems; empty means already there, was moved, or was queued
     */
    public synchronized List<String> persist(String modId, Location target) {
        List<String> errors = new ArrayList<>();
        ModInfo mod = graph.get(graph.rootOf(modId));
        // Unknown roots, mods that cannot be moved and mods already on the target side all return
        // an empty list with no change.
        if (mod == null || !mod.isMovable() || location(mod) == target) return errors;
        moveTo(mod, target, errors);
        return errors;
    }

    private void moveTo(ModInfo mod, Location target, List<String> errors) {
        String name = jarName(mod.jar());
        try {
            List<PendingApplier.Move> moves = new ArrayList<>(PendingFile.read(pendingFile));
            // Any earlier queued move for this jar is dropped, so the newest request wins. For
            // example, disabling and then re-enabling a loaded jar before exit leaves nothing
            // queued for it.
            moves.removeIf(m -> jarName(m.from()).equals(name));
            Path from = currentPath(name);
            Path to = target == Location.MODS ? enabledPath(name) : disabledPath(name);
            // When the jar is missing or already on the target side, only the cancellation of the
            // earlier queued move is saved.
            if (from != null && !from.equals(to)) {
                // A jar loaded in this session is never renamed now. For any other jar, a non-null
                // result from tryMove is treated as a failure, and the move is queued instead.
                String error = mod.loaded() ? "loaded in this session" : PendingApplier.tryMove(new PendingApplier.Move(from, to));
                if (error != null) {
                    LOGGER.info("{} is in use, renaming it after the game closes ({})", name, error);
                    moves.add(new PendingApplier.Move(from, to));
                }
            }
            // The queue is written even when unchanged, and the helper is needed only if the queue
            // still holds moves.
            PendingFile.write(pendingFile, moves);
            if (!moves.isEmpty()) ensureHelper();
        } catch (IOException e) {
            errors.add(mod.id() + ": " + e);
        }
    }

    private Path currentPath(String name) {
        Path on = enabledPath(name);
        // The enabled name is checked first, and null means neither file exists.
        if (Files.exists(on)) return on;
        Path off = disabledPath(name);
        return Files.exists(off) ? off : null;
    }

    private Optional<PendingApplier.Move> pendingFor(String name) {
        try {
            // Moves are matched by the jar name of their source, so the first queued move for
            // either file name of the jar is used. A read error is treated as no pending move.
            return PendingFile.read(pendingFile).stream().filter(m -> jarName(m.from()).equals(name)).findFirst();
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Whether moves are queued that still wait for the game to close. */
    public synchronized boolean hasPendingMoves() {
        try {
            return !PendingFile.read(pendingFile).isEmpty();
        } catch (IOException e) {
            // If the pending file cannot be read, the method reports that nothing is pending.
            return false;
        }
    }

    private void ensureHelper() {
        if (helperStarted) return;
        try {
            // The helper is started with the executable of the running JVM. If that is not
            // available, it falls back to bin/java under java.home.
            String javaCmd = ProcessHandle.current().info().command()
                    .orElse(Path.of(System.getProperty("java.home"), "bin", "java").toString());
            // The classpath is the location that PendingApplier was loaded from, which may be a
            // jar or a directory.
            Path code = Path.of(PendingApplier.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // The helper gets this process's pid, the queue file and the log file as its three
            // arguments.
            ProcessBuilder pb = new ProcessBuilder(javaCmd, "-cp", code.toString(), PendingApplier.class.getName(),
                    Long.toString(ProcessHandle.current().pid()), pendingFile.toString(), applyLog.toString());
            Files.createDirectories(applyLog.getParent());
            // Standard output is discarded and errors are appended to the apply log. Standard
            // input comes from the null device, so the child has no link to the game's console
            // streams.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectError(ProcessBuilder.Redirect.appendTo(applyLog.toFile()));
            pb.redirectInput(ProcessBuilder.Redirect.from(
                    new File(System.getProperty("os.name").startsWith("Windows") ? "NUL" : "/dev/null")));
            pb.start();
            helperStarted = true;
            LOGGER.info("Started LanvoZo helper to apply pending jar renames after exit");
        } catch (Exception e) {
            // A failed start leaves helperStarted false, so the next queued move tries again, and
            // startup retries with any moves still left in the file.
            LOGGER.error("Could not start the LanvoZo helper; pending renames are retried at next start", e);
        }
    }

    // ---- pending jar replacements -----------------------------------------------------------------------

    /**
     * Queues replacing a jar in {@code mods/} with a staged new one: the old jar is moved to a backup
     * folder outside {@code mods/} and the new jar into {@code mods/}, both after the game closes.
     */
    public synchronized List<String> replaceAfterExit(Path oldJar, Path stagedNew, String newJarName) {
        List<String> errors = queueReplace(oldJar, stagedNew, newJarName);
        // The helper is started only when the replacement was actually queued.
        if (errors.isEmpty()) ensureHelper();
        return errors;
    }

    synchronized List<String> queueReplace(Path oldJar, Path stagedNew, String newJarName) {
        List<String> errors = new ArrayList<>();
        Path old = oldJar.toAbsolutePath().normalize();
        Path target = enabledPath(newJarName);
        // The checks run in order and stop at the first failure. For example, "sub/new.jar" is
        // rejected as a name before the old jar is looked at.
        if (!newJarName.toLowerCase(Locale.ROOT).endsWith(".jar") || newJarName.contains("/") || newJarName.contains("\\")) {
            errors.add(newJarName + ": not a plain .jar file name");
        } else if (!modsDir.equals(old.getParent()) || !Files.isRegularFile(old)) {
            errors.add(old.getFileName() + ": not a jar in the mods folder");
        } else if (!Files.isRegularFile(stagedNew)) {
            errors.add(stagedNew.getFileName() + ": new jar not found");
        } else if (!target.equals(old) && Files.exists(target)) {
            errors.add(newJarName + " already exists in the mods folder");
        }
        if (!errors.isEmpty()) return errors;
        try {
            Path backupDir = gameDir.resolve(".lanvozo").resolve("replaced");
            Path backup = backupDir.resolve(old.getFileName().toString());
            // Example: if replaced/foo.jar already exists from an earlier update, the new backup
            // is named with a millisecond timestamp prefix followed by "-foo.jar".
            if (Files.exists(backup)) {
                backup = backupDir.resolve(System.currentTimeMillis() + "-" + old.getFileName()); // never clobber an earlier backup
            }
            List<PendingApplier.Move> moves = new ArrayList<>(PendingFile.read(pendingFile));
            // The replacement supersedes whatever else was queued for the old jar.
            String oldName = old.getFileName().toString();
            moves.removeIf(m -> jarName(m.from()).equals(oldName));
            // The old jar is placed before the new one in the list. When both share a name, the
            // old file has to leave mods/ before the new one can take its place.
            moves.add(new PendingApplier.Move(old, backup)); // old version out of mods/ ...
            moves.add(new PendingApplier.Move(stagedNew.toAbsolutePath().normalize(), target)); // ... before the new one comes in
            PendingFile.write(pendingFile, moves);
            LOGGER.info("Update queued: {} -> {} after the game closes (old jar goes to {})", oldName, newJarName, backup);
        } catch (IOException e) {
            errors.add(oldJar.getFileName() + ": " + e);
        }
        return errors;
    }

    public Path modsDir() {
        return modsDir;
    }

    /**
     * This is the path given to the helper and re-read by startup.
     */
    public Path pendingFile() {
        return pendingFile;
    }
}
