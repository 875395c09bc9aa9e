/*
 * Checks that the /lanvozo debug subcommands work only when the game JVM gets
 * -Dlanvozo.debug=true, and that each one replies OK or FAILED with its list of errors.
 */
package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 20: /lanvozo debug off|on MODID with -Dlanvozo.debug=true. */
class DebugCommandsTest {
    @Test
    void debugCommandsSwitchAModAndSayOkOrFailed(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.jvmArgs.add("-Dlanvozo.debug=true");
        game.mod("hello", "hello.jar");
        // The second on hello finds hello already on, so it fails with the reason that hello was
        // not turned off live.
        String out = game.run("tick", "/lanvozo debug off hello", "/lanvozo debug on hello",
                "/lanvozo debug on hello", "quit");
        assertTrue(out.contains("[chat] [LanvoZo] off hello: OK []"), out);
        assertTrue(out.contains("[chat] [LanvoZo] on hello: OK []"), out);
        assertTrue(out.contains("[chat] [LanvoZo] on hello: FAILED [hello: was not turned off live]"), out);
    }

    @Test
    void debugCommandsAreAbsentWithoutTheFlag(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("hello", "hello.jar");
        // Without the flag, neither a debug reply nor the live switch log line may appear.
        String out = game.run("tick", "/lanvozo debug off hello", "quit");
        assertTrue(!out.contains("off hello:") && !out.contains("Turned off live"), out);
    }
}
