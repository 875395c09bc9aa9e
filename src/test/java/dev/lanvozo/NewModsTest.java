/*
 * Checks that jars copied into mods/ while the host runs are each handled by the folder watcher.
 * Three built test mods (one that loads live, one that needs a restart, one that fails at start)
 * and a jar without fabric.mod.json go in. A daemon thread watches the host's log file and copies
 * all four jars once the console's wait command has been echoed, which is after the watcher's
 * first poll. The test then checks a toast or log line for each jar and that the non-mod jar stays
 * in mods/.
 */
package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: jars put into mods/ while the game runs are loaded by the folder watcher. */
class NewModsTest {
    @Test
    void jarsPutIntoModsWhileRunningAreLoaded(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        // The jars are built outside mods/, so the watcher's first poll cannot see them before
        // they are copied in.
        Path staging = Files.createDirectories(dir.resolve("staging"));
        Path plain = staging.resolve("plain.jar");
        // Has only readme.txt and no fabric.mod.json, which is what gets it the "not a Fabric mod"
        // log line.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plain))) {
            jar.putNextEntry(new JarEntry("readme.txt"));
            jar.write("not a mod".getBytes());
        }
        List<Path> jars = List.of(Game.build("dropin", staging.resolve("dropin.jar")),
                Game.build("needsrestart", staging.resolve("needsrestart.jar")),
                Game.build("failstart", staging.resolve("failstart.jar")), plain);
        // The watcher's first poll (tick 80) only records what is there; the jars come after it,
        // while the console waits.
        Thread copier = copyWhenPrinted(dir, "> wait", jars, game.mods);
        String out = game.run("tick 100", "wait loads after a restart 300", "tick 5", "quit");
        // Game.run returns only after the host ends; join waits for the copier, which may keep
        // polling until its 60 s deadline if the marker never showed.
        copier.join();
        assertTrue(out.contains("dropin: client entrypoint ran"), out);
        assertTrue(out.contains("[toast] New mod | Drop In was loaded"), out);
        assertTrue(out.contains("[toast] New mod | Needs Restart loads after a restart"), out);
        assertTrue(out.contains("[toast] New mod | Fail Start could not be loaded: failstart: failed while starting"
                + " (IllegalStateException: failstart breaks on purpose)"), out);
        assertTrue(out.contains("New file plain.jar in mods is not a Fabric mod, left alone"), out);
        assertTrue(Files.exists(game.mods.resolve("plain.jar")));
    }

    /** Copies the jars into mods once the host's output (out-*.txt in dir) shows marker. */
    private static Thread copyWhenPrinted(Path dir, String marker, List<Path> jars, Path mods) {
        Thread t = new Thread(() -> {
            try {
                // Lists dir every 100 ms for the out-<nanoTime>.txt log that Game.run redirects
                // the host's output into, and copies the jars as soon as one log contains the
                // marker.
                for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
                    try (Stream<Path> s = Files.list(dir)) {
                        for (Path out : s.filter(p -> p.getFileName().toString().startsWith("out-")).toList()) {
                            if (new String(Files.readAllBytes(out), StandardCharsets.UTF_8).contains(marker)) {
                                for (Path jar : jars) Files.copy(jar, mods.resolve(jar.getFileName()));
                                return;
                            }
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // A failure ends only this thread; the test then fails on the missing output
                // lines.
                throw new RuntimeException(e);
            }
        });
        // Daemon, so a thread still polling cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }
}
