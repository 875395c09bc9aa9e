package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the game starts with LanvoZo installed. */
class StartTest {
    @Test
    void startsWithLiveSwitchingAndWritesTheConfig(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("hello", "hello.jar");
        String out = game.run("tick", "quit");
        assertTrue(out.contains("LanvoZo ready: live switching available"), out);
        assertTrue(out.contains("hello: main entrypoint ran"));
        String config = Files.readString(game.config.resolve("lanvozo.json"));
        assertTrue(config.contains("\"autoAttach\": true"), config);
    }
}
