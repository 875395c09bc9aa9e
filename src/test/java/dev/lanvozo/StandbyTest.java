/*
 * Checks that jars named .jar.disabled are loaded switched off at start. The first test turns
 * registrar on from the screen and expects its entrypoint to run only after that click and its jar
 * to be renamed to registrar.jar later. The second expects that when oddadapter cannot be kept
 * ready, needsodd is not kept ready either, leaving the kept-ready list empty.
 */
package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: a disabled jar is loaded off at start and turned on live. */
class StandbyTest {
    @Test
    void disabledModIsKeptReadyAndTurnsOnLive(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("registrar", "registrar.jar.disabled");
        String out = game.run("/lanvozo", "wait \"for live switching\" 100", "click #2", "quit");
        assertTrue(out.contains("Kept ready (off, can be turned on instantly): [registrar]"), out);
        // Its entrypoint runs only when it is turned on.
        String start = out.substring(0, out.indexOf("> click #2"));
        assertTrue(!start.contains("registrar: registered"), out);
        assertTrue(out.contains("registrar: registered registrar:gem"), out);
        assertTrue(out.contains("Turned on live: [registrar]"), out);
        // The jar is renamed back only after a delay, hence the wait.
        assertTrue(Game.await(() -> Files.exists(game.mods.resolve("registrar.jar"))), "on from the next start");
    }

    @Test
    void aModWhoseNeededModCannotBeAddedIsNotKeptReady(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("oddadapter", "oddadapter.jar.disabled");
        game.mod("needsodd", "needsodd.jar.disabled");
        String out = game.run("tick", "quit");
        assertTrue(out.contains("Could not keep oddadapter ready"), out);
        assertTrue(out.contains("Kept ready (off, can be turned on instantly): []"), out);
    }
}
