package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: a live switch off outlasts a restart; a start-off that broke a start is dropped. */
class StartOffTest {
    @Test
    void liveOffModsStayOffAfterRestart(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("callee", "callee.jar");
        game.mod("hello", "hello.jar");
        String out = game.run("/lanvozo", "wait \"for live switching\" 100", "click #0", "click #2", "quit");
        assertTrue(out.contains("Turned off live: [callee]") && out.contains("Turned off live: [hello]"), out);
        Path startOff = game.config.resolve("lanvozo-startoff.txt");
        assertEquals(List.of("callee", "hello"), ids(startOff));

        // Quiet hello is held back before the game starts; callee, which other mods call, goes
        // off at the first tick.
        out = game.run("tick", "quit");
        assertTrue(out.contains("Started switched off (entrypoints held back, mixins off): [hello]"), out);
        assertFalse(out.contains("hello: main entrypoint ran"), out);
        assertTrue(out.contains("callee: main entrypoint ran"), out);
        assertTrue(out.contains("Switched off again at start (were off when the game closed): [callee]"), out);

        // A start that did not finish leaves the guard's list behind: hello starts normally.
        Files.writeString(dir.resolve(".lanvozo/startoff-pending.txt"), "hello\n");
        out = game.run("tick", "quit");
        assertTrue(out.contains("The last game start did not finish with [hello] switched off"), out);
        assertTrue(out.contains("hello: main entrypoint ran"), out);
        assertEquals(List.of("callee"), ids(startOff));
    }

    private static List<String> ids(Path file) throws Exception {
        return Files.readAllLines(file).stream().filter(l -> !l.startsWith("#")).toList();
    }
}
