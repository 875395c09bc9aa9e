package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: the mod list: rows, counts, details, search, tabs and the libraries checkbox. */
class BrowseTest {
    @Test
    void browsesTheModList(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("ticker", "ticker.jar");
        game.mod("tickerfan", "tickerfan.jar");
        game.mod("registrar", "registrar.jar");
        // A 1920x1200 window at GUI scale 4: room for both dependency sections of the details.
        game.jvmArgs.addAll(java.util.List.of("-Dhost.guiWidth=480", "-Dhost.guiHeight=300"));
        String out = game.run("/lanvozo", "wait Checked", "tick 12", "click Registrar", "print",
                "click Ticker", "print",
                "click \"Search mods…\"", "type fan", "print",
                "key ESCAPE", "click Libraries", "print",
                "click Libraries", "click \"Ticker Fan\"", "key ENTER", "click \"Off 1\"", "print",
                "click \"All 4\"", "click Registrar", "key ENTER", "click \"Pending 1\"", "print");
        // The switch at restart started the helper that renames the jar after the game; let it end.
        assertTrue(Game.await(() -> !Files.exists(game.config.resolve("lanvozo-pending.txt"))));

        String list = Game.printed(out, "print", 0);
        assertTrue(list.contains(" 4 mods · 4 on · 0 off") && list.contains(" All 4")
                && list.contains(" Pending 0"), list);
        assertTrue(list.contains(" Can't be switched") && list.contains(" On · switches off live")
                && list.contains(" On · switches off at restart"), list);
        // The details show Registrar's reason.
        assertTrue(list.contains(" • Adds game content"), list);

        String ticker = Game.printed(out, "print", 1);
        assertTrue(ticker.contains(" Needs\n") && ticker.contains(" Fabric API\n")
                && ticker.contains(" Needed by\n") && ticker.contains(" Ticker Fan\n"), ticker);

        String search = Game.printed(out, "print", 2);
        assertTrue(search.contains(" All 1") && search.contains(" Ticker Fan"), search);
        assertFalse(row(search, "Registrar"), search);

        String libraries = Game.printed(out, "print", 3);
        assertTrue(libraries.contains(" 8 mods · 8 on · 0 off") && libraries.contains(" Fabric API\n"), libraries);

        String off = Game.printed(out, "print", 4);
        assertTrue(off.contains(" Off live · switches back on live"), off);
        assertFalse(row(off, "Registrar") || row(off, "Ticker"), off);

        String pending = Game.printed(out, "print", 5);
        assertTrue(pending.contains(" Turns off after restart") && row(pending, "Registrar"), pending);
        assertFalse(row(pending, "Ticker") || row(pending, "Ticker Fan"), pending);
    }

    /** Whether the list shows a row with this name (row names are drawn at x 40). */
    private static boolean row(String printed, String name) {
        return printed.lines().anyMatch(l -> l.matches("\\[text\\] 40,\\d+ " + java.util.regex.Pattern.quote(name)));
    }
}
