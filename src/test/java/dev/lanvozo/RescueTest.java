/*
 * Checks what follows an error right after a live switch. The first test switches hello off,
 * throws inside a frame and expects the switch undone with a toast, a chat line with a report link
 * and one report file, and a second attempt to switch hello off to be refused with no crash. The
 * second test arms another mod to throw and expects the undo toast to name that mod, while its
 * later errors crash the game because a switch is rescued only once.
 */
package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: an error in a frame right after a live switch undoes that switch. */
class RescueTest {
    @Test
    void errorRightAfterALiveSwitchUndoesIt(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.jvmArgs.add("-Dlanvozo.debug=true");
        game.mod("hello", "hello.jar");
        String out = game.run("tick", "/lanvozo debug off hello", "throw", "tick 2",
                "/lanvozo debug off hello", "quit");
        // This "Turned on live" line is the undo of the switch off, not a separate command.
        assertTrue(out.contains("Turned on live: [hello]"), out);
        assertTrue(out.contains("[toast] Switch undone | Hello turned back on: turning it off broke the game"), out);
        assertTrue(out.contains("[chat] [LanvoZo] Hello turned back on: turning it off broke the game"
                + " Error: RuntimeException: Thrown inside a frame by the console's throw command [Open report]"), out);
        // A mod whose switch broke the game is not switched live again in this session.
        assertTrue(out.contains("[chat] [LanvoZo] off hello: FAILED [hello: switching it live made the game fail"), out);
        // The error is absorbed by the undo, so no crash line may appear.
        assertTrue(!out.contains("[crash]"), out);
        List<Path> reports;
        try (Stream<Path> s = Files.list(dir.resolve("lanvozo-reports"))) {
            reports = s.toList();
        }
        // Exactly one report is written, in lanvozo-reports under the game directory, and its name
        // matches report-*.txt.
        assertEquals(1, reports.size(), reports.toString());
        assertTrue(reports.get(0).getFileName().toString().matches("report-.*\\.txt"), reports.toString());
        // The report names the switch the error followed: its direction, the mod and who asked for
        // it.
        assertTrue(Files.readString(reports.get(0)).contains("after LanvoZo turned OFF: hello (by USER)"));
    }

    @Test
    void namesTheModTheErrorCameFromAndRescuesASwitchOnlyOnce(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.jvmArgs.add("-Dlanvozo.debug=true");
        game.mod("hello", "hello.jar");
        game.mod("thrower", "thrower.jar");
        // thrower was never switched live, so its errors are not contained: each one reaches the frame.
        String out = game.run("tick", "/lanvozo debug off hello", "/thrower arm", "tick 3", "quit");
        assertTrue(out.contains("[toast] Switch undone | Hello turned back on: turning it off broke Thrower"), out);
        assertTrue(out.contains("[crash] The game crashed: java.lang.IllegalStateException: thrower broke"), out);
    }
}
