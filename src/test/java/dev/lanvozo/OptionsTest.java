/*
 * Drives one scripted session that opens the LanvoZo screen from the title screen's corner button,
 * enters its options screen, flips every option once and goes back, then checks the printed
 * screens and the saved config. Each click moves an option from its starting value to false, so
 * the final check expects all eight keys in lanvozo.json to read false.
 */
package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: the options screen from the LanvoZo screen's footer. */
class OptionsTest {
    @Test
    void eachOptionFlipsIsSavedAndTakesEffect(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        // The two scrolls at x 213, y 120 come before the clicks on labels further down the
        // options list.
        String out = game.run(
                // The menu button at the title screen's top left opens LanvoZo.
                "title", "click 14 14", "print",
                "click \"Options\"", "print",
                "click \"Warn on servers\"", "click \"Confirm installs\"", "click \"Menu button\"",
                "click \"Load new mods\"", "scroll 213 120 -6",
                "click \"Disabled mods on standby\"", "click \"Late mixins into loaded classes\"",
                "scroll 213 120 -20",
                "click \"Late mixins with new fields\"", "click \"Load the agent automatically\"",
                // Done twice: back to LanvoZo, then to the title screen, now without the button.
                "click \"Done\"", "click \"Done\"", "click 14 14", "print", "quit");
        // Splitting on the echoed print command gives index 0 for everything before the first
        // print, then indexes 1, 2 and 3 for the output after each print in turn.
        String[] prints = out.split("> print\n");
        assertTrue(prints[1].contains("[screen] dev.lanvozo.client.screen.LanvoZoScreen"), out);
        assertTrue(prints[2].contains("[screen] dev.lanvozo.client.screen.OptionsScreen"), out);
        // The last click at 14 14 finds no menu button because that option was just turned off, so
        // the title screen stays.
        assertTrue(prints[3].contains("[screen] net.minecraft.class_442"), out);
        assertFalse(out.contains("failed: java"), out);
        // Stripping all whitespace lets the "key":false check match however the file is indented
        // or spaced.
        String json = Files.readString(game.config.resolve("lanvozo.json")).replaceAll("\\s", "");
        for (String key : new String[] {"serverWarning", "confirmInstall", "menuButton", "autoLoadNewMods",
                "standbyDisabledMods", "lateMixinsIntoLoadedClasses", "lateMixinsNewFieldsAndInterfaces",
                "autoAttach"}) {
            assertTrue(json.contains("\"" + key + "\":false"), key + " in " + json);
        }
    }
}
