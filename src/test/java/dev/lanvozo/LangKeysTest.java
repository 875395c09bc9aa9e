package dev.lanvozo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lanvozo.core.ModSwitchService;
import dev.lanvozo.core.graph.SwitchPlanner;
import dev.lanvozo.core.modrinth.ModrinthClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Every translation key the code uses has a text in assets/lanvozo/lang/en_us.json, so no screen
 * shows a raw key.
 */
class LangKeysTest {
    /** Maven runs the tests from mod/, an IDE may run them from the repository root. */
    static final Path SRC = Files.isDirectory(Path.of("../src/main/java"))
            ? Path.of("../src/main/java") : Path.of("src/main/java");
    static final Path LANG = SRC.resolve("../resources/assets/lanvozo/lang/en_us.json");
    static final Path SCREENS = SRC.resolve("dev/lanvozo/client/screen");

    /** "lanvozo.*" strings that are system property or file names, not translation keys. */
    static final Set<String> NOT_KEYS = Set.of("lanvozo.attach", "lanvozo.debug", "lanvozo.lateShapes",
            "lanvozo.modrinth", "lanvozo.json");

    @Test
    void everyUsedKeyHasAText() throws Exception {
        Set<String> missing = new TreeSet<>(usedKeys());
        missing.removeAll(langKeys());
        assertTrue(missing.isEmpty(), "keys missing from en_us.json: " + missing);
    }

    static Set<String> langKeys() throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(LANG, StandardCharsets.UTF_8)).getAsJsonObject();
        return json.keySet();
    }

    static Set<String> usedKeys() throws Exception {
        Set<String> keys = new TreeSet<>();
        // Literal keys; those ending in '.' are prefixes of the families below.
        Pattern literal = Pattern.compile("\"((?:key\\.)?lanvozo\\.[A-Za-z0-9_.]*)\"");
        try (Stream<Path> files = Files.walk(SRC)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                for (String k : all(literal, Files.readString(f))) {
                    if (!k.endsWith(".") && !NOT_KEYS.contains(k)) keys.add(k);
                }
            }
        }
        // ClientApi.registerKey builds the key category from the mod id.
        keys.add("key.category." + LanvoZo.MOD_ID + ".main");

        String lanvozoScreen = Files.readString(SCREENS.resolve("LanvoZoScreen.java"));
        String options = Files.readString(SCREENS.resolve("OptionsScreen.java"));
        for (String name : all(Pattern.compile("new Option\\(\"(\\w+)\""), options)) {
            keys.add("lanvozo.options." + name);
            keys.add("lanvozo.options." + name + ".desc");
        }
        for (String assignment : all(Pattern.compile("\\bsub = ([^;]+);"), lanvozoScreen)) {
            all(Pattern.compile("\"(\\w+)\""), assignment).forEach(s -> keys.add("lanvozo.sub." + s));
        }
        all(Pattern.compile("\\bkey = \"(\\w+)\""), lanvozoScreen).forEach(s -> keys.add("lanvozo.reason." + s));
        // A locked row without a lock reason reads "protected".
        keys.add("lanvozo.locked.protected");
        names(SwitchPlanner.LockReason.class).forEach(s -> keys.add("lanvozo.locked." + s));
        names(ModSwitchService.State.class).forEach(s -> keys.add("lanvozo.status." + s));
        names(Class.forName("dev.lanvozo.client.screen.LanvoZoScreen$Tab")).forEach(s -> keys.add("lanvozo.tab." + s));

        names(Class.forName("dev.lanvozo.client.screen.ModrinthScreen$Tab")).forEach(s -> keys.add("lanvozo.modrinth.tab." + s));
        names(Class.forName("dev.lanvozo.client.screen.ModrinthScreen$Install")).forEach(s -> keys.add("lanvozo.modrinth.state." + s));
        // On the updates tab a NONE row reads "update".
        keys.add("lanvozo.modrinth.state.update");
        names(ModrinthClient.Sort.class).forEach(s -> keys.add("lanvozo.modrinth.sort." + s));
        // client_side and server_side values of the Modrinth API; an empty value reads "unknown".
        for (String side : List.of("required", "optional", "unsupported", "unknown")) {
            keys.add("lanvozo.modrinth.side." + side);
        }
        return keys;
    }

    static List<String> all(Pattern p, String text) {
        List<String> out = new ArrayList<>();
        for (Matcher m = p.matcher(text); m.find(); ) out.add(m.group(1));
        return out;
    }

    /** The lowercased constant names of an enum, as the screens build their keys. */
    static List<String> names(Class<?> enumClass) {
        List<String> out = new ArrayList<>();
        for (Object c : enumClass.getEnumConstants()) out.add(((Enum<?>) c).name().toLowerCase(Locale.ROOT));
        return out;
    }
}
