package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 4: a mod with a tick listener, a thread, a key and a mixin into the title screen is turned
 * off and on live from the screen; the mod that needs it comes along through the confirm dialog.
 */
class LiveSwitchTest {
    @Test
    void turnsAModOffAndOnLive(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("ticker", "ticker.jar");
        game.mod("tickerfan", "tickerfan.jar");
        String out = game.run("/lanvozo", "wait Checked", "tick 12",
                // Off with the row's switch: Ticker Fan needs Ticker, so it comes along.
                "click Ticker", "click #2", "print", "click \"Switch 2\"", "print",
                "tick 25", "key ESCAPE", "print", "keys",
                // On with Enter on Ticker Fan: Ticker comes along.
                "/lanvozo", "click \"Ticker Fan\"", "key ENTER", "print", "click \"Switch 2\"",
                "tick 26", "key ESCAPE", "print", "keys",
                // The details button, and the toast's undo.
                "/lanvozo", "click \"Ticker Fan\"", "click \"Turn off\"", "print", "click Undo", "print",
                "key ESCAPE", "join", "key J");

        String confirmOff = Game.printed(out, "print", 0);
        assertTrue(confirmOff.contains(" Turning off Ticker also turns off: Ticker Fan"), confirmOff);
        assertTrue(out.contains("Turned off live: [ticker, tickerfan]"), out);
        assertTrue(out.contains("ticker: worker stopped"), out);
        assertTrue(Game.printed(out, "print", 1).contains(" Off: Ticker and 1 more · live"));
        String whileOff = Game.printed(out, "tick 25", 0);
        assertFalse(whileOff.contains("ticker: tick"), whileOff);
        String titleOff = Game.printed(out, "print", 2);
        assertFalse(titleOff.contains("Ticker was here"), titleOff);
        String keysOff = Game.printed(out, "keys", 0);
        assertFalse(keysOff.contains("key.ticker.ping"), keysOff);

        String confirmOn = Game.printed(out, "print", 3);
        assertTrue(confirmOn.contains(" Turning on Ticker Fan also turns on: Ticker"), confirmOn);
        assertTrue(Game.printed(out, "tick 26", 0).contains("ticker: tick"), out);
        assertTrue(Game.printed(out, "print", 4).contains("Ticker was here"), out);
        assertTrue(Game.printed(out, "keys", 1).contains("[key] key.ticker.ping = J"), out);
        assertEquals(2, out.lines().filter(l -> l.equals("ticker: worker started")).count(), out);

        assertTrue(Game.printed(out, "print", 5).contains(" Off: Ticker Fan · live"), out);
        assertTrue(Game.printed(out, "print", 6).contains(" On: Ticker Fan · live"), out);
        assertTrue(Game.printed(out, "key J", 0).contains("ticker: ping"), out);
    }

    /** A library's hook that the mod overrides in a subclass of the class implementing it. */
    @Test
    void pausesAnInheritedLibraryHook(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("hooklib", "hooklib.jar");
        game.mod("hookuser", "hookuser.jar");
        String out = game.run("/lanvozo", "click \"Hook User\"", "wait \"switches off live\" 100",
                "tick 12", "click \"Turn off\"", "tick 25", "click \"Turn on\"", "tick 25", "quit");

        assertTrue(Game.printed(out, "tick 12", 0).contains("hookuser: tick"), out);
        assertTrue(out.contains("Turned off live: [hookuser]"), out);
        assertFalse(Game.printed(out, "tick 25", 0).contains("hookuser: tick"), out);
        assertTrue(Game.printed(out, "tick 25", 1).contains("hookuser: tick"), out);
    }
}
