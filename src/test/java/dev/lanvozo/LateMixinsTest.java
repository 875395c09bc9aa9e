package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: a dropped mod whose mixins go into game classes that are loaded already. */
class LateMixinsTest {
    @Test
    void mixinIntoLoadedClassActsAtOnceAndSwitchesOffAndOn(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        Path jar = Game.build("latecount", dir.resolve("drop/latecount.jar"));
        String out = game.run("tick", "/lanvozo", "drop " + jar.toAbsolutePath(), "click \"OK\"",
                "wait \"On · switches off live\" 30", "click \"Turn off\"", "tick 3", "click \"Turn on\"",
                "tick 2", "quit");
        assertTrue(out.contains("Added live: latecount 1.0.0 ([latecount: 1 mixins added (1 loaded classes"
                + " changed, 1 interfaces, 2 fields)])"), out);
        // The game client made before the mod came has the new field at its initial value, the new
        // static field, and the interface.
        assertTrue(out.contains("[latecount] frame 101 log 1"), out);
        // The new row gets its live verdict without a toggle or reopening the screen.
        assertTrue(out.contains("[console] waited") && !out.contains("wait timed out"), out);
        int off = out.indexOf("Turned off live: [latecount]");
        int on = out.indexOf("Turned on live: [latecount]");
        assertTrue(off > 0 && on > off, out);
        assertFalse(out.substring(off, on).contains("[latecount] frame"), out);
        assertTrue(out.substring(on).contains("[latecount] frame"), out);
        assertFalse(out.contains("[crash]"), out);
    }

    @Test
    void lambdaOnMethodAddedToLoadedSuperclassRuns(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        Path jar = Game.build("latelambda", dir.resolve("drop/latelambda.jar"));
        String out = game.run("tick", "/lanvozo", "drop " + jar.toAbsolutePath(), "click \"OK\"", "title", "quit");
        assertTrue(out.contains("Added live: latelambda 1.0.0 ([latelambda: 2 mixins added (2 loaded classes"
                + " changed, 1 interfaces)])"), out);
        // The title screen calls the method added to the screen base class through a lambda typed
        // with the added interface.
        assertTrue(out.contains("[latelambda] title shows 15"), out);
        assertFalse(out.contains("[crash]"), out);
    }

    @Test
    void mixinsThatCannotGoLiveLoadAfterRestartAndSayWhy(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        Files.writeString(game.config.resolve("lanvozo.json"), "{\"lateMixinsNewFieldsAndInterfaces\": false}");
        Path count = Game.build("latecount", dir.resolve("drop/latecount.jar"));
        Path ctor = Game.build("latector", dir.resolve("drop/latector.jar"));
        String out = game.run("tick", "/lanvozo", "drop " + count.toAbsolutePath() + " " + ctor.toAbsolutePath(),
                "print", "quit");
        assertTrue(out.contains("After restart: latecount: adds interface"), out);
        assertTrue(out.contains("After restart: latector: CtorMixin: injects")
                && out.contains("into a constructor or static initializer of a"), out);
        assertFalse(out.contains("[latecount] frame") || out.contains("[latector]"), out);

        out = game.run("tick", "quit");
        assertTrue(out.contains("[latector] client made"), out);
        assertTrue(out.contains("[latecount] frame 101 log 1"), out);
    }

    @Test
    void refusedConfigsDoNotApplyWithTheNextModsMixins(@TempDir Path dir) throws Exception {
        // halfmixin's second config needs Mixin 99.0, so Mixin does not load it and the add is refused.
        Game game = new Game(dir);
        Path half = Game.build("halfmixin", dir.resolve("drop/halfmixin.jar"));
        Path ticker = Game.build("ticker", dir.resolve("drop/ticker.jar"));
        String out = game.run("tick", "/lanvozo", "drop " + half.toAbsolutePath(), "print", "click \"OK\"",
                "drop " + ticker.toAbsolutePath(), "click \"OK\"", "click \"Done\"", "join", "tick", "quit");
        assertTrue(out.contains("After restart: halfmixin:") && out.contains("Mixin did not accept the configs"), out);
        assertTrue(out.contains("Added live: ticker") && out.contains("[game] Joined"), out);
        // The config Mixin did load must not come in with ticker's and act on the class loaded by join.
        assertFalse(out.contains("[halfmixin]"), out);
    }
}
