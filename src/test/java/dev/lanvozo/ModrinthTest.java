/*
 * Tests the mod's Modrinth screen and client against a local ModrinthServer that serves the
 * catalog folder built by catalog(). That folder holds corelib in versions 1.0.0 and 1.1.0, and
 * needslib 1.0.0, which requires corelib. The two game tests point the host JVM at the server with
 * -Dlanvozo.modrinth, drive the screen through a Game.run console script, and then check the
 * printed output and the files in mods/. The client test instead calls ModrinthClient inside the
 * test JVM and reads each failed future's message through failure().
 */
package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvozo.core.modrinth.ModrinthClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import host.modrinth.ModrinthServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 14 and 15: ModrinthScreen against the Modrinth stand-in, and ModrinthClient's failure
 * messages. The catalog: needslib 1.0.0 requires corelib; corelib has 1.0.0 and 1.1.0.
 */
class ModrinthTest {
    /** Job 14: a search shows the match; installing it puts it and the mod it needs into mods/ live. */
    @Test
    void installsAModThatNeedsAnotherOneLive(@TempDir Path dir) throws Exception {
        // The game dir is a subfolder of the temp dir, so the catalog folder sits beside it and
        // not inside the game dir.
        Game game = new Game(dir.resolve("game"));
        try (ModrinthServer server = ModrinthServer.start(catalog(dir.resolve("modrinth")), 0)) {
            // Game.run puts jvmArgs before -cp, so this becomes a system property of the host JVM
            // rather than a program argument.
            game.jvmArgs.add("-Dlanvozo.modrinth=" + server.apiBase());
            String out = game.run("/lanvozo", "click \"Get mods\"", "wait \"Needs Lib\" 60",
                    "click \"Search mods…\"", "type needs", "wait \"1 mods\" 60", "print",
                    "click \"Install\"", "tick 10", "click \"Confirm\"", "wait \"installed and loaded\" 100", "print", "quit");
            // Keeps only the output between the first wait after the typed query and the Install
            // click, which is the filtered result list. Corelib's description "A library" must be
            // absent from it, so the query "needs" is shown to have filtered corelib out.
            String hits = out.substring(out.indexOf("[console] waited", out.indexOf("> type needs")));
            hits = hits.substring(0, hits.indexOf("> click \"Install\""));
            assertTrue(hits.contains("Needs Lib") && !hits.contains("A library"), hits);
            // The required corelib is installed at its newer version, 1.1.0, not 1.0.0.
            assertTrue(out.contains("Added live: corelib 1.1.0"), out);
            assertTrue(out.contains("needslib: main entrypoint ran"), out);
            assertTrue(out.contains("✔ Needs Lib installed and loaded"), out);
        }
        // Checked after the server is closed and the host has exited, so both jars stay in mods/
        // and are not just loaded.
        assertTrue(Files.exists(game.mods.resolve("needslib-1.0.0.jar")));
        assertTrue(Files.exists(game.mods.resolve("corelib-1.1.0.jar")));
    }

    /**
     * Job 15: of an older, an up-to-date and an unknown jar (lanvozo.jar), only the older one shows
     * on the updates tab; its update replaces it after the game exits.
     */
    @Test
    void updateReplacesTheOldJarAfterExit(@TempDir Path dir) throws Exception {
        Game game = new Game(dir.resolve("game"));
        Path folder = catalog(dir.resolve("modrinth"));
        // mods/ now holds corelib 1.0.0 (older than the catalog's 1.1.0), needslib 1.0.0
        // (current), and lanvozo.jar from the Game constructor, which the catalog does not know.
        Files.copy(folder.resolve("corelib/corelib-1.0.0.jar"), game.mods.resolve("corelib-1.0.0.jar"));
        Files.copy(folder.resolve("needslib/needslib-1.0.0.jar"), game.mods.resolve("needslib-1.0.0.jar"));
        try (ModrinthServer server = ModrinthServer.start(folder, 0)) {
            game.jvmArgs.add("-Dlanvozo.modrinth=" + server.apiBase());
            String out = game.run("/lanvozo", "click \"Get mods\"", "click \"Updates\"", "wait \"1.0.0 → 1.1.0\" 60",
                    "print", "click \"Update\"", "wait \"after a restart\" 60", "print", "quit");
            String tab = Game.printed(out, "print", 0);
            assertTrue(tab.contains("Core Lib") && !tab.contains("Needs Lib"), tab);
            assertTrue(out.contains("⟳ Core Lib 1.1.0 is put in place after a restart"), out);
        }
        // PendingApplier runs on after the game's process has ended.
        Path pending = game.config.resolve("lanvozo-pending.txt");
        // Polls for up to 30 s until the pending-moves file is gone, then checks that the new
        // corelib jar replaced the old one.
        assertTrue(Game.await(() -> !Files.exists(pending)), "the helper applied the queued moves");
        assertTrue(Files.exists(game.mods.resolve("corelib-1.1.0.jar")));
        assertFalse(Files.exists(game.mods.resolve("corelib-1.0.0.jar")));
    }

    /** A failed call's message is the readable one at the root, under the future's wrappers. */
    @Test
    void clientGivesAFailuresRootMessage(@TempDir Path dir) throws Exception {
        try (ModrinthServer server = ModrinthServer.start(catalog(dir.resolve("modrinth")), 0)) {
            // A JVM-wide property that ModrinthClient reads, so the finally block clears it even
            // when an assertion fails.
            System.setProperty(ModrinthClient.BASE_PROPERTY, server.apiBase());
            assertEquals("not found on Modrinth: project nosuch", failure(ModrinthClient.details("nosuch")));
            // The port is read before close(), so the expected "cannot reach" message can name the
            // address the search then fails to connect to.
            int port = server.port();
            server.close();
            assertEquals("cannot reach Modrinth at http://127.0.0.1:" + port + "/v2",
                    failure(ModrinthClient.search("lib", ModrinthClient.Sort.RELEVANCE, "", 0, 20)));
        } finally {
            System.clearProperty(ModrinthClient.BASE_PROPERTY);
        }
    }

    /** The stand-in server's folder: corelib (1.0.0, 1.1.0) and needslib (1.0.0, requires corelib). */
    static Path catalog(Path folder) throws Exception {
        Path core = Game.build("corelib", folder.resolve("corelib/corelib-1.0.0.jar"));
        // The 1.1.0 jar is the 1.0.0 jar with only its fabric.mod.json version changed, so both
        // versions carry the same code.
        withVersion(core, "1.1.0", folder.resolve("corelib/corelib-1.1.0.jar"));
        Files.writeString(folder.resolve("corelib/project.json"),
                "{\"title\": \"Core Lib\", \"description\": \"A library\", \"categories\": [\"library\"]}");
        Files.writeString(folder.resolve("corelib/versions.json"), """
                [{"version_number": "1.0.0", "game_versions": ["1.21.1"], "files": ["corelib-1.0.0.jar"]},
                 {"version_number": "1.1.0", "game_versions": ["1.21.1"], "files": ["corelib-1.1.0.jar"]}]""");
        Game.build("needslib", folder.resolve("needslib/needslib-1.0.0.jar"));
        Files.writeString(folder.resolve("needslib/project.json"),
                "{\"title\": \"Needs Lib\", \"description\": \"A mod that needs Core Lib\", \"categories\": [\"utility\"]}");
        // The required dependency on project corelib is what makes installing needslib also fetch
        // corelib.
        Files.writeString(folder.resolve("needslib/versions.json"), """
                [{"version_number": "1.0.0", "game_versions": ["1.21.1"], "files": ["needslib-1.0.0.jar"],
                  "dependencies": [{"project_id": "corelib", "dependency_type": "required"}]}]""");
        return folder;
    }

    /** A copy of the jar whose fabric.mod.json has another version. */
    static void withVersion(Path jar, String version, Path out) throws Exception {
        // Copies every entry with its bytes unchanged except fabric.mod.json. In that file each
        // quoted "1.0.0" is replaced, so "version": "1.0.0" becomes "version": "1.1.0".
        try (ZipFile in = new ZipFile(jar.toFile()); ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e : java.util.Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                if (e.getName().equals("fabric.mod.json")) {
                    data = new String(data, StandardCharsets.UTF_8).replace("\"1.0.0\"", "\"" + version + "\"")
                            .getBytes(StandardCharsets.UTF_8);
                }
                zip.putNextEntry(new ZipEntry(e.getName()));
                zip.write(data);
                zip.closeEntry();
            }
        }
    }

    /**
     * Waits up to 30 s. Any exception from get, whether the future's own wrapped failure or a
     * timeout, goes to rootMessage, and a call that succeeds fails the test.
     */
    static String failure(CompletableFuture<?> future) {
        try {
            future.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            return ModrinthClient.rootMessage(e);
        }
        throw new AssertionError("the call succeeded");
    }
}
