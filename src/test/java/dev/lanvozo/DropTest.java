/*
 * Builds five files outside mods/ and drops them all at once on the LanvoZo screen. It then checks
 * the Dropped mods report for added, after-restart and failed entries, and which files end up in
 * mods/.
 */
package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: mod jars dropped on the LanvoZo screen. */
class DropTest {
    @Test
    void droppedJarsAreAddedLiveOrQueuedAndTheRestRefused(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("hello", "hello.jar");
        // Each dropped file covers one case. Dropin loads live and runs both entrypoints,
        // needsrestart and lostmixin wait for a restart, notes.txt is not a jar, and
        // hello-copy.jar reuses the id of the installed hello.
        Path drops = Files.createDirectories(dir.resolve("drops"));
        Path dropin = Game.build("dropin", drops.resolve("dropin.jar"));
        Path restart = Game.build("needsrestart", drops.resolve("needsrestart.jar"));
        Path text = Files.writeString(drops.resolve("notes.txt"), "not a mod");
        Path duplicate = Game.build("hello", drops.resolve("hello-copy.jar"));
        Path lost = Game.build("lostmixin", drops.resolve("lostmixin.jar"));
        // All five paths go into a single drop command, so one report must list every outcome.
        String out = game.run("/lanvozo", "drop " + dropin + " " + restart + " " + text + " " + duplicate + " " + lost,
                "print", "quit");
        assertTrue(out.contains("dropin: main entrypoint ran"), out);
        assertTrue(out.contains("dropin: client entrypoint ran"), out);
        assertTrue(out.contains("Dropped mods"), out);
        assertTrue(out.contains("✔ Drop In added"), out);
        assertTrue(out.contains("⟳ After restart: needsrestart: needs to run"), out);
        assertTrue(out.contains("✖ Failed: notes.txt: not a .jar file"), out);
        assertTrue(out.contains("✖ Failed: hello-copy.jar: hello is already"), out);
        // Lostmixin has to be queued for restart rather than crash the game.
        assertTrue(out.contains("⟳ After restart: lostmixin:") && !out.contains("[crash]"), out);
        // Jars added live or queued for restart are in mods/, while refused files are not.
        assertTrue(Files.exists(game.mods.resolve("dropin.jar")));
        assertTrue(Files.exists(game.mods.resolve("needsrestart.jar")));
        assertFalse(Files.exists(game.mods.resolve("notes.txt")));
        assertFalse(Files.exists(game.mods.resolve("hello-copy.jar")));
    }
}
