/*
 * Checks the restart path for mods that are not switched live. In the first test registrar's jar
 * is in use, so it is scheduled off; after "Quit game" a helper renames registrar.jar to
 * registrar.jar.disabled and removes lanvozo-pending.txt, and a second run shows registrar no
 * longer registers. The second test writes autoAttach false before start, which gives restart-only
 * mode, so switching hello off becomes a restart fallback and the helper disables its jar.
 */
package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: a mod that can't go live is turned off at the next start. */
class RestartSwitchTest {
    @Test
    void contentModGoesOffAfterQuitGame(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("registrar", "registrar.jar");
        String out = game.run("/lanvozo", "wait \"for live switching\" 100",
                "click #2", "print", "click \"Quit game\"");
        assertTrue(out.contains("registrar.jar is in use, renaming it after the game closes"), out);
        assertTrue(out.contains("Turns off after restart") && out.contains("Pending 1"), out);
        assertTrue(out.contains("Some changes take effect after a restart"), out);
        // The helper renames the jar once the game process is gone.
        Path off = game.mods.resolve("registrar.jar.disabled");
        Path pending = game.config.resolve("lanvozo-pending.txt");
        // The rename happens outside the game process after it closes, so the check waits through
        // Game.await instead of testing at once.
        assertTrue(Game.await(() -> Files.exists(off) && !Files.exists(pending)), "jar moved by the helper");
        assertFalse(Files.exists(game.mods.resolve("registrar.jar")));

        // If the jar were still loaded, registrar's entrypoint would print its "registered" line
        // in this second run.
        out = game.run("tick", "quit");
        assertFalse(out.contains("registrar: registered"), out);
    }

    @Test
    void restartOnlyModePlansTheToggleForTheNextStart(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        // Written before the first run, so LanvoZo starts with autoAttach off.
        Files.writeString(game.config.resolve("lanvozo.json"), "{\"autoAttach\": false}");
        game.mod("hello", "hello.jar");
        String out = game.run("/lanvozo", "tick", "click #0", "print", "click \"Quit game\"");
        assertTrue(out.contains("LanvoZo ready: restart-only mode ("), out);
        assertFalse(out.contains("Can't switch"), out);
        assertTrue(out.contains("Restart fallback DISABLE [hello] -> ok"), out);
        assertTrue(out.contains("Turns off after restart"), out);
        assertTrue(Game.await(() -> Files.exists(game.mods.resolve("hello.jar.disabled"))), "jar moved by the helper");
    }
}
