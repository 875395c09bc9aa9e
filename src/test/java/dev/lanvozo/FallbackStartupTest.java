/*
 * Builds a mods folder and a pending file as a past session could leave them, runs the game once,
 * and checks both the startup upkeep and the helper that applies the queue after the game exits.
 * The upkeep moves hello out of .lanvozo-disabled, counts the moves still pending and starts the
 * helper. The test then waits for the apply log and checks which moves took effect and which one
 * stays queued.
 */
package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 21: restart fallback upkeep at start, and the helper's handling of a failed move. */
class FallbackStartupTest {
    @Test
    void startupMigratesDropsFinishedMovesAndRestartsTheHelper(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        Path mods = game.mods;
        // Hello sits in the old .lanvozo-disabled folder, which startup empties and removes,
        // leaving hello.jar.disabled in mods/.
        Game.build("hello", mods.resolve(".lanvozo-disabled/hello.jar"));
        game.mod("callee", "callee.jar.disabled");
        game.mod("registrar", "registrar.jar");
        Files.writeString(dir.resolve("old.jar"), "x");
        // Blocker is a plain file, so the folder that the last move needs cannot be created and
        // that move has to stay queued.
        Files.writeString(dir.resolve("blocker"), "a file where the move wants a folder");
        Path pending = game.config.resolve("lanvozo-pending.txt");
        String failing = dir.resolve("old.jar") + "\t" + dir.resolve("blocker/old.jar");
        game.mod("dropin", "dropin.jar");
        Path staged = Files.writeString(dir.resolve("staged-dropin.jar"), "new version");
        // The callee line is already done, because its target exists and its source does not, so
        // startup counts 4 of the 5 lines as pending. The old dropin.jar must leave before the
        // staged jar takes its name, because a move never replaces an existing file.
        Files.write(pending, List.of(
                mods.resolve("callee.jar") + "\t" + mods.resolve("callee.jar.disabled"), // done
                mods.resolve("registrar.jar") + "\t" + mods.resolve("registrar.jar.disabled"),
                // A queued update: the old jar leaves mods/ before the new one takes its name.
                mods.resolve("dropin.jar") + "\t" + dir.resolve(".lanvozo/replaced/dropin.jar"),
                staged + "\t" + mods.resolve("dropin.jar"),
                failing));

        String out = game.run("tick", "quit");
        assertTrue(out.contains("Moved hello.jar from .lanvozo-disabled back into mods/ as hello.jar.disabled"), out);
        assertFalse(Files.exists(mods.resolve(".lanvozo-disabled")));
        assertTrue(Files.exists(mods.resolve("hello.jar.disabled")));
        assertTrue(out.contains("4 jar rename(s) from the last session are still pending"), out);
        assertTrue(out.contains("Started LanvoZo helper"), out);

        // The helper applies the leftovers after exit and keeps only the failed move queued.
        Path log = dir.resolve("logs/lanvozo-apply.log");
        // Polls until the helper writes its final line, which it logs only when at least one move
        // failed.
        assertTrue(Game.await(() -> Files.exists(log) && read(log).contains("left for the next start")), "helper done");
        assertTrue(Files.exists(mods.resolve("registrar.jar.disabled")));
        assertEquals("new version", read(mods.resolve("dropin.jar")));
        assertTrue(read(log).contains("FAILED " + dir.resolve("old.jar")), read(log));
        // Lines starting with # are skipped, so only the blocked move may remain in the file,
        // exactly as it was written.
        assertEquals(List.of(failing), Files.readAllLines(pending).stream().filter(l -> !l.startsWith("#")).toList());
    }

    /**
     * Returns empty text while the file is missing or unreadable, so the await condition can poll
     * before the helper has written anything.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }
}
