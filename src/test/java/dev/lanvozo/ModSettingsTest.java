package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: a mod's own settings screen through Mod Menu's API. */
class ModSettingsTest {
    @Test
    void theGearOpensTheModsSettingsScreen(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("hello", "hello.jar");
        game.mod("withsettings", "withsettings.jar");
        game.args.add("--modmenu");
        String out = game.run("/lanvozo", "tick 10", "print",
                // The row's gear, then the details panel's gear of the selected row.
                "click \"⚙\"", "print", "key ESCAPE",
                "click \"With Settings\"", "click \"⚙ Settings\"", "print", "key ESCAPE",
                // The profile card is modal: a click on it where the gear lies behind opens nothing.
                "key ctrl+P", "click 340 170", "print", "quit");
        String[] prints = out.split("> print\n");
        // One gear in the list, on the With Settings row (level with its "W" icon), none on Hello's.
        String list = prints[1].split("\n> ")[0];
        assertTrue(Pattern.compile("\\[text] 22,(\\d+) W\n\\[text] 208,\\1 ⚙\n").matcher(list).find(), out);
        assertTrue(list.indexOf("⚙") == list.lastIndexOf("⚙"), out);
        assertTrue(prints[2].contains("[screen] withsettings.WithSettings$SettingsScreen"), out);
        assertTrue(prints[3].contains("[screen] withsettings.WithSettings$SettingsScreen"), out);
        assertTrue(prints[4].contains("[screen] dev.lanvozo.client.screen.LanvoZoScreen"), out);
    }
}
