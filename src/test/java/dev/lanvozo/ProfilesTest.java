/*
 * Runs two scripted sessions against profiles. The first saves, applies, lists, deletes and
 * restores profiles through both the /lanvozo profile command and the profile card, then checks
 * the chat lines and the JSON in lanvozo-profiles.json. The second starts from an unparsable
 * profiles file and checks that saving a profile still succeeds and that the old text ends up
 * unchanged in lanvozo-profiles.json.broken.
 */
package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: profiles from the screen's card and from /lanvozo profile. */
class ProfilesTest {
    @Test
    void profilesAreSavedAppliedAndDeleted(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.mod("hello", "hello.jar");
        game.mod("dropin", "dropin.jar");
        Path file = game.config.resolve("lanvozo-profiles.json");
        // The click on "Drop In" and ENTER turn dropin off before Quiet is saved, which is why
        // Quiet stores dropin false and applying Both afterwards turns it back on live.
        String out = game.run(
                "/lanvozo profile list",
                "/lanvozo profile save Both",
                "suggest /lanvozo profile apply b",
                "/lanvozo", "tick 10", "click \"Drop In\"", "key ENTER",
                // The card from the profile chip: save the state with Drop In off (its "Turn on"
                // button lies behind Save).
                "click \"▤ Profiles\"", "type Quiet", "click \"Save\"", "print",
                // Both is the only profile with an Apply button (Quiet is active).
                "click \"Apply\"", "print",
                "/lanvozo profile apply quiet",
                "/lanvozo profile list",
                // Ctrl+P opens the card; delete the first profile (Both), close the card, undo.
                "key ctrl+P", "click 348 71", "print", "click 10 120", "click \"Undo\"",
                "/lanvozo profile list",
                "/lanvozo profile apply Nope",
                "/lanvozo profile save 123456789012345678901234567890123",
                "quit");
        // The first list runs before any save, so the empty message is expected.
        assertTrue(out.contains("[chat] No profiles saved yet"), out);
        assertTrue(out.contains("[chat] [LanvoZo] Profile Both saved"), out);
        // Completing the lowercase prefix "b" offers Both, so the suggestion does not depend on
        // case.
        assertTrue(out.contains("[suggest] Both"), out);
        assertTrue(out.contains("Profile Quiet saved"), out);
        assertTrue(out.contains("Turned on live: [dropin]"), out);
        assertTrue(out.contains("Profile Both applied: 0 off, 1 on"), out);
        assertTrue(out.contains("Turned off live: [dropin]"), out);
        // The chat repeats the name as typed, "quiet", while applying the profile saved as Quiet.
        assertTrue(out.contains("[chat] [LanvoZo] Profile quiet applied: 1 off, 0 on"), out);
        // The active profile is marked ▶ and the others •; after the two saves Both is listed
        // before Quiet.
        assertTrue(out.contains("[chat] • Both  2 on · 0 off\n[chat] ▶ Quiet  1 on · 1 off"), out);
        assertTrue(out.contains("Profile Both deleted"), out);
        // After the delete and the undo, Both is back but now listed after Quiet.
        assertTrue(out.contains("[chat] ▶ Quiet  1 on · 1 off\n[chat] • Both  2 on · 0 off"), out);
        assertTrue(out.contains("[chat] No profile named Nope"), out);
        // The name given is 33 digits, one past the 32-character limit.
        assertTrue(out.contains("[chat] Profile names must be 1 to 32 characters long"), out);
        String json = Files.readString(file).replaceAll("\\s", "");
        assertTrue(json.contains("{\"name\":\"Quiet\",\"mods\":{\"dropin\":false,\"hello\":true}}"), json);
        assertTrue(json.contains("{\"name\":\"Both\",\"mods\":{\"dropin\":true,\"hello\":true}}"), json);
    }

    @Test
    void anUnreadableProfilesFileIsKeptWhenAProfileIsSaved(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        // The array and the outer object are left unclosed, so the file cannot be parsed as JSON.
        String broken = "{\"profiles\": [{\"name\": \"Old\", \"mods\": {\"hello\": true}}\n";
        Files.writeString(game.config.resolve("lanvozo-profiles.json"), broken);
        String out = game.run("/lanvozo profile save Mine", "quit");
        assertTrue(out.contains("Profile Mine saved"), out);
        // The .broken file must hold the unparsable text exactly as it was written.
        assertEquals(broken, Files.readString(game.config.resolve("lanvozo-profiles.json.broken")));
    }
}
