package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: a mod turned on live whose listener keeps throwing is switched off again. */
class CrashGuardTest {
    @Test
    void modThatKeepsThrowingAfterBeingTurnedOnGoesOffAgain(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.jvmArgs.add("-Dlanvozo.debug=true");
        game.mod("thrower", "thrower.jar");
        String out = game.run("tick", "/lanvozo debug off thrower", "/thrower arm",
                "/lanvozo debug on thrower", "wait \"Turned off thrower automatically\" 20", "tick 3", "quit");
        assertTrue(out.contains("Mod thrower threw an exception (3 of 3 before it is turned off)"), out);
        assertTrue(out.contains("[toast] Mod switched off | Thrower kept crashing and was switched off"), out);
        assertTrue(out.contains("[chat] [LanvoZo] Thrower kept crashing and was switched off"), out);
        // Off again: its listener is not called any more, and the game did not crash.
        assertEquals(3, out.split("thrower: throwing", -1).length - 1, out);
        assertTrue(!out.contains("[crash]"), out);
    }
}
