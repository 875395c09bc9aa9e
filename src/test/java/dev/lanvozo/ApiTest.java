/*
 * Drives one game with the apiuser mod through a fixed series of /api commands, then checks the
 * chat echo of each call, the saved profile file and the added jar. The commands share one game,
 * so each expected line depends on what the earlier ones left. Hello is saved into a profile while
 * on, then switched off, on and off again, and thrower is added before the last listing.
 */
package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: another mod uses LanvoZoApi.get() from its client command. */
class ApiTest {
    @Test
    void modUsesTheApiOnTheClientThreadAndIsRefusedFromAnother(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("apiuser", "apiuser.jar");
        game.mod("hello", "hello.jar");
        // Thrower is built under drop/, outside mods/, so only the /api add call can put it into
        // the mods folder, which the last assertion checks.
        Path drop = Game.build("thrower", dir.resolve("drop/thrower.jar"));
        // The order matters. Profile mine is saved while hello is on, and the second off leaves
        // hello off, so applying mine gives turnedOn=[hello] and needsRestart=false.
        String out = game.run("tick", "/api mods", "/api preview hello", "/api save mine", "/api off hello",
                "/api status hello", "/api on hello", "/api off hello", "/api apply mine", "/api add " + drop,
                "/api thread hello", "/api mods", "quit");
        // The expected text ends in a space after hello=ON, so it matches only the start of the
        // first listing; ids that come later in the list are not checked here.
        assertTrue(out.contains("[chat] api mods: apiuser=ON fabric-api=LOCKED fabricloader=LOCKED hello=ON "), out);
        assertTrue(out.contains("[chat] api preview hello: SwitchPreview[possible=true, mode=LIVE, affected=[hello]"), out);
        assertTrue(out.contains("[chat] api save mine: true [mine]"), out);
        assertTrue(out.contains("[chat] api off hello: SwitchResult[ok=true, action=TURN_OFF, mode=LIVE, modIds=[hello], source=API"), out);
        assertTrue(out.contains("[chat] api status hello: Optional[ModStatus[id=hello, name=Hello, version=1.0.0, description=, state=OFF_LIVE"), out);
        assertTrue(out.contains("[chat] api on hello: SwitchResult[ok=true, action=TURN_ON, mode=LIVE, modIds=[hello], source=API"), out);
        assertTrue(out.contains("[chat] api apply mine: Optional[ProfileResult[ok=true, turnedOff=[], turnedOn=[hello], needsRestart=false"), out);
        assertTrue(out.contains("[chat] api add " + drop + ": AddResult[loaded=[thrower], afterRestart=[], errors=[]]"), out);
        // The refused call comes back to chat as the exception's text rather than as a result
        // record.
        assertTrue(out.contains("[chat] api thread hello: java.lang.IllegalStateException: LanvoZo can only switch mods on the client (render) thread"), out);
        // The refused call changed nothing.
        assertTrue(out.contains("[chat] api mods: apiuser=ON fabric-api=LOCKED fabricloader=LOCKED hello=ON java=LOCKED lanvozo=LOCKED minecraft=LOCKED thrower=ON"), out);
        // The profile saved by /api save must also reach lanvozo-profiles.json in the config
        // folder.
        assertTrue(Files.readString(game.config.resolve("lanvozo-profiles.json")).contains("\"mine\""));
        assertTrue(Files.isRegularFile(game.mods.resolve("thrower.jar")));
    }
}
