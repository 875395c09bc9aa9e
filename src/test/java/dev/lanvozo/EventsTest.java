/*
 * Checks through the apiuser mod's /api commands that a veto with a reason blocks a switch, while
 * a bare /api veto lets the next switch pass. It also checks that each result reaches the
 * after-switch line logged as api after, and that a crash-guard rescue still runs while a veto is
 * set.
 */
package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19: a BEFORE_SWITCH veto stops a switch; AFTER_SWITCH listeners get the result. */
class EventsTest {
    @Test
    void vetoStopsASwitchAndListenersSeeTheResult(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("apiuser", "apiuser.jar");
        game.mod("hello", "hello.jar");
        // The reason given to /api veto reappears as the error vetoed: busy now, and the bare /api
        // veto lets the second off go through.
        String out = game.run("tick", "/api veto busy now", "/api off hello", "/api veto", "/api off hello", "quit");
        assertTrue(out.contains("api after: SwitchResult[ok=false, action=TURN_OFF, mode=LIVE, modIds=[hello],"
                + " source=API, errors=[vetoed: busy now], notes=[]]"), out);
        assertTrue(out.contains("[chat] api off hello: SwitchResult[ok=false, action=TURN_OFF, mode=LIVE, modIds=[hello],"
                + " source=API, errors=[vetoed: busy now]"), out);
        assertTrue(out.contains("api after: SwitchResult[ok=true, action=TURN_OFF, mode=LIVE, modIds=[hello],"
                + " source=API, errors=[], notes=[]]"), out);
        // Only one live-off log line may appear, which shows that only the second off switched
        // hello. Splitting with limit -1 keeps trailing pieces, so pieces minus one is the number
        // of matches.
        assertEquals(1, out.split("Turned off live: \\[hello\\]", -1).length - 1, out);
    }

    @Test
    void vetoDoesNotStopTheRescueOfABrokenSwitch(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.jvmArgs.add("-Dlanvozo.debug=true");
        game.mod("apiuser", "apiuser.jar");
        game.mod("hello", "hello.jar");
        // After hello is switched off live, throw causes a failure that the crash guard answers by
        // turning hello back on. That rescue must report ok=true even though the veto busy is set.
        String out = game.run("tick", "/lanvozo debug off hello", "/api veto busy", "throw", "tick", "quit");
        assertTrue(out.contains("api after: SwitchResult[ok=true, action=TURN_ON, mode=LIVE, modIds=[hello],"
                + " source=CRASH_GUARD, errors=[]"), out);
        assertTrue(out.contains("[toast] Switch undone | Hello turned back on"), out);
    }
}
