package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: /lanvozo, the menu button (title screen, full pause menu) and H open the screen over the current one. */
class OpenScreenTest {
    private static final String LANVOZO = "[screen] dev.lanvozo.client.screen.LanvoZoScreen";

    @Test
    void opensFromCommandMenuButtonAndKey(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        String out = game.run(
                "/lanvozo", "print",                    // over the title screen
                "key ESCAPE", "print",                  // back to it
                "click 14 14", "print",                 // the menu button on the title screen
                "key ESCAPE", "join",
                "key H", "print",                       // in a world
                "key ESCAPE", "print",
                "key ESCAPE", "print",                  // the pause menu
                "click 14 14", "print",                 // its menu button
                "key ESCAPE", "print");
        List<String> screens = out.lines().filter(l -> l.startsWith("[screen]")).toList();
        assertEquals(List.of(LANVOZO, "[screen] net.minecraft.class_442", LANVOZO, LANVOZO,
                "[screen] none", "[screen] net.minecraft.class_433", LANVOZO,
                "[screen] net.minecraft.class_433"), screens, out);
    }
}
