/*
 * Checks a normal start: with hello installed, LanvoZo reports live switching available, hello's
 * main entrypoint runs and lanvozo.json is written with autoAttach true. The second test places a
 * zero-filled file of the right length at the cached agent's name and expects the start to reach
 * live switching all the same.
 */
package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipFile;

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

    @Test
    void aDamagedAgentFileOfTheSameSizeIsWrittenAgain(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        byte[] agent;
        try (ZipFile jar = new ZipFile(Game.MOD_JAR.toFile())) {
            agent = jar.getInputStream(jar.getEntry("lanvozo/lanvozo-agent.bin")).readAllBytes();
        }
        // The name uses the first 12 hex digits of the SHA-256 of the agent bytes bundled in the
        // mod jar, so the zeroed file sits exactly at the cached agent's name.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(agent)).substring(0, 12);
        Path damaged = Files.createDirectories(dir.resolve(".lanvozo")).resolve("lanvozo-agent-" + hash + ".jar");
        // Same length but all zero bytes, so only a check of the content, not the size, tells it
        // apart from the real agent.
        Files.write(damaged, new byte[agent.length]);
        String out = game.run("tick", "quit");
        assertTrue(out.contains("LanvoZo ready: live switching available"), out);
    }
}
